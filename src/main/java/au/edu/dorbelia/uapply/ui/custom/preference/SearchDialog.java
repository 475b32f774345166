package au.edu.dorbelia.uapply.ui.custom.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import au.edu.dorbelia.uapply.R;

/**
 * Contains implementation of SearchDialog
 */
public class SearchDialog extends DialogFragment{

    public interface SearchDialogListener {
        public void onSearchClick(String text);
    }

    SearchDialogListener mListener;

    private EditText mSearchEdit;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SearchDialogListener so we can send events to the host
            mListener = (SearchDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log the error
            Log.e(activity.toString(), "SearchListener interface not implemented!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout view
        View v = getActivity().getLayoutInflater().inflate(R.layout.search_dialog, null);

        // Obtain the SearchEdit
        mSearchEdit = (EditText) v.findViewById(R.id.search_dialog_edit);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        builder.setView(v)
                // Add action buttons
                .setTitle("Search courses")
                .setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Gets text from EditText
                        String query = mSearchEdit.getText().toString();
                        if (!query.equals("")) {
                            mListener.onSearchClick(query);
                        } else {
                            dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SearchDialog.this.dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}

package au.edu.dorbelia.uapply.ui.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.ui.adapter.OfferingAdapter;

import java.util.ArrayList;

/**
 * Contains implementation of AddCourseDialog
 */
public class AddCourseDialog extends DialogFragment implements OfferingAdapter.ButtonClickListener {

    /**
     * Host activities implement this; onDialogPositiveClick receives the code and date of the
     * offering that was tapped.
     */
    public interface AddCourseListener {
        public void onDialogPositiveClick(String courseCode, String commDate);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    AddCourseListener mListener;

    private ListView mListView;

    private OfferingAdapter mAdapter;

    private String[] codes;
    private CharSequence[] dates;
    private boolean[] currPrefs;
    private boolean[] selectable;

    private String title;
    private ArrayList<String> prefs;

    /**
     * The cast failure is only logged, so a host that does not implement AddCourseListener leaves
     * mListener null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AddCourseListener so we can send events to the host
            mListener = (AddCourseListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log the error
            Log.e(activity.toString(), "CourseListener interface not implemented!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before the fragment is created; all four arrays are handed
        // unchanged to OfferingAdapter.
        title = getArguments().getString("title");
        codes = getArguments().getStringArray("codes");
        dates = getArguments().getCharSequenceArray("dates");
        currPrefs = getArguments().getBooleanArray("currPrefs");
        selectable = getArguments().getBooleanArray("selectable");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout view
        View v = getActivity().getLayoutInflater().inflate(R.layout.add_pref_dialog, null);

        // Obtain the ListView
        mListView = (ListView) v.findViewById(R.id.add_dialog_list);

        // Create new instance of the OfferingAdapter using given infos
        mAdapter = new OfferingAdapter(getActivity(), this, codes, dates, currPrefs, selectable);

        // Set ListView to use new adapter
        mListView.setAdapter(mAdapter);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        builder.setView(v)
                .setTitle(title);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onButtonClick(String courseCode, String commDate) {
        // Any row button closes the dialog and reports that row; this dialog has no OK or Cancel
        // buttons of its own.
        dismiss();
        // Send the positive button event back to the host activty
        mListener.onDialogPositiveClick(courseCode, commDate);
    }
}

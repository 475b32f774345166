package au.edu.dorbelia.uapply.ui.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Contains implementation of a simple message dialog.
 */
public class AbstractDialog extends DialogFragment {

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String BUTTON_TEXT = "buttonText";
    public static final String BUTTON_COLOUR = "buttonColour";

    private String title;
    private String message;
    private String buttonText;
    private int buttonColour;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getArguments().getString(TITLE);
        message = getArguments().getString(MESSAGE);
        buttonText = getArguments().getString(BUTTON_TEXT, getString(android.R.string.ok));
        buttonColour = getArguments().getInt(BUTTON_COLOUR, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Need to do some extra customisation after showing AlertDialog.
        if (hasCustomButtonColour()) {
            setCustomButtonColour(buttonColour);
        }
    }

    /**
     * Sets the text colour of the positive button once the dialog is shown.
     *
     * @param colour The colour of the positive button text.
     */
    private void setCustomButtonColour(int colour) {
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colour);
    }

    /**
     * @return True if the fragment arguments include a custom colour.
     */
    private boolean hasCustomButtonColour() {
        return buttonColour != 0;
    }
}

/*
 * Shows a two-button alert whose title, message, button labels and positive-button text colour
 * come from the fragment's argument Bundle. onAttach keeps the host activity as the callback,
 * onCreate copies the arguments into fields, onCreateDialog builds the AlertDialog from those
 * fields, and onStart recolours its buttons. The positive button hands control to the host through
 * doProcessOfferResponse, while the negative button only dismisses.
 */
package au.edu.dorbelia.uapply.ui.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import au.edu.dorbelia.uapply.R;

/**
 * Contains implementation of OfferDialog
 */
public class OfferDialog extends DialogFragment {

    private AlertDialog mDialog;

    /**
     * Holds the host activity, set in onAttach, and is invoked only by the positive button.
     */
    private OnOfferStatusChange mActivityCallback;

    /**
     * Keys under which the caller must place values in the arguments Bundle before the dialog is
     * shown.
     */
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String POSITIVE_TEXT = "positive";
    public static final String NEGATIVE_TEXT = "negative";
    public static final String POSITIVE_COLOUR = "positiveColour";
    public static final String NEGATIVE_COLOUR = "negativeColour";

    private String dialogTitle;
    private String dialogMessage;
    private String positiveButtonText;
    private String negativeButtonText;
    /**
     * Applied directly through setTextColor, so it must be a colour value, not a resource id; an
     * absent key gives 0, which is fully transparent.
     */
    private int positiveButtonColour;

    /**
     * The host activity must implement this, or the cast in onAttach throws ClassCastException.
     */
    public interface OnOfferStatusChange {
        void doProcessOfferResponse();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Host activity should have implemented the OnOfferStatusChange interface
        mActivityCallback = (OnOfferStatusChange) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails if no arguments were set; a missing string key yields a null title, message or
        // label.
        dialogTitle = getArguments().getString(TITLE);
        dialogMessage = getArguments().getString(MESSAGE);
        positiveButtonText = getArguments().getString(POSITIVE_TEXT);
        negativeButtonText = getArguments().getString(NEGATIVE_TEXT);
        positiveButtonColour = getArguments().getInt(POSITIVE_COLOUR);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(positiveButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Delegate click event handling up to the activity
                                mActivityCallback.doProcessOfferResponse();
                            }
                        })
                .setNegativeButton(negativeButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Exit the dialog
                                dialog.dismiss();
                            }
                        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog first, since getButton returns null until the dialog has
        // been created.
        super.onStart();

        // Need to do some extra customisation after showing AlertDialog.
        // Set negative button colour to grey
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.Gray666));
        // Set positive button colour from the arguments
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(positiveButtonColour);
    }
}

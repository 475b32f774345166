/*
 * Shows a dialog with two text fields for a minimum and a maximum cutoff and stores them in shared
 * preferences as floats, with 0.0f meaning a bound is unset. When the dialog view is bound, the
 * stored values are loaded into the fields. After the dialog is shown, the positive button's
 * listener is replaced so that the dialog closes only when doValidateAndCommitRange accepts the
 * input. Each entered value must lie between 30 and 99.95 inclusive, and when both are given the
 * minimum must not exceed the maximum.
 */
package au.edu.dorbelia.uapply.ui.custom.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import au.edu.dorbelia.uapply.R;

/**
 * Multi Edit preference with 2 edit text dialog.
 */
public class MultiEditPreference extends DialogPreference {

    /**
     * Both keys hold floats, and 0.0f under either key is read as "no bound set".
     */
    public static final String PREF_KEY_MIN = "pref_min_cutoff";
    public static final String PREF_KEY_MAX = "pref_max_cutoff";

    /**
     * These are inclusive bounds for any entered value, and they also appear in the error text as
     * "30-99.95".
     */
    private static final int MIN_CUTOFF = 30;
    private static final double MAX_CUTOFF = 99.95;

    private EditText mMinView;
    private EditText mMaxView;

    public MultiEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set dialog layout
        setDialogLayoutResource(R.layout.multi_edit_preference);

        // Set default buttons
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mMinView = (EditText) view.findViewById(R.id.pref_cutoff_min);
        mMaxView = (EditText) view.findViewById(R.id.pref_cutoff_max);

        // The fields are filled only when at least one bound is stored; otherwise they keep what
        // the layout gives them.
        onSetInitialValue(hasPersistedValue());
    }

    /**
     * @param restoreValue True if the value will be restored from the persistent Preference storage
     */
    private void onSetInitialValue(boolean restoreValue) {
        if (restoreValue) {
            SharedPreferences pref = getSharedPreferences();
            // A missing key defaults to 0.0f, so it is treated the same as an unset bound.
            float min = pref.getFloat(PREF_KEY_MIN, 0.0f);
            float max = pref.getFloat(PREF_KEY_MAX, 0.0f);

            // Unset (zero) values are shown as empty fields
            String minText = min != 0.0f ? "" + min : "";
            // For example, a stored 75.5f shows as "75.5" and a stored 0.0f shows as an empty
            // field.
            String maxText = max != 0.0f ? "" + max : "";
            mMinView.setText(minText);
            mMaxView.setText(maxText);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // The AlertDialog and its positive button exist only after super.showDialog has created
        // and shown the dialog, so this lookup must follow that call.
        final AlertDialog dialog = (AlertDialog) getDialog();
        // Last chance to prevent the PositiveButton's click-dismiss behaviour
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure the dialog stays open and the field errors set during validation
                // remain visible.
                if (doValidateAndCommitRange()) {
                    dialog.dismiss();
                }
            }
        });
    }

    private boolean doValidateAndCommitRange() {
        // Get strings from views
        String minStr = mMinView.getText().toString();
        String maxStr = mMaxView.getText().toString();

        float min;
        float max;

        // Clearing both fields resets both stored bounds to 0.0f, which counts as a successful
        // commit.
        if (minStr.equals("") && maxStr.equals("")) {
            // Both are empty
            SharedPreferences.Editor editor = getEditor();
            // Reset values
            editor.putFloat(PREF_KEY_MIN, 0.0f);
            editor.putFloat(PREF_KEY_MAX, 0.0f);
            editor.apply();
            return true;
        } else if (!minStr.equals("") && maxStr.equals("")) {
            // Only Min is Present
            try {
                // A value that fails to parse and a value out of range both end in the catch
                // below. For example, "25" parses but is below 30, so it throws.
                min = Float.parseFloat(minStr);
                // min number has to be in range
                if (min >= MIN_CUTOFF && min <= MAX_CUTOFF) {
                    // Save the data
                    SharedPreferences.Editor editor = getEditor();
                    editor.putFloat(PREF_KEY_MIN, min);
                    // Storing 0.0f here clears any previously saved maximum, so only the entered
                    // minimum stays set.
                    editor.putFloat(PREF_KEY_MAX, 0.0f);
                    editor.apply();
                    return true;
                } else {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                // Some numeration problem or invalid number
                mMinView.setError("Minimum " + "cutoff must be in range " + MIN_CUTOFF + "-" + MAX_CUTOFF);
                return false;
            }
        } else if (minStr.equals("") && !maxStr.equals("")) {
            // Only Max is Present
            try {
                max = Float.parseFloat(maxStr);
                // max number has to be in range
                if (max >= MIN_CUTOFF && max <= MAX_CUTOFF) {
                    // Save the data
                    SharedPreferences.Editor editor = getEditor();
                    // This mirrors the min-only branch: any earlier minimum is cleared and only
                    // the entered maximum is kept.
                    editor.putFloat(PREF_KEY_MIN, 0.0f);
                    editor.putFloat(PREF_KEY_MAX, max);
                    editor.apply();
                    return true;
                } else {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                // Some numeration problem or invalid number
                mMaxView.setError("Maximum " + "cutoff must be in range " + MIN_CUTOFF + "-" + MAX_CUTOFF);
                return false;
            }
        } else {
            // Both are Present
            try {
                // Each range failure sets its field error before throwing into the shared catch. A
                // value that fails to parse goes to the same catch, and the method returns false.
                min = Float.parseFloat(minStr);
                max = Float.parseFloat(maxStr);

                // Check the values are valid and in range
                if (min < MIN_CUTOFF || min > MAX_CUTOFF) {
                    mMinView.setError("Minimum cutoff must be in range " + MIN_CUTOFF + "-" + MAX_CUTOFF);
                    throw new NumberFormatException();
                } else if (max < MIN_CUTOFF || max > MAX_CUTOFF) {
                    mMaxView.setError("Maximum cutoff must be in range " + MIN_CUTOFF + "-" + MAX_CUTOFF);
                    throw new NumberFormatException();
                } else if (isValidRange(min, max)) {
                    // The range is valid
                    // Save the data
                    SharedPreferences.Editor editor = getEditor();
                    editor.putFloat(PREF_KEY_MIN, min);
                    editor.putFloat(PREF_KEY_MAX, max);
                    editor.apply();
                    return true;
                } else {
                    // For example, a minimum of 90 with a maximum of 80 passes both range checks
                    // but fails here, so the error goes on the minimum field.
                    mMinView.setError("Min. cutoff cannot be higher than specified Max.");
                    return false;
                }
            } catch (NumberFormatException e) {
                // Some numeration problem or invalid number
                return false;
            }
        }
    }

    private boolean hasPersistedValue() {
        SharedPreferences pref = getSharedPreferences();
        float minV = pref.getFloat(PREF_KEY_MIN, 0.0f);
        float maxV = pref.getFloat(PREF_KEY_MAX, 0.0f);
        // Either stored bound being non-zero is enough to restore both fields, so a zero bound
        // shows as empty.
        return minV != 0.0f || maxV != 0.0f;
    }

    private boolean isValidRange(float min, float max) {
        // Equal bounds are accepted, so 80 and 80 is a valid range.
        return min <= max;
    }
}

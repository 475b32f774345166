/*
 * Shows course offering dates as a list with one button per date, and sends a tap back to the
 * listener with that row's code and date text. The constructor's arrays are parallel: index i of
 * codes, offerings, currPrefs and selectable all describe the same offering. The length of
 * offerings sets the row count, so the other arrays must be at least that long. Each button's
 * label and enabled state come from the two flag arrays, and already-added takes precedence over
 * cancelled.
 */
package au.edu.dorbelia.uapply.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.ui.custom.AddCourseDialog;

/**
 * List of available offering dates open to students
 * When clicked on, calls listener defined in AddCourseDialog
 */
public class OfferingAdapter extends BaseAdapter {

    private CharSequence[] offeringDates;
    private String[] codes;
    private boolean[] currPrefs;
    private boolean[] selectable;
    private ButtonClickListener mListener;
    /**
     * Static, so each new adapter replaces the inflater for every instance; the constructor sets
     * it before any getView call can use it.
     */
    private static LayoutInflater inflater;

    // Adds a custom onClick method for the list item to be implemented in AddCourseDialog
    public interface ButtonClickListener {
        void onButtonClick(String code, String commDate);
    }

    /**
     * Cached in the row view's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        Button offeringButton;
    }

    public OfferingAdapter(Context context, AddCourseDialog listener, String[] codes,
                           CharSequence[] offerings, boolean[] currPrefs, boolean[] selectable) {
        offeringDates = offerings;
        this.codes = codes;
        this.currPrefs = currPrefs;
        this.selectable = selectable;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
    }

    public int getCount() {
        return offeringDates.length;
    }

    public Object getItem(int position) {
        return offeringDates[position];
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();
        } else{
            convertView = inflater.inflate(R.layout.list_item_date, parent, false);
            holder = new ViewHolder();
            holder.offeringButton = convertView.findViewById(R.id.comm_date_button);
            convertView.setTag(holder);
        }

        // The click handler is reattached on every bind because a recycled button would otherwise
        // keep the handler of the row it showed before and report that row's code and date.
        holder.offeringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onButtonClick(codes[position], offeringDates[position].toString());
            }
        });

        // Offering is already added
        if(currPrefs[position]){
            holder.offeringButton.setText(offeringDates[position] + " - added");
            holder.offeringButton.setEnabled(false);
        }
        // Offering is not selectable (no longer possible to preference)
        else if(!selectable[position]){
            holder.offeringButton.setText(offeringDates[position] + " - cancelled");
            holder.offeringButton.setEnabled(false);
        }
        // Offering is available to be preferenced
        else {
            // Enabled is set explicitly because a recycled button may have been disabled while it
            // showed an added or cancelled row.
            holder.offeringButton.setText(offeringDates[position]);
            holder.offeringButton.setEnabled(true);
        }

        return convertView;
    }
}

/*
 * Lists course offers with their code, start date, course description and a status icon drawn from
 * the Ionicons font asset. A response code of "A" shows a blue check, "R" a red cross, and any
 * other code shows no icon. Rows are recycled through a holder kept in each row's tag.
 * updateOfferResponseStatus changes one offer in the held list and asks the list to redraw, so the
 * next getView shows the new icon.
 */
package au.edu.dorbelia.uapply.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.model.CourseOffer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * List with offers an institution has extended to the student
 *
 * Holds an icon to indicate if the student has accepted or declined the offer
 */
public class OfferAdapter extends BaseAdapter {

    /**
     * Uses the default locale, so the month abbreviation follows the device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    private List<CourseOffer> offers;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater;
    private Typeface ionic;
    private Context context;

    static class ViewHolder {
        TextView codeView;
        TextView dateView;
        TextView courseView;
        TextView statusIcon;
    }

    public OfferAdapter(Context context, List<CourseOffer> res) {
        offers = res;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Loaded once per adapter, so every row reuses the same Typeface instead of reading the
        // asset again.
        ionic = Typeface.createFromAsset(context.getAssets(), "fonts/ionicons.ttf");
        this.context = context;
    }

    public int getCount() {
        return offers.size();
    }

    public Object getItem(int position) {
        return offers.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();
        } else{
            convertView = inflater.inflate(R.layout.list_item_offer, parent, false);
            holder = new ViewHolder();
            holder.codeView = convertView.findViewById(R.id.offer_code_view);
            holder.dateView = convertView.findViewById(R.id.offer_date_view);
            holder.courseView = convertView.findViewById(R.id.offer_course_view);
            holder.statusIcon = convertView.findViewById(R.id.offer_status_icon_main);

            convertView.setTag(holder);
        }

        // Shown when the start date cannot be turned into a date.
        String displayDate = "-";

        // new Date reads the value as milliseconds since the epoch; only a NumberFormatException
        // is caught, and it leaves the "-" in place.
        try{
            Date date = new Date(offers.get(position).getStartDate());
            displayDate = dateFormat.format(date);
        }catch(NumberFormatException e){

        }

        holder.codeView.setText(offers.get(position).getDisplayedCourseCode());
        holder.dateView.setText(displayDate);
        holder.courseView.setText(offers.get(position).getCourseDesc());

        String responseCode = offers.get(position).getResponseCode();
        // A switch on a String throws a NullPointerException when the value is null, so every
        // offer needs a response code, even one not yet answered.
        switch(responseCode){
            case "A": // Accept
                holder.statusIcon.setTypeface(ionic);
                holder.statusIcon.setText(context.getResources().getString(R.string.ion_check_circ_filled));
                holder.statusIcon.setTextColor(context.getResources().getColor(R.color.AccentBlueStrong));
                holder.statusIcon.setVisibility(View.VISIBLE);
                break;

            case "R": // Reject
                holder.statusIcon.setTypeface(ionic);
                holder.statusIcon.setText(context.getResources().getString(R.string.ion_cancel));
                holder.statusIcon.setTextColor(context.getResources().getColor(R.color.SoftRed));
                holder.statusIcon.setVisibility(View.VISIBLE);
                break;

            // GONE also hides an icon left on a recycled row by an earlier accepted or rejected
            // offer.
            default:
                holder.statusIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * pos must be a valid index; the offer is changed in place, so the list the caller passed in
     * sees the new code and date too.
     */
    public void updateOfferResponseStatus(String status, long respDate, int pos){
        CourseOffer courseOffer = offers.get(pos);
        courseOffer.setResponseCode(status);
        courseOffer.setResponseDate(respDate);
        notifyDataSetChanged();
    }
}

/*
 * Shows institutions as list rows, each with its id, its name and a lozenge reading
 * "Participating" or "Apply Direct". The item's isDirect flag picks one of two view types, and the
 * list view recycles a row only for an item of the same type. getView looks up the row's views
 * once per new row, then sets the texts, background and padding again on every call, converting
 * the padding from dp with dpToPix.
 */
package au.edu.dorbelia.uapply.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.db.AppDataManager;
import au.edu.dorbelia.uapply.model.dao.PubInst;

import java.util.List;

/**
 * Adapter to display List of institutions in Preferences
 *
 * View holder used to implement "Apply Direct" or "Participating" lozenges beside the institution name
 */
public class InstitutionAdapter extends BaseAdapter {

    /**
     * Must equal the number of distinct values getItemViewType returns, here 0 and 1.
     */
    private static final int VIEW_COUNT = 2;
    private static final int TYPE_PARTICIPATING = 0;
    private static final int TYPE_DIRECT = 1;

    private List<PubInst> mPubInsts;
    /**
     * Static, so the most recently built adapter's inflater is shared by all instances.
     */
    private static LayoutInflater inflater;
    private Context mContext;
    private AppDataManager mDataManager;

    static class ViewHolder {
        TextView instIdView;
        TextView instView;
        TextView instTypeView;
    }

    public InstitutionAdapter(Context context, List<PubInst> institutions) {
        mPubInsts = institutions;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataManager = AppDataManager.get(context);
        mContext = context;
    }

    public int getCount() {
        return mPubInsts.size();
    }

    public Object getItem(int position) {
        return mPubInsts.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The list view indexes its recycled rows by this value, so it must stay within 0 to
        // VIEW_COUNT - 1.
        return mPubInsts.get(position).isDirect() ? TYPE_DIRECT : TYPE_PARTICIPATING;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        ViewHolder holder;
        // A fresh row gets a holder of its views stored in its tag; a recycled row keeps its own,
        // and each switch branch reads it back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_inst, parent, false);
            holder = new ViewHolder();
            holder.instIdView = convertView.findViewById(R.id.inst_id);
            holder.instView = convertView.findViewById(R.id.inst_list_name);
            holder.instTypeView = convertView.findViewById(R.id.inst_list_campus);
            convertView.setTag(holder);
        }

        // Padding is set in pixels, so 10dp and 6dp are scaled to the screen; at a density of 1.5
        // they become 15 and 9.
        int tvSidePadding = dpToPix(10);
        int tvTopPadding = dpToPix(6);

        switch (type) {
            case TYPE_PARTICIPATING:
                holder = (ViewHolder)convertView.getTag();
                // Appending an empty string turns the id into text.
                holder.instIdView.setText( mPubInsts.get(position).getId() + "");
                holder.instView.setText(mPubInsts.get(position).getInstName());
                holder.instTypeView.setText("Participating");
                holder.instTypeView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.course_code_back_part));
                // Padding is applied after setBackground because a new background drawable can
                // replace the view's padding.
                holder.instTypeView.setPadding(tvSidePadding, tvTopPadding, tvSidePadding, tvTopPadding);
                break;

             case TYPE_DIRECT:
                holder = (ViewHolder)convertView.getTag();
                holder.instIdView.setText( mPubInsts.get(position).getId() + "");
                holder.instView.setText(mPubInsts.get(position).getInstName());
                holder.instTypeView.setText("Apply Direct");
                holder.instTypeView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.course_code_back_direct));
                holder.instTypeView.setPadding(tvSidePadding, tvTopPadding, tvSidePadding, tvTopPadding);
                break;
        }

        return convertView;
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 10dp at density
     * 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
     */
    public int dpToPix(int dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}

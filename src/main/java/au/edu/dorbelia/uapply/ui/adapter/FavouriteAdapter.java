/*
 * Feeds a list of saved courses to a list view and reuses row views through a holder whose text
 * views ButterKnife binds when a row is first inflated. getView fills each row with the course id,
 * title and code, plus a line joining the institution name and the campus name, all read from the
 * list passed to the constructor.
 */
package au.edu.dorbelia.uapply.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.model.dao.PubCourse;

import butterknife.ButterKnife;

import java.util.List;

/**
 * Adapter for the saved courses drawer
 * Series of view holders setting text on respective course details
 */
public class FavouriteAdapter extends BaseAdapter {

    private List<PubCourse> mFavourites;
    /**
     * Static, so each new adapter replaces the inflater that every instance uses with one made
     * from the latest context.
     */
    private static LayoutInflater mInflater;

    public FavouriteAdapter(Context context, List<PubCourse> courses) {
        mFavourites = courses;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mFavourites.size();
    }

    public Object getItem(int position) {
        return mFavourites.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A recycled row already carries its holder in its tag; only a fresh row is inflated and
        // bound.
        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.list_item_course, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        // getId must return a non-null object here, or toString throws.
        holder.courseIdView.setText(mFavourites.get(position).getId().toString());
        holder.titleView.setText(mFavourites.get(position).getTitle());
        holder.codeView.setText(mFavourites.get(position).getCode());
        // The non-greedy pattern removes each parenthesised part of the campus name, so "City
        // (Main)" becomes "City " with the space kept, giving e.g. "Uni, City ".
        String instText = mFavourites.get(position).getInst().getInstName() +  ", " +
              mFavourites.get(position).getCampus().getName().replaceAll("\\(.*?\\)", "");
        holder.instView.setText(instText);

        return convertView;
    }

    static class ViewHolder {
        TextView courseIdView;
        TextView urlView;
        TextView titleView;
        TextView codeView;
        TextView instView;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}

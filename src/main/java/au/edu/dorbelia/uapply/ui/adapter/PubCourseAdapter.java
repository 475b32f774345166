/*
 * Feeds a ListView of public courses, choosing each row's layout from the course's favourite flag
 * and caching that layout's TextViews in a holder stored as the view's tag. getItemViewType and
 * getViewTypeCount together let the ListView hand back a recycled row only for a row of the same
 * type, which keeps the tag casts in getView correct. Each row shows id, title, code,
 * "institution, campus" with bracketed text removed, and a distance in km when one is present.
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
import au.edu.dorbelia.uapply.model.dao.PubCourse;

import java.util.List;

/**
 * Custom Adapter to support two list row layouts within the one ListView
 * view type 0 is the normal row layout
 * view type 1 is the Shortlist row layout
 */
public class PubCourseAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * Held by reference; updateList changes these items in place.
     */
    private List<PubCourse> mPubCourses;
    private static final int VIEW_COUNT = 2;
    private static final int TYPE_COURSE = 0;
    private static final int TYPE_FAV = 1;
    /**
     * Glyph string from resources, drawn with the ionicons typeface on the distance icon.
     */
    private String locIcon;
    private Typeface ionic;

    public PubCourseAdapter(Context context, List<PubCourse> results) {
        this.mPubCourses = results;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.locIcon = context.getResources().getString(R.string.ion_loc);
        this.ionic = Typeface.createFromAsset(context.getAssets(), "fonts/ionicons.ttf");
    }

    @Override
    public int getCount() {
        return this.mPubCourses.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mPubCourses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item when the list changes.
        return position;
    }
    /**
     * Must cover every value getItemViewType returns (0 and 1); the ListView keeps one recycle
     * pool per type.
     */
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    /**
     * Changes only the flag; the row takes the other layout after the caller calls
     * notifyDataSetChanged, which this method does not do.
     */
    public void updateList(int position, boolean favourite) {
        this.mPubCourses.get(position).setFavourite(favourite);
    }


    @Override
    public int getItemViewType(int position) {
        // A course whose isFavourite() is true yields 1, selecting list_item_course_fav; any other
        // yields 0.
        int code = TYPE_COURSE;
        if (mPubCourses.get(position).isFavourite())
            code = TYPE_FAV;
        return code;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        int type = getItemViewType(position);
        CourseHolder courseHolder = null;
        FavouriteHolder favouriteHolder = null;
        String inst;

        // With no recycled view, inflate the type's layout and look up its views once, keeping the
        // holder as the tag.
        if (v == null) {
            switch (type) {
                case TYPE_COURSE:
                    v = inflater.inflate(R.layout.list_item_course, parent, false);
                    courseHolder = new CourseHolder();
                    courseHolder.courseId = (TextView)v.findViewById(R.id.course_id);
                    courseHolder.courseUrl = (TextView)v.findViewById(R.id.course_url);
                    courseHolder.courseTitle = (TextView)v.findViewById(R.id.title);
                    courseHolder.courseCode = (TextView)v.findViewById(R.id.code);
                    courseHolder.courseInst = (TextView)v.findViewById(R.id.inst);
                    courseHolder.distIcon = (TextView)v.findViewById(R.id.dist_icon);
                    courseHolder.distLabel = (TextView)v.findViewById(R.id.dist_label);
                    v.setTag(courseHolder);
                    break;
                case TYPE_FAV:
                    v = inflater.inflate(R.layout.list_item_course_fav, parent, false);
                    favouriteHolder = new FavouriteHolder();
                    favouriteHolder.favId = (TextView)v.findViewById(R.id.course_id_fav);
                    favouriteHolder.favUrl = (TextView)v.findViewById(R.id.course_url_fav);
                    favouriteHolder.favTitle = (TextView)v.findViewById(R.id.title_fav);
                    favouriteHolder.favCode =(TextView)v.findViewById(R.id.code_fav);
                    favouriteHolder.favInst = (TextView)v.findViewById(R.id.inst_fav);
                    favouriteHolder.image = (TextView)v.findViewById(R.id.course_fav_img);
                    favouriteHolder.favDistIcon = (TextView)v.findViewById(R.id.dist_icon_fav);
                    favouriteHolder.favDistLabel = (TextView)v.findViewById(R.id.dist_label_fav);
                    v.setTag(favouriteHolder);
                    break;
            }
            switch (type) {
                case TYPE_COURSE:
                    courseHolder = (CourseHolder) v.getTag();
                    break;
                case TYPE_FAV:
                    favouriteHolder = (FavouriteHolder) v.getTag();
                    break;
            }
        } else {
            // A recycled convertView comes from the same type's pool, so its tag is the matching
            // holder class.
            switch (type) {
                case TYPE_COURSE:
                    courseHolder = (CourseHolder) v.getTag();
                    break;
                case TYPE_FAV:
                    favouriteHolder = (FavouriteHolder) v.getTag();
                    break;
            }
        }


        switch (type) {
            case TYPE_COURSE:
                courseHolder.courseId.setText(mPubCourses.get(position).getId().toString());
                courseHolder.courseTitle.setText(mPubCourses.get(position).getTitle());
                courseHolder.courseCode.setText(mPubCourses.get(position).getCode());
                // The non-greedy regex drops each bracketed part separately: institution "Uni"
                // with campus "City (Main) (East)" gives "Uni, City  ", keeping the spaces before
                // the brackets.
                inst = mPubCourses.get(position).getInst().getInstName() + ", " + mPubCourses.get(position).getCampus().getName().replaceAll("\\(.*?\\)", "");
                courseHolder.courseInst.setText(inst);
                // Null and empty distances both hide the icon and label; both branches set
                // visibility because a recycled row keeps the previous row's state.
                if (mPubCourses.get(position).getDistance() != null && !mPubCourses.get(position).getDistance().equals("")) {
                    courseHolder.distIcon.setText(this.locIcon);
                    courseHolder.distIcon.setTypeface(this.ionic);
                    courseHolder.distIcon.setVisibility(View.VISIBLE);
                    courseHolder.distLabel.setText(mPubCourses.get(position).getDistance()+" km");
                    courseHolder.distLabel.setVisibility(View.VISIBLE);
                } else {
                    courseHolder.distIcon.setVisibility(View.GONE);
                    courseHolder.distLabel.setVisibility(View.GONE);
                }
                break;
            case TYPE_FAV:
                // code for setting the image
                favouriteHolder.favId.setText(mPubCourses.get(position).getId().toString());
                favouriteHolder.favTitle.setText(mPubCourses.get(position).getTitle());
                favouriteHolder.favCode.setText(mPubCourses.get(position).getCode());
                inst = mPubCourses.get(position).getInst().getInstName() + ", " + mPubCourses.get(position).getCampus().getName().replaceAll("\\(.*?\\)", "");
                favouriteHolder.favInst.setText(inst);
                // The shortlist image view gets the icon font; no text is set on it here.
                favouriteHolder.image.setTypeface(this.ionic);
                if (mPubCourses.get(position).getDistance() != null && !mPubCourses.get(position).getDistance().equals("")) {
                    favouriteHolder.favDistIcon.setText(this.locIcon);
                    favouriteHolder.favDistIcon.setTypeface(this.ionic);
                    favouriteHolder.favDistIcon.setVisibility(View.VISIBLE);
                    favouriteHolder.favDistLabel.setText(mPubCourses.get(position).getDistance()+" km");
                    favouriteHolder.favDistLabel.setVisibility(View.VISIBLE);
                } else {
                    favouriteHolder.favDistIcon.setVisibility(View.GONE);
                    favouriteHolder.favDistLabel.setVisibility(View.GONE);
                }
                break;
        }

        return v;
    }

    /**
     * The holder representing a list view row layout
     */
    static class CourseHolder {
        /**
         * Looked up once at inflation so recycled rows skip findViewById.
         */
        TextView courseId, courseUrl, courseTitle, courseCode, courseInst, distIcon, distLabel;
    }

    /**
     * The holder representing a favourite list view row layout
     */
    static class FavouriteHolder {
        TextView favId, favUrl, favTitle, favCode, favInst, image, favDistIcon, favDistLabel;
    }
}

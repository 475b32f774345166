/*
 * Shows a course list where courses flagged as preferences use their own row layout with a check
 * icon from the Ionicons font, and other courses use the plain course row. getItemViewType picks
 * the type from isPreference; getView inflates the matching layout and holder only for a new row,
 * then fills the fields from the holder stored in the row's tag. removeItem and resetCollection
 * change the list object handed to the constructor, since the adapter keeps that reference.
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
 * Course list for student's saved and current preferences
 *
 * Indicates that a course has been preferenced
 */
public class PrefCourseAdapter extends BaseAdapter {
    private List<PubCourse> mPubCourses;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater;
    /**
     * Must match the two type values, 0 and 1, that getItemViewType returns.
     */
    private static final int VIEW_COUNT = 2;
    private String locIcon;
    /**
     * Read once in the constructor and set on every preference row.
     */
    private String strIcon; // Ionic icon for favourited
    private Typeface ionic;

    private static final int TYPE_COURSE = 0;
    private static final int TYPE_PREF = 1;

    static class CourseHolder {
        TextView courseId;
        TextView courseUrl;
        TextView courseTitle;
        TextView courseCode;
        TextView courseInst;
    }

    static class PreferenceHolder {
        TextView favId;
        TextView favUrl;
        TextView favTitle;
        TextView favCode;
        TextView favInst;
        TextView image;
    }

    public PrefCourseAdapter(Context context, List<PubCourse> pubCourses) {
        mPubCourses = pubCourses;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        strIcon = context.getResources().getString(R.string.ion_check_circ);
        ionic = Typeface.createFromAsset(context.getAssets(), "fonts/ionicons.ttf");
    }

    public int getCount() {
        return mPubCourses.size();
    }

    public Object getItem(int position) {
        return mPubCourses.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The list view recycles a row only for an item of the same type, so a preference row is
        // never handed back for a plain course, and the holder casts in getView hold.
        return mPubCourses.get(position).isPreference() ? TYPE_PREF : TYPE_COURSE;
    }

    /**
     * Moves later items down one place and redraws; an index outside the list throws.
     */
    public void removeItem(int position){
        mPubCourses.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Empties and refills the held list instead of swapping the reference, so the adapter and the
     * caller keep sharing one list object. It does not call notifyDataSetChanged, so the caller
     * must call it to update the view. If pubCourses is the held list itself, clear empties it
     * first and nothing is copied back.
     */
    public void resetCollection(List<PubCourse> pubCourses){
        mPubCourses.clear();
        for(int c = 0; c < pubCourses.size(); c++){
            mPubCourses.add(pubCourses.get(c));
        }
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        // A row is inflated only when none is recycled; each type has its own layout and holder
        // class, stored in the row's tag.
        if (convertView == null) {
            switch (type){
                case TYPE_COURSE:
                    convertView = inflater.inflate(R.layout.list_item_course, parent, false);
                    CourseHolder courseViewHolder = new CourseHolder();
                    courseViewHolder.courseId = convertView.findViewById(R.id.course_id);
                    courseViewHolder.courseUrl = convertView.findViewById(R.id.course_url);
                    courseViewHolder.courseTitle = convertView.findViewById(R.id.title);
                    courseViewHolder.courseCode = convertView.findViewById(R.id.code);
                    courseViewHolder.courseInst = convertView.findViewById(R.id.inst);
                    convertView.setTag(courseViewHolder);
                    break;

                case TYPE_PREF:
                    convertView = inflater.inflate(R.layout.list_item_course_fav, parent, false);
                    PreferenceHolder prefHolder = new PreferenceHolder();
                    prefHolder.favId = convertView.findViewById(R.id.course_id_fav);
                    prefHolder.favUrl = convertView.findViewById(R.id.course_url_fav);
                    prefHolder.favTitle = convertView.findViewById(R.id.title_fav);
                    prefHolder.favCode = convertView.findViewById(R.id.code_fav);
                    prefHolder.favInst = convertView.findViewById(R.id.inst_fav);
                    prefHolder.image = convertView.findViewById(R.id.course_fav_img);
                    convertView.setTag(prefHolder);
                    break;
            }
        }

        // Runs for new and recycled rows alike and rewrites each text, so a reused row shows no
        // stale data.
        switch(type){
            case TYPE_COURSE:
                CourseHolder courseViewHolder = (CourseHolder)convertView.getTag();
                courseViewHolder.courseId.setText(mPubCourses.get(position).getId().toString());
                courseViewHolder.courseTitle.setText(mPubCourses.get(position).getTitle());
                courseViewHolder.courseCode.setText(mPubCourses.get(position).getCode());
                // Unlike the favourites drawer, the campus name is shown whole here, with any
                // parentheses kept.
                String instText = mPubCourses.get(position).getInst().getInstName() + ", " +
                        mPubCourses.get(position).getCampus().getName();
                courseViewHolder.courseInst.setText(instText);
                break;

            case TYPE_PREF:
                PreferenceHolder holder = (PreferenceHolder)convertView.getTag();
                holder.favId.setText(mPubCourses.get(position).getId().toString());
                holder.favTitle.setText(mPubCourses.get(position).getTitle());
                holder.favCode.setText(mPubCourses.get(position).getCode());
                String prefInstText = mPubCourses.get(position).getInst().getInstName() + ", " +
                        mPubCourses.get(position).getCampus().getName();
                holder.favInst.setText(prefInstText);
                // The icon is a font glyph, so the Ionicons typeface must be set for the string to
                // show as the check mark.
                holder.image.setTypeface(ionic);
                holder.image.setText(strIcon);
                break;
        }

        return convertView;
    }
}

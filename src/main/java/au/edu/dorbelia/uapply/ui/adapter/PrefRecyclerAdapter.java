/*
 * Backs a reorderable, swipe-dismissable RecyclerView of course preferences, binding each
 * CoursePreference to a row with its rank, code, start date, title, institution and status icons.
 * It keeps two lists of the same objects: preferenceList, the live order shown and changed by
 * drags and swipes, and staticList, a snapshot that restorePreferences copies back and that
 * restoreStaticCollection or updatePreferences refresh. A drag starts from a touch on the row
 * handle through DragListener, and each move or dismissal is reported to the owning fragment
 * through CollectionChangeListener. Ranks come from list position, so after moves a full refresh
 * is posted when the dragged row is released.
 */
package au.edu.dorbelia.uapply.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;
import au.edu.dorbelia.uapply.model.CoursePreference;
import au.edu.dorbelia.uapply.ui.view.PreferenceFragment;
import au.edu.dorbelia.uapply.util.helper.DragListener;
import au.edu.dorbelia.uapply.util.helper.TouchHelperAdapter;
import au.edu.dorbelia.uapply.util.helper.TouchHelperViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PrefRecyclerAdapter extends RecyclerView.Adapter<PrefRecyclerAdapter.ViewHolder> implements TouchHelperAdapter {

    private ArrayList<CoursePreference> preferenceList;
    /**
     * Snapshot holding references to the same CoursePreference objects, so changes such as
     * setValid on an item show in both lists, while order and membership differ until restored or
     * re-snapshotted.
     */
    private ArrayList<CoursePreference> staticList = new ArrayList<>();
    /**
     * Set by onItemMove and cleared by the refresh posted in ViewHolder.onItemClear, so a drag
     * that moved nothing skips the full rebind.
     */
    private boolean hasItemMoved = false;
    private DragListener mDragListener;
    private Typeface ionic;
    private ViewHolder holder;
    /**
     * Read in onBindViewHolder; setHandleVisibility rebinds every row so a change shows at once.
     */
    private boolean isHandleVisible = false;
    private boolean isInEditMode = false;
    private CollectionChangeListener mCollectionListener;
    private FloatingActionButton fab;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    private int margin10dp, margin8dp;
    private int transRed;

    /**
     * Callback to the owning fragment: dismissed is true with the removed position after a swipe,
     * and false with position -1 after a drag move.
     */
    public interface CollectionChangeListener {
        void updatePreferences(boolean dismissed, int position);
    }

    /**
     * fragContext must be a PreferenceFragment or the cast below throws ClassCastException;
     * context supplies the icon font from assets, the dp-to-pixel conversions and the invalid-row
     * colour.
     */
    public PrefRecyclerAdapter(ArrayList<CoursePreference> preferenceList, Context context, DragListener dragListener, Fragment fragContext) {
        // The caller's list is kept by reference, not copied, so adds, removes and swaps here
        // change the caller's list too.
        this.preferenceList = preferenceList;
        this.ionic = Typeface.createFromAsset(context.getAssets(), "fonts/ionicons.ttf");
        this.mDragListener = dragListener;
        // Runs only after preferenceList is assigned, because it copies from it.
        initStaticList();
        // set the value of 10dp and 8dp for use when refreshing the list
        this.margin10dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources().getDisplayMetrics());
        this.margin8dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.getResources().getDisplayMetrics());
        this.transRed = context.getResources().getColor(R.color.TransRed);
        // sets the PreferencesFragment as the listener
        mCollectionListener = (PreferenceFragment)fragContext;
    }

    /**
     * Inserts into the live list only; staticList is untouched, so restorePreferences would drop
     * the item unless restoreStaticCollection runs first.
     */
    public void add(int position, CoursePreference item) {
        preferenceList.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Finds the item by equals; if it is absent, indexOf yields -1 and remove(-1) throws
     * IndexOutOfBoundsException.
     */
    public void remove(CoursePreference preference) {
        int position = preferenceList.indexOf(preference);
        preferenceList.remove(position);
        notifyItemRemoved(position);
    }

    public void initStaticList() {
        for (int x = 0; x < this.preferenceList.size(); x++) {
            this.staticList.add(this.preferenceList.get(x));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_pref, viewGroup, false);
        holder = new PrefRecyclerAdapter.ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CoursePreference preference = preferenceList.get(position);
        Date date;
        String dateFormatted;
        String[] title_inst;
        String inst;
        String courseName;
        int rowNum;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Expects "<course> at <institution>": "Arts at North campus" gives title "Arts" and
        // institution "North " (trim runs before "campus" is removed, so the space before it
        // stays). A name without " at " gives one element, and title_inst[1] throws
        // ArrayIndexOutOfBoundsException.
        title_inst = preference.getCourseName().split(" at ");
        courseName = title_inst[0].trim();
        inst = title_inst[1].trim().replaceAll("campus", "");
        // The date string is read as epoch milliseconds and shown with the dd-MMM-yyyy pattern;
        // non-numeric text is shown unchanged, and an empty string, which parseLong also rejects,
        // shows "-".
        try {
            date = new Date(Long.parseLong(preference.getCommencementDate()));
            dateFormatted = dateFormat.format(date);
        } catch (java.lang.NumberFormatException e) {
            dateFormatted = preference.getCommencementDate().equals("") ? "-" : preference.getCommencementDate();
        }
        // indexOf matches by equals, so it gives this row's position when no earlier item is
        // equal; the shown rank is 1-based.
        rowNum = this.preferenceList.indexOf(preference);
        holder.prefNumView.setText(""+(rowNum + 1));
        holder.prefCodeView.setText(preference.getCourseCode());
        holder.prefDateView.setText(dateFormatted);
        holder.prefTitleView.setText(courseName);
        holder.prefInstView.setText(inst);
        // A row with no alert, document or status icon gets 8dp top and 10dp bottom padding on the
        // institution line, otherwise zero. Both branches are set because a recycled holder keeps
        // the last row's padding.
        if (preference.getAckText().equals("") && !preference.isDocsRequired() && preference.getStatus().equals(""))
            holder.prefInstView.setPadding(0,this.margin8dp,0,this.margin10dp);
        else
            holder.prefInstView.setPadding(0,0,0,0);
        holder.alertIconView.setTypeface(this.ionic);
        holder.alertIconView.setVisibility(preference.getAckText().equals("") ? View.GONE : View.VISIBLE);
        holder.docIconView.setTypeface(this.ionic);
        holder.docIconView.setVisibility(preference.isDocsRequired() ? View.VISIBLE : View.GONE);
        holder.infoIconView.setTypeface(this.ionic);
        holder.infoIconView.setVisibility(preference.getStatus().equals("") ? View.GONE : View.VISIBLE);
        // The first visible icon gets no left margin and later ones 10dp; the document icon comes
        // first only when there is no alert text.
        if (preference.getAckText().equals("") && preference.isDocsRequired()) {
            params.setMargins(0, 0, 0, 0);
            holder.docIconView.setLayoutParams(params);
        }
        else {
            params.setMargins(this.margin10dp, 0, 0, 0);
            holder.docIconView.setLayoutParams(params);
        }
        // A new params object, so the document and info icons do not share one mutable
        // LayoutParams instance.
        params = new LinearLayout.LayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The info icon comes first only when neither the alert nor the document icon shows.
        if (preference.getAckText().equals("") && !preference.isDocsRequired() && !preference.getStatus().equals("")) {
            params.setMargins(0, 0, 0, 0);
            holder.infoIconView.setLayoutParams(params);
        }
        else {
            params.setMargins(this.margin10dp, 0, 0, 0);
            holder.infoIconView.setLayoutParams(params);
        }
        holder.prefHandleIcon.setTypeface(ionic);
        holder.prefHandleIcon.setVisibility(isHandleVisible ? View.VISIBLE : View.GONE);
        // Set on every bind, replacing the previous listener on a recycled holder; a touch down on
        // the handle starts the drag, and returning false leaves the event unconsumed.
        holder.prefHandleIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                    mDragListener.onStartDrag(holder);
                return false;
            }
        });
        // Rows flagged by setViewInvalid get the translucent red; valid rows are reset to white
        // because holders are reused.
        if (!preference.isValid()) {
            holder.prefRow.setBackgroundColor(this.transRed);
        }
        else {
            holder.prefRow.setBackgroundColor(Color.WHITE);
        }
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    public void setHandleVisibility(boolean mode) {
        this.isHandleVisible = mode;
        notifyDataSetChanged();
    }

    /**
     * Marks the shared object, so the flag also holds in staticList; the full refresh repaints its
     * row red.
     */
    public void setViewInvalid(int position) {
        preferenceList.get(position).setValid(false);
        notifyDataSetChanged();
    }

    public void setListEditMode(boolean mode) {
        this.isInEditMode = mode;
    }

    public boolean isInEditMode() {
        return isInEditMode;
    }

    @Override
    public int getItemCount() {
        return preferenceList.size();
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps only the two positions, so rank text on rows stays stale until the refresh posted
        // in onItemClear; the listener gets -1 because no single index describes a move.
        Collections.swap(preferenceList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        hasItemMoved = true;
        mCollectionListener.updatePreferences(false, -1);
        return true;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements TouchHelperViewHolder {

        private TextView prefNumView, prefCodeView, prefDateView,
                            prefTitleView, prefInstView, prefHandleIcon,
                            alertIconView, docIconView, infoIconView;
        private RelativeLayout prefRow;
        private View view;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            prefRow = (RelativeLayout)itemView.findViewById(R.id.pref_row_view);
            prefNumView = (TextView)itemView.findViewById(R.id.pref_num_view);
            prefHandleIcon = (TextView)itemView.findViewById(R.id.pref_handle);
            prefDateView = (TextView)itemView.findViewById(R.id.pref_date_view);
            prefCodeView = (TextView)itemView.findViewById(R.id.pref_code_view);
            prefTitleView = (TextView)itemView.findViewById(R.id.pref_name_view);
            prefInstView = (TextView)itemView.findViewById(R.id.pref_inst_view);
            alertIconView = (TextView)itemView.findViewById(R.id.alert_icon_view);
            docIconView = (TextView)itemView.findViewById(R.id.doc_icon_view);
            infoIconView = (TextView)itemView.findViewById(R.id.info_icon_view);
        }

        public View getView() {
            return this.view;
        }

        @Override
        public void onItemSelected() {
            view.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            view.setBackgroundColor(Color.WHITE);
            // check if there have been changes to the list
            // if so, then refresh the list
            Handler handler = new Handler();
            // new Handler() binds to the calling thread's Looper, and post delays the full refresh
            // until the current callback has returned instead of rebinding inside it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (hasItemMoved) {
                        notifyDataSetChanged();
                        hasItemMoved = false;
                    }
                }
            });
        }
    }

    @Override
    public void onItemDismiss(int itemPosition) {
        // Removes from the live list only; staticList keeps the item until
        // removeFromStaticCollection or restoreStaticCollection, so restorePreferences can still
        // bring it back. The full refresh renumbers the rows below.
        preferenceList.remove(itemPosition);
        notifyDataSetChanged();
        mCollectionListener.updatePreferences(true, itemPosition);
    }

    /**
     * Replaces the live contents with the snapshot's items and order, keeping the same list object
     * the caller holds.
     */
    public void restorePreferences() {
        preferenceList.clear();
        for (int x = 0; x < this.staticList.size(); x++) {
            preferenceList.add(this.staticList.get(x));
        }
        notifyDataSetChanged();
    }

    /**
     * The snapshot takes on the current live order and items.
     */
    public void restoreStaticCollection() {
        staticList.clear();
        for (int x = 0; x < preferenceList.size(); x++) {
            staticList.add(preferenceList.get(x));
        }
    }

    /**
     * prefList must not be preferenceList itself: clear runs first, and copying from the emptied
     * list would leave both lists empty.
     */
    public void updatePreferences(List<CoursePreference> prefList) {
        // refresh all the lists
        preferenceList.clear();
        staticList.clear();
        for (int x = 0; x < prefList.size(); x++) {
            preferenceList.add(prefList.get(x));
            staticList.add(prefList.get(x));
        }
        notifyDataSetChanged();
    }

    /**
     * rowPosition indexes staticList, whose order matches the shown list only as of the last
     * snapshot or restore.
     */
    public void removeFromStaticCollection(int rowPosition) {
        staticList.remove(rowPosition);
    }
}

/*
 * Finds four views of a search screen by resource id, casts each to its field's type and stores it
 * on the activity; unbind later clears those same four fields.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class SearchActivity$$ViewBinder<T extends SearchActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The ButterKnife finder throws when an id is absent from the source, and the quoted field
    // name goes into the error, so a layout missing any one of these views stops binding at that
    // step.
    view = finder.findRequiredView(source, R.id.main_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.main_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.search_count_view, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.search_count_view, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.search_result_listview, "field 'listView'");
    target.listView = finder.castView(view, R.id.search_result_listview, "field 'listView'");
    view = finder.findRequiredView(source, R.id.prog_bar_container, "field 'mProgBar'");
    target.mProgBar = finder.castView(view, R.id.prog_bar_container, "field 'mProgBar'");
  }

  /**
   * Sets each field filled by bind back to null, so the activity stops referencing those views.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mTitleView = null;
    target.listView = null;
    target.mProgBar = null;
  }
}

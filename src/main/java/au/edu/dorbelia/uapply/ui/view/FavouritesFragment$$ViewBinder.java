/*
 * Connects the favourites screen's four views to the fragment's package-visible fields, and later
 * clears them. bind looks up each view by id in the inflated layout, then casts it to the field's
 * type.
 */
package au.edu.dorbelia.uapply.ui.view;

import android.view.View;
import au.edu.dorbelia.uapply.R;

import butterknife.ButterKnife;

public class FavouritesFragment$$ViewBinder<T extends FavouritesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required lookup: if the id is missing from source, ButterKnife raises an error whose
    // message names this field.
    view = finder.findRequiredView(source, R.id.fav_list_view, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.fav_list_view, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.fav_title_view, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.fav_title_view, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mEmptyView = finder.castView(view, R.id.empty_view, "field 'mEmptyView'");
    view = finder.findRequiredView(source, R.id.empty_img, "field 'mEmptyIcon'");
    target.mEmptyIcon = finder.castView(view, R.id.empty_img, "field 'mEmptyIcon'");
  }

  /**
   * Nulls the same four fields that bind set, so the fragment stops holding these views.
   */
  @Override public void unbind(T target) {
    target.mListView = null;
    target.mTitleView = null;
    target.mEmptyView = null;
    target.mEmptyIcon = null;
  }
}

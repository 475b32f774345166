package au.edu.dorbelia.uapply.ui.view;

import android.view.View;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class FavouritesFragment$$ViewBinder<T extends FavouritesFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.fav_list_view, "field 'mListView'");
    target.mListView = (SwipeMenuListView) finder.castView(view, R.id.fav_list_view, "field 'mListView'");
    view = (View) finder.findRequiredView(source, R.id.fav_title_view, "field 'mTitleView'");
    target.mTitleView = (TextView) finder.castView(view, R.id.fav_title_view, "field 'mTitleView'");
    view = (View) finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mEmptyView = (TextView) finder.castView(view, R.id.empty_view, "field 'mEmptyView'");
    view = (View) finder.findRequiredView(source, R.id.empty_img, "field 'mEmptyIcon'");
    target.mEmptyIcon = (TextView) finder.castView(view, R.id.empty_img, "field 'mEmptyIcon'");
  }

  @Override public void unbind(T target) {
    target.mListView = null;
    target.mTitleView = null;
    target.mEmptyView = null;
    target.mEmptyIcon = null;
  }
}

/*
 * Looks up the five text views of a saved-course row by id in the given source and stores each in
 * the matching ViewHolder field, then clears those fields again on unbind.
 */
package au.edu.dorbelia.uapply.ui.adapter;

import android.view.View;
import android.widget.TextView;

import au.edu.dorbelia.uapply.R;

import butterknife.ButterKnife;

public class FavouriteAdapter$ViewHolder$$ViewBinder<T extends FavouriteAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws, naming the field in the message, when an id is absent from the
   * source, so every id here must exist in the row layout; castView then converts the found view
   * to the field's TextView type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.course_id, "field 'courseIdView'");
    target.courseIdView = finder.castView(view, R.id.course_id, "field 'courseIdView'");
    view = finder.findRequiredView(source, R.id.course_url, "field 'urlView'");
    target.urlView = finder.castView(view, R.id.course_url, "field 'urlView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.code, "field 'codeView'");
    target.codeView = finder.castView(view, R.id.code, "field 'codeView'");
    view = finder.findRequiredView(source, R.id.inst, "field 'instView'");
    target.instView = finder.castView(view, R.id.inst, "field 'instView'");
  }

  /**
   * After this the holder no longer refers to the row's views, so bind must run again before any
   * field is read.
   */
  @Override public void unbind(T target) {
    target.courseIdView = null;
    target.urlView = null;
    target.titleView = null;
    target.codeView = null;
    target.instView = null;
  }
}

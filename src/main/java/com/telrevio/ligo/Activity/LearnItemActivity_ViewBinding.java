/*
 * Binds the views of a learn-item screen onto fields of a LearnItemActivity and clears them again.
 * The constructor looks up each view by id under a root view and stores it in the matching
 * activity field, and unbind sets all seven of those fields back to null. A binding can be unbound
 * once; any later unbind call throws.
 */
package com.telrevio.ligo.Activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telrevio.ligo.R;

public class LearnItemActivity_ViewBinding implements Unbinder {
  private LearnItemActivity target;

  @UiThread
  public LearnItemActivity_ViewBinding(LearnItemActivity target) {
    // Uses the window's decor view as the search root, so the activity's content must already be
    // set when this runs, or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LearnItemActivity_ViewBinding(LearnItemActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException naming the quoted field when the id is absent under
    // the root or the view is not of the given class.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_learn_item, "field 'toolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rclLearnItem_detail, "field 'mRecyclerView'", RecyclerView.class);
    target.button_next = Utils.findRequiredViewAsType(source, R.id.button_next, "field 'button_next'", Button.class);
    target.progressBar_learn = Utils.findRequiredViewAsType(source, R.id.progressBar_learn, "field 'progressBar_learn'", ProgressBar.class);
    target.textView_showRecording = Utils.findRequiredViewAsType(source, R.id.recording, "field 'textView_showRecording'", TextView.class);
    target.linearLayout_info_no_item = Utils.findRequiredViewAsType(source, R.id.linearLayout_info_no_item, "field 'linearLayout_info_no_item'", LinearLayout.class);
    target.relativeLayout_main = Utils.findRequiredViewAsType(source, R.id.relative_layout_main, "field 'relativeLayout_main'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LearnItemActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that a second call hits the check above.
    this.target = null;

    target.toolbar = null;
    target.mRecyclerView = null;
    target.button_next = null;
    target.progressBar_learn = null;
    target.textView_showRecording = null;
    target.linearLayout_info_no_item = null;
    target.relativeLayout_main = null;
  }
}

/*
 * Fills DoAndDontFragment's four view fields with views found by id in the inflated layout, and
 * clears them again on unbind.
 */
package com.telrevio.ligo.Fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telrevio.ligo.R;

public class DoAndDontFragment_ViewBinding implements Unbinder {
  private DoAndDontFragment target;

  /**
   * Each lookup requires a view with that id and class; the field text names the field in the
   * error thrown when the view is missing or of another type.
   */
  @UiThread
  public DoAndDontFragment_ViewBinding(DoAndDontFragment target, View source) {
    this.target = target;

    target.rclDoNDont = Utils.findRequiredViewAsType(source, R.id.mRclDoNDont, "field 'rclDoNDont'", RecyclerView.class);
    target.linearLayout_no_item = Utils.findRequiredViewAsType(source, R.id.linearLayout_info_no_item, "field 'linearLayout_no_item'", LinearLayout.class);
    target.relativeLayout_main = Utils.findRequiredViewAsType(source, R.id.relative_layout_main, "field 'relativeLayout_main'", RelativeLayout.class);
    target.button_refresh = Utils.findRequiredViewAsType(source, R.id.button_refresh, "field 'button_refresh'", Button.class);
  }

  /**
   * A second call throws because target is already null; clearing the fields stops the fragment
   * from holding the views.
   */
  @Override
  @CallSuper
  public void unbind() {
    DoAndDontFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rclDoNDont = null;
    target.linearLayout_no_item = null;
    target.relativeLayout_main = null;
    target.button_refresh = null;
  }
}

/*
 * Fills the fragment's four view fields from its inflated layout and later empties them again. The
 * constructor looks up each view by its id and expected type, and unbind() sets every field back
 * to null and drops the fragment reference, so the two calls must come in that order.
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

public class DiscoverFragment_ViewBinding implements Unbinder {
  private DiscoverFragment target;

  @UiThread
  public DiscoverFragment_ViewBinding(DiscoverFragment target, View source) {
    this.target = target;

    // A missing id or a view of the wrong type fails here, with the quoted text naming the field.
    target.linearLayout_no_item = Utils.findRequiredViewAsType(source, R.id.linearLayout_info_no_item, "field 'linearLayout_no_item'", LinearLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.mRclDiscover, "field 'mRecyclerView'", RecyclerView.class);
    target.relativeLayout_main = Utils.findRequiredViewAsType(source, R.id.relative_layout_main, "field 'relativeLayout_main'", RelativeLayout.class);
    target.button_refresh = Utils.findRequiredViewAsType(source, R.id.button_refresh, "field 'button_refresh'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DiscoverFragment target = this.target;
    // A second unbind() finds target already null and throws, so each binding is cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.linearLayout_no_item = null;
    target.mRecyclerView = null;
    target.relativeLayout_main = null;
    target.button_refresh = null;
  }
}

/*
 * Connects the four views DiscoverItemActivity uses to its fields and clears them again. The
 * constructor looks each id up in a source view, the window's decor view by default, and writes it
 * straight into the activity's package-private fields; unbind nulls those fields and the stored
 * target.
 */
package com.telrevio.ligo.Activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telrevio.ligo.R;

public class DiscoverItemActivity_ViewBinding implements Unbinder {
  private DiscoverItemActivity target;

  @UiThread
  public DiscoverItemActivity_ViewBinding(DiscoverItemActivity target) {
    // Uses the decor view as the search root, so it must run after setContentView has placed the
    // layout in the window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DiscoverItemActivity_ViewBinding(DiscoverItemActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_discover_item, "field 'mToolbar'", Toolbar.class);
    target.linearLayout_info_no_item = Utils.findRequiredViewAsType(source, R.id.linearLayout_info_no_item, "field 'linearLayout_info_no_item'", LinearLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.mRclDiscover, "field 'mRecyclerView'", RecyclerView.class);
    target.textView_toolbar_title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'textView_toolbar_title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DiscoverItemActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.linearLayout_info_no_item = null;
    target.mRecyclerView = null;
    target.textView_toolbar_title = null;
  }
}

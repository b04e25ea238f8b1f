/*
 * Connects LearnFragment's three @BindView fields to the views with the matching ids in the
 * inflated layout, throwing with the quoted field name if a view is missing or has the wrong type;
 * unbind sets those fields back to null and works once only.
 */
package com.telrevio.ligo.Fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telrevio.ligo.R;

public class LearnFragment_ViewBinding implements Unbinder {
    private LearnFragment target;

    @UiThread
    public LearnFragment_ViewBinding(LearnFragment target, View source) {
        this.target = target;

        target.linearLayout_no_item = Utils.findRequiredViewAsType(source, R.id.linearLayout_info_no_item, "field 'linearLayout_no_item'", LinearLayout.class);
        target.relativeLayout_main = Utils.findRequiredViewAsType(source, R.id.relative_layout_main, "field 'relativeLayout_main'", RelativeLayout.class);
        target.button_refresh = Utils.findRequiredViewAsType(source, R.id.button_refresh, "field 'button_refresh'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LearnFragment target = this.target;
        // Because target is nulled on the first call, a second unbind throws instead of clearing
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.linearLayout_no_item = null;
        target.relativeLayout_main = null;
        target.button_refresh = null;
    }
}

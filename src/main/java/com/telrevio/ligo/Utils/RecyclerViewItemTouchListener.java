/*
 * Callbacks for a click, a long click and a touch on an item, each given its view and position.
 */
package com.telrevio.ligo.Utils;

import android.view.MotionEvent;
import android.view.View;

public interface RecyclerViewItemTouchListener {
    void onRecyclerViewItemClick(View view, int position);
    boolean onRecyclerViewItemLongClick(View view, int position);
    boolean onTouchViewItem(View v, int position, MotionEvent event);
}

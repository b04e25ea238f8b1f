/*
 * Callback that receives only the position of the clicked item.
 */
package com.telrevio.ligo.Utils;

public interface RecyclerViewItemClickListener {
    void onRecyclerViewItemClick(int position);
}

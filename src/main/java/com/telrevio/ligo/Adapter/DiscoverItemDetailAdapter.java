/*
 * Lists detail entries of a discovery item, each showing English text, Khmer text and a phonetic
 * spelling, and reports row taps by adapter position to an optional listener. The backing list is
 * swapped through setDiscoverItemDetail and read back through getDiscoverItemDetails, which hold
 * and return the caller's own list. Binding row 0 requests a one-time showcase tip on it, cast
 * from the context, which must be an Activity.
 */
package com.telrevio.ligo.Adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevio.ligo.Model.DiscoverItemDetail;
import com.telrevio.ligo.R;
import com.telrevio.ligo.Utils.RecyclerViewItemClickListener;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

public class DiscoverItemDetailAdapter extends RecyclerView.Adapter<DiscoverItemDetailAdapter.ViewHolder> {

    private ArrayList<DiscoverItemDetail> discoverItemDetails;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;
    private Context context;

    public DiscoverItemDetailAdapter(ArrayList<DiscoverItemDetail> discoverItemDetails, Context context) {
        this.discoverItemDetails = discoverItemDetails;
        this.context = context;
    }

    /**
     * Returns the adapter's live list, so changes made through it need a notify call before rows
     * update.
     */
    public ArrayList<DiscoverItemDetail> getDiscoverItemDetails() {
        return discoverItemDetails;
    }

    /**
     * Replaces the list and redraws all rows in one full refresh.
     */
    public void setDiscoverItemDetail(ArrayList<DiscoverItemDetail> discoverItemDetails) {
        this.discoverItemDetails = discoverItemDetails;
        this.notifyDataSetChanged();
    }

    public void setRecyclerViewItemClickListener(RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_discover_detail_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The three texts are overwritten on every bind, so a recycled row never shows the
        // previous entry's text.
        DiscoverItemDetail discoverItemDetail = discoverItemDetails.get(position);
        holder.textView_english_text.setText(discoverItemDetail.getEnglish());
        holder.textView_khmer_text.setText(discoverItemDetail.getKhmer());
        holder.textView_phonetic.setText(discoverItemDetail.getPhonetic());

        if (position == 0) {
            this.showCaseDiscoverItemDetail(holder.itemView);
        }
    }

    private void showCaseDiscoverItemDetail(View view) {
        // Uses the single-use id show_id_discovery_item, the same string resource DoNDontAdapter's
        // showcase methods pass, so once a tip under that id has been shown the library skips any
        // showcase using it again.
        new MaterialShowcaseView.Builder((Activity) context)
                .setTarget(view)
                .setDismissText(R.string.dimiss_button)
                .setContentText(context.getString(R.string.showcase_content_discovery_item))
                .setDelay(200)
                .singleUse(context.getString(R.string.show_id_discovery_item))
                .setTargetTouchable(false)
                .setShape(new RectangleShape(10, 10))
                .setShapePadding(10)
                .setTitleText(context.getString(R.string.showcase_title_discovery_item))
                .show();
    }

    @Override
    public int getItemCount() {
        // Requires a non-null list; an empty one gives zero rows.
        return discoverItemDetails.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textView_english_text,textView_khmer_text,textView_phonetic;
        private ImageView imageView_sound;
        int old_position = -1;

        ViewHolder(View itemView) {
            super(itemView);
            imageView_sound = itemView.findViewById(R.id.imageView_sound);
            textView_english_text = itemView.findViewById(R.id.textView_english_text);
            textView_khmer_text = itemView.findViewById(R.id.textView_khmer_text);
            textView_phonetic = itemView.findViewById(R.id.textView_phonetic);
            // Taps anywhere on the row are reported.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (recyclerViewItemClickListener != null) {
                // May be RecyclerView.NO_POSITION (-1) during removal or before layout; it is
                // passed to the listener as is.
                int position = getAdapterPosition();
                recyclerViewItemClickListener.onRecyclerViewItemClick(position);
            }
        }
    }

}

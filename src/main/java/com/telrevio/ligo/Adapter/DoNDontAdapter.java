/*
 * Shows a list of do and don't tips, choosing one of two row layouts per entry from its type and
 * filling each with a title, a description and a thumbnail read from app-private storage.
 * getItemViewType maps the entry type to a view type, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder fills whichever holder arrives by checking its class.
 * Taps are reported by adapter position to an optional listener, but only from each row's playback
 * icon. The list is swapped through setDoNDont, which redraws all rows.
 */
package com.telrevio.ligo.Adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevio.ligo.Model.DoNDont;
import com.telrevio.ligo.R;
import com.telrevio.ligo.Utils.CONFIG;
import com.telrevio.ligo.Utils.RecyclerViewItemClickListener;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

/**
 * Extends the raw adapter type so the two unrelated holder classes can both be returned and bound.
 */
public class DoNDontAdapter extends RecyclerView.Adapter{

    private Context context;
    /**
     * View-type codes returned by getItemViewType and compared in onCreateViewHolder; they only
     * need to differ from each other.
     */
    private final int VIEW_DO = 0;
    private final int VIEW_DONT = 1;
    private ArrayList<DoNDont> doNDonts;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public DoNDontAdapter(Context context, ArrayList<DoNDont> doNDonts) {
        this.context = context;
        this.doNDonts = doNDonts;
    }

    /**
     * Keeps the caller's list itself and triggers a full refresh, which also recomputes every
     * row's view type.
     */
    public void setDoNDont(ArrayList<DoNDont> doNDonts) {
        this.doNDonts = doNDonts;
        notifyDataSetChanged();
    }

    public void setRecyclerViewItemClickListener(RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 1 is a do row: type 1 gives VIEW_DO (0), while 0, 2 or any other value gives
        // VIEW_DONT (1), so unknown types fall into the don't layout.
        return (doNDonts.get(position).getType() == 1 ? VIEW_DO : VIEW_DONT);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Any view type other than VIEW_DO gets the don't layout, matching the mapping above.
        if (viewType == VIEW_DO) {
            View holderView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_item_do, parent, false);
            holder = new DoViewholder(holderView);
        } else {
            View holderView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_item_dont, parent, false);
            holder = new DontViewholder(holderView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DoNDont doNDont = doNDonts.get(position);

        // The holder class, not the entry type, picks the branch; both branches fill the same
        // three fields from the entry.
        if (holder instanceof DoViewholder) {
            DoViewholder doViewholder = (DoViewholder) holder;

            doViewholder.textView_detail.setText(doNDont.getDescription());
            doViewholder.textView_title.setText(doNDont.getTitle());

            // The thumbnail name comes straight from the entry; a missing file shows as a Glide
            // load failure, not an exception here.
            loadImageFromStorage(doViewholder.imageView_doNdont, doNDont.getThumbnailUrl());

        } else if (holder instanceof DontViewholder) {
            DontViewholder dontViewholder = (DontViewholder) holder;

            dontViewholder.textView_detail.setText(doNDont.getDescription());
            dontViewholder.textView_title.setText(doNDont.getTitle());

            loadImageFromStorage(dontViewholder.imageView_doNdont, doNDont.getThumbnailUrl());

        }
    }

    private void showCaseDoItem(View view) {
        new MaterialShowcaseView.Builder((Activity) context)
                .setTarget(view)
                .setDismissText(R.string.dimiss_button)
                .setContentText(context.getString(R.string.showcase_content_discovery_item))
                .setDelay(100)
                .singleUse(context.getString(R.string.show_id_discovery_item))
                .setTargetTouchable(false)
                .setShape(new RectangleShape(10, 10))
                .setShapePadding(10)
                .setTitleText(context.getString(R.string.showcase_title_discovery_item))
                .show();
    }

    private void showCaseDontItem(View view) {
        new MaterialShowcaseView.Builder((Activity) context)
                .setTarget(view)
                .setDismissText(R.string.dimiss_button)
                .setContentText(context.getString(R.string.showcase_content_discovery_item))
                .setDelay(100)
                .singleUse(context.getString(R.string.show_id_discovery_item))
                .setTargetTouchable(false)
                .setShape(new RectangleShape(10, 10))
                .setShapePadding(10)
                .setTitleText(context.getString(R.string.showcase_title_discovery_item))
                .show();
    }

    /**
     * Files are looked up by name under the private image folder the downloads write to; the
     * thumbnail name comes straight from the model.
     */
    private void loadImageFromStorage(ImageView imageView, String name) {
        // getDir returns the folder, creating it if needed; for a name "a.png" the file resolved
        // below is that folder's a.png.
        String imagePath = context.getDir(CONFIG.IMAGE_FOLDER, Context.MODE_PRIVATE).getPath();
        File file = new File(imagePath, name);
        Uri imageUri = Uri.fromFile(file);
        Glide.with(context).load(imageUri).into(imageView);
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; an empty one gives zero rows.
        return doNDonts.size();
    }

    /**
     * Holder for the do layout; the do and don't layouts must both contain all five ids looked up
     * here, since findViewById returns null for a missing one and the listener setup below would
     * then throw.
     */
    class DoViewholder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView_title, textView_detail, textView_doNdont;
        private ImageView imageView_doNdont, imageView_playBack;

        DoViewholder(View itemView) {
            super(itemView);

            imageView_doNdont = itemView.findViewById(R.id.imageView_doNdont);
            imageView_playBack = itemView.findViewById(R.id.imageView_playBack);
            textView_doNdont = itemView.findViewById(R.id.textView_doNdont);
            textView_title = itemView.findViewById(R.id.textView_title);
            textView_detail = itemView.findViewById(R.id.textView_detail);
            // Only the playback icon is clickable; taps elsewhere on the row are not reported.
            imageView_playBack.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (recyclerViewItemClickListener != null) {
                // Passes RecyclerView.NO_POSITION (-1) unchanged if the item is being removed or
                // not yet laid out.
                recyclerViewItemClickListener.onRecyclerViewItemClick(getAdapterPosition());
            }
        }
    }

    /**
     * Mirrors DoViewholder field for field; only the inflated layout differs, and the class itself
     * is what onBindViewHolder branches on.
     */
    class DontViewholder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView_title, textView_detail, textView_doNdont;
        private ImageView imageView_doNdont, imageView_playBack;

        DontViewholder(View itemView) {
            super(itemView);

            imageView_doNdont = itemView.findViewById(R.id.imageView_doNdont);
            imageView_playBack = itemView.findViewById(R.id.imageView_playBack);
            textView_doNdont = itemView.findViewById(R.id.textView_doNdont);
            textView_title = itemView.findViewById(R.id.textView_title);
            textView_detail = itemView.findViewById(R.id.textView_detail);
            imageView_playBack.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (recyclerViewItemClickListener != null) {
                // Same position rule as in DoViewholder.
                recyclerViewItemClickListener.onRecyclerViewItemClick(getAdapterPosition());
            }
        }
    }

}

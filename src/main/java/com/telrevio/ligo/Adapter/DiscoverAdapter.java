/*
 * Shows a list of categories as rows of a title and a thumbnail image read from app-private
 * storage, and reports row taps by adapter position to one optional listener. The list can be
 * replaced at any time through setCategories, which redraws every row. When the first row is
 * bound, a one-time showcase tip is pointed at it, which needs the context to be an Activity.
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

import com.telrevio.ligo.Model.Category;
import com.telrevio.ligo.R;
import com.telrevio.ligo.Utils.CONFIG;
import com.telrevio.ligo.Utils.RecyclerViewItemClickListener;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

public class DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.CategoryViewHolder> {

    private ArrayList<Category> categories;
    /**
     * Set only by the two-argument constructor; onBindViewHolder reads it for the showcase and for
     * image loading.
     */
    private Context context;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public DiscoverAdapter(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public DiscoverAdapter(Context context, ArrayList<Category> categories) {
        this.categories = categories;
        this.context = context;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
        // Holds the caller's list itself and notifies a full change because no per-item difference
        // is computed; later edits to that list show only after another notify.
        this.notifyDataSetChanged();
    }

    public void setRecyclerViewItemClickListener(RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_item_discover, parent, false);
        return new CategoryViewHolder(holderView);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Category discover = categories.get(position);
        holder.textView_title.setText(discover.getTitle());
        // Runs whenever row 0 is bound again, such as after scrolling back to it; repeat requests
        // rely on the single-use id below.
        if (position == 0) {
            this.showCaseDiscoveryCategory(holder.itemView);
        }
        loadImageFromStorage(holder.imageView_icon, discover.getThumbnailUrl());
    }

    private void showCaseDiscoveryCategory(View view) {
        new MaterialShowcaseView.Builder((Activity) context)
                .setTarget(view)
                .setDismissText(R.string.dimiss_button)
                .setContentText(context.getString(R.string.showcase_content_discovery))
                .setDelay(2)
                .singleUse(context.getString(R.string.show_id_category)) // provide a unique ID used to ensure it is only shown once
                .setTargetTouchable(false)
                .setShape(new RectangleShape(10, 10))
                .setShapePadding(10)
                .setTitleText(context.getString(R.string.showcase_title_discovery))
                .show();
    }

    private void loadImageFromStorage(ImageView imageView, String name) {
        // Thumbnails are read by file name from the private image folder the downloads write to; a
        // name that is not a file there gives a load failure in Glide, not an exception here.
        String imagePath = context.getDir(CONFIG.IMAGE_FOLDER, Context.MODE_PRIVATE).getPath();
        // A name such as "a.png" resolves to a.png directly inside the folder returned above,
        // which getDir creates if it does not exist yet.
        File file = new File(imagePath, name);
        Uri imageUri = Uri.fromFile(file);
        Glide.with(context).load(imageUri).into(imageView);
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; an empty list gives no rows and never triggers the showcase.
        return categories.size();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView_title;
        private ImageView imageView_icon;

        CategoryViewHolder(View itemView) {
            super(itemView);

            imageView_icon = itemView.findViewById(R.id.imageView_icon);
            textView_title = itemView.findViewById(R.id.textView_title);
            // The whole row is the tap target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (recyclerViewItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
                // removed or before layout, and that value is passed on unchanged.
                recyclerViewItemClickListener.onRecyclerViewItemClick(getAdapterPosition());
            }
        }
    }
}

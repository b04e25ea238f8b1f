/*
 * Shows learning categories as rows of a title over a background image read from app-private
 * storage, and reports row taps by adapter position to an optional listener. The list is replaced
 * through setLearnItems and read back through getLearnItems, both working on the caller's own
 * list. Binding row 0 requests a one-time showcase tip on it, which casts the context to an
 * Activity.
 */
package com.telrevio.ligo.Adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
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

public class LearnAdapter extends RecyclerView.Adapter<LearnAdapter.ViewHolder> {

    private ArrayList<Category> learnItems;
    private Context context;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;
    private int[] colors;

    public LearnAdapter(Context context, ArrayList<Category> learnItems) {
        this.context = context;
        this.learnItems = learnItems;
    }
    /**
     * Same as the two-argument constructor but also keeps the given color array as is.
     */
    public LearnAdapter(Context context, ArrayList<Category> learnItems, int[] mColors) {
        this.context = context;
        this.learnItems = learnItems;
        this.colors=mColors;
    }

    /**
     * Returns the live list; edits through it need a notify call before rows change.
     */
    public ArrayList<Category> getLearnItems() {
        return learnItems;
    }

    /**
     * Full refresh, because no per-item difference is computed.
     */
    public void setLearnItems(ArrayList<Category> learnItems) {
        this.learnItems = learnItems;
        this.notifyDataSetChanged();
    }

    public void setRecyclerViewItemClickListener(RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_learn_item, parent, false);
        return new ViewHolder(holderView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Category learnItem = learnItems.get(position);
        // Title and image are rebound every time, so recycled rows show only the current entry.
        holder.textView_title.setText(learnItem.getTitle());
        loadImageFromStorage(holder.imageViewBG, learnItem.getThumbnailUrl());
        // Runs on every bind of row 0; the showcase's single-use id show_id_learn limits the tip
        // to one appearance, shared with any other showcase using that id.
        if (position == 0) {
            this.showCaseLearnItem(holder.itemView);
        }
    }

    private void showCaseLearnItem(View view) {
        new MaterialShowcaseView.Builder((Activity) context)
                .setTarget(view)
                .setDismissText(R.string.dimiss_button)
                .setContentText(context.getString(R.string.showcase_content_learn_item))
                .setDelay(200)
                .singleUse(context.getString(R.string.show_id_learn))
                .setTargetTouchable(false)
                .setShape(new RectangleShape(10, 10))
                .setShapePadding(10)
                .setTitleText(context.getString(R.string.showcase_title_learn_item))
                .show();
    }

    private void loadImageFromStorage(ImageView imageView, String name) {
        // Reads images by file name from the private image folder the downloads write to; missing
        // files become Glide load failures.
        String imagePath = context.getDir(CONFIG.IMAGE_FOLDER, Context.MODE_PRIVATE).getPath();
        // For a name "a.png" this resolves to a.png directly inside the image folder, which getDir
        // creates if absent.
        File file = new File(imagePath, name);
        Uri imageUri = Uri.fromFile(file);
        Glide.with(context).load(imageUri).into(imageView);
    }

    @Override
    public int getItemCount() {
        // Needs a non-null list; an empty one gives no rows and no showcase.
        return learnItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageViewBG;
        private TextView textView_title;
        private ConstraintLayout relativeLayout;

        ViewHolder(View itemView) {
            super(itemView);

            imageViewBG = itemView.findViewById(R.id.imageBG);
            textView_title = itemView.findViewById(R.id.textView_title);
            relativeLayout = itemView.findViewById(R.id.relative_layout);

            // The whole row is the tap target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (recyclerViewItemClickListener != null) {
                // getAdapterPosition may be RecyclerView.NO_POSITION (-1) during removal or before
                // layout; it is passed on as is.
                recyclerViewItemClickListener.onRecyclerViewItemClick(getAdapterPosition());
            }
        }
    }
}

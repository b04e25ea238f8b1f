/*
 * Shows a list of LearnItem rows in a RecyclerView, choosing one of two row layouts per item from
 * its isMine flag and filling each with three texts plus controls whose visibility follows the
 * item's isPlayed flag. Both holder classes forward clicks, touches and long clicks, with the
 * row's adapter position, to one shared RecyclerViewItemTouchListener, which decides what each
 * gesture means. When that listener reports a touch as handled on an unplayed item, the holder
 * switches the row to its played controls and marks the item played in the shared list, so later
 * binds repeat that state. The left-hand holder also runs showcase tutorials over its buttons.
 */
package com.telrevio.ligo.Adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevio.ligo.Model.LearnItem;
import com.telrevio.ligo.R;
import com.telrevio.ligo.Utils.RecyclerViewItemTouchListener;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class LearnItemDetailAdapter extends RecyclerView.Adapter {
    /**
     * The list is kept by reference, not copied; holders read and set isPlayed on its items, and
     * callers that change it must notify the adapter themselves.
     */
    private ArrayList<LearnItem> learnItems;
    /**
     * Must be an Activity: both showcase methods cast it to Activity, so any other Context fails
     * with a ClassCastException as soon as a left-hand row is created.
     */
    private Context context;
    /**
     * View type for items that are not mine; the matching value 1 for items that are mine is a
     * local in getItemViewType.
     */
    private final int VIEW_ITEM_LEFT = 0;
    /**
     * Receives the gestures from all rows; its onTouchViewItem result decides whether a row
     * switches to its played controls.
     */
    private RecyclerViewItemTouchListener recyclerViewItemTouchListener;

    public LearnItemDetailAdapter(ArrayList<LearnItem> learnItems, Context context){
        this.learnItems = learnItems;
        this.context = context;
    }

    /**
     * Returns the same list the adapter reads, so edits made through it show only after a notify
     * call.
     */
    public ArrayList<LearnItem> getLearnItems() {
        return learnItems;
    }

    /**
     * Replaces the list and redraws every row with notifyDataSetChanged, since no per-item change
     * information is available.
     */
    public void setLearnItems(ArrayList<LearnItem> learnItems) {
        this.learnItems = learnItems;
        notifyDataSetChanged();
    }

    public void setRecyclerViewItemTouchListener(RecyclerViewItemTouchListener recyclerViewItemTouchListener) {
        this.recyclerViewItemTouchListener = recyclerViewItemTouchListener;
    }

    /**
     * Row for items that are not mine; unlike the right-hand row it also starts the showcase
     * tutorials.
     */
    private class ViewHolderItemLeft extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener{
        private TextView textView_english;
        private TextView textView_pronunciation;
        private TextView textView_khmer;

        private Button button_listen, button_redo, button_tapRecord;
        private TextView textView_listen, textView_record, textView_redo;

        private ImageView imageView_play;
        private LinearLayout linearLayout_container;

        private MaterialTapTargetPrompt.Builder tapTargetPrompt_buttonListen;
        private MaterialTapTargetPrompt.Builder tapTargetPrompt_buttonRecord;
        private MaterialTapTargetPrompt.Builder tapTargetPrompt_buttonRedo;

        ViewHolderItemLeft(View v){
            super(v);
            textView_english = v.findViewById(R.id.textView_english);
            textView_pronunciation = v.findViewById(R.id.textView_pronunciation);
            textView_khmer = v.findViewById(R.id.textView_khmer);

            button_listen = v.findViewById(R.id.button_listen);
            button_redo = v.findViewById(R.id.button_redo);
            button_tapRecord = v.findViewById(R.id.button_tapRecord);
            imageView_play = v.findViewById(R.id.imageView_play);
            linearLayout_container = v.findViewById(R.id.layout_control);

            // Listen and play only need taps, while redo and tap-record get both touch and
            // long-click listeners, so holding those buttons reaches both onTouch and onLongClick.
            imageView_play.setOnClickListener(this);
            button_listen.setOnClickListener(this);
            button_redo.setOnTouchListener(this);
            button_redo.setOnLongClickListener(this);
            button_tapRecord.setOnLongClickListener(this);
            button_tapRecord.setOnTouchListener(this);
            // Called from the constructor, so the request is made each time a left-hand holder is
            // created, before the row is bound to any item.
            showCaseButtonRecordVoice();
        }

        private void showCaseButtonRecordVoice(){
            // Points a single showcase at the tap-record button; setTargetTouchable(false) keeps
            // taps on the highlighted button from reaching it while the showcase is open.
            new MaterialShowcaseView.Builder((Activity) context)
                    .setTarget(button_tapRecord)
                    .setDismissText(R.string.dimiss_button)
                    .setContentText(R.string.button_hold_description)
                    .setDelay(20)
                    .singleUse(context.getString(R.string.show_id_button_record)) // provide a unique ID used to ensure it is only shown once
                    .setTargetTouchable(false)
                    .setShape(new RectangleShape(10, 10))
                    .setShapePadding(10)
                    .setTitleText(R.string.button_hold_title)
                    .show();
        }

        @Override
        public void onClick(View v) {
            // Clicks are dropped quietly when no listener has been set, or while the row has no
            // position because the list is changing.
            if(recyclerViewItemTouchListener != null && getAdapterPosition() != RecyclerView.NO_POSITION){
                int position = getAdapterPosition();
                recyclerViewItemTouchListener.onRecyclerViewItemClick(v, position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false when the row has no position leaves the long click unconsumed;
            // otherwise the listener's return value decides whether the framework treats it as
            // handled.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }
            return recyclerViewItemTouchListener.onRecyclerViewItemLongClick(v, position);
        }

        private void showCaseSequence(){
            // ShowCase Sequence
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(100);

            // The sequence ID string names this tutorial to the library, which uses it to remember
            // that the sequence has already been shown.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((Activity) context, context.getString(R.string.sequence_id));
            sequence.setConfig(config);


            // Steps appear in the order added: listen button, then redo button, then play image,
            // each dismissed with the same button text.
            sequence.addSequenceItem(button_listen, context.getString(R.string.button_listen_title),
                    context.getString(R.string.button_listen_description),
                    context.getString(R.string.dimiss_button));

            sequence.addSequenceItem(button_redo, context.getString(R.string.button_redo_title),
                    context.getString(R.string.button_redo_description),
                    context.getString(R.string.dimiss_button));

            sequence.addSequenceItem(imageView_play, context.getString(R.string.image_listen_title),
                    context.getString(R.string.image_listen_description),
                    context.getString(R.string.dimiss_button));

            sequence.start();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Position is read once so the listener call and the learnItems lookup below use the
            // same index.
            int position = getAdapterPosition();
            // The listener is not null-checked here, unlike onClick; it must be set through
            // setRecyclerViewItemTouchListener before any touch or long click reaches this holder.
            boolean result = recyclerViewItemTouchListener.onTouchViewItem(v, position, event);
            Log.i("LearnItemDetail Adapter", "Result of On Touch: " + result);
            // Only a handled touch on a row with a valid position changes the row; a false result
            // or NO_POSITION leaves it as bound.
            if(result && position != RecyclerView.NO_POSITION){
                // Show First Learning
                if(!learnItems.get(position).isPlayed()) {
                    // The views are changed directly instead of through notifyItemChanged; the
                    // setPlayed call below makes onBindViewHolder produce the same state if the
                    // row is rebound.
                    button_tapRecord.setVisibility(View.INVISIBLE);
                    linearLayout_container.setVisibility(View.VISIBLE);
                    imageView_play.setVisibility(View.VISIBLE);

                    showCaseSequence();

                    learnItems.get(position).setPlayed(true);
                }
            }
            // Returning false leaves the event unconsumed, so the button's own press handling and
            // the long-click listener set on the same button still run.
            return false;
        }
    }

    /**
     * Row for items that are mine; it mirrors the left-hand row's listener wiring and played
     * switch but starts no showcase.
     */
    private class ViewHolderItemRight extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener{
        private TextView textView_english;
        private TextView textView_pronunciation;
        private TextView textView_khmer;

        private Button button_listen, button_redo, button_tapRecord;
        private TextView textView_listen, textView_record, textView_redo;

        private ImageView imageView_play;
        private LinearLayout linearLayout_container;

        ViewHolderItemRight(View v){
            super(v);
            textView_english = v.findViewById(R.id.textView_english);
            textView_pronunciation = v.findViewById(R.id.textView_pronunciation);
            textView_khmer = v.findViewById(R.id.textView_khmer);

            button_listen = v.findViewById(R.id.button_listen);
            button_redo = v.findViewById(R.id.button_redo);
            button_tapRecord = v.findViewById(R.id.button_tapRecord);
            imageView_play = v.findViewById(R.id.imageView_play);
            linearLayout_container = v.findViewById(R.id.layout_control);

            imageView_play.setOnClickListener(this);
            button_listen.setOnClickListener(this);
            button_redo.setOnTouchListener(this);
            button_redo.setOnLongClickListener(this);
            button_tapRecord.setOnLongClickListener(this);
            button_tapRecord.setOnTouchListener(this);
        }

        @Override
        public void onClick(View v) {
            if(recyclerViewItemTouchListener != null && getAdapterPosition() != RecyclerView.NO_POSITION){
                int position = getAdapterPosition();
                recyclerViewItemTouchListener.onRecyclerViewItemClick(v, position);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int position = getAdapterPosition();
            boolean result = recyclerViewItemTouchListener.onTouchViewItem(v, position, event);
            Log.i("LearnItemDetail Adapter", "Result of On Touch: " + result);
            // Same one-time switch as the left-hand row: the first handled touch on an unplayed
            // item shows the controls and marks it played, without a tutorial.
            if(result && position != RecyclerView.NO_POSITION){
                if(!learnItems.get(position).isPlayed()) {
                    button_tapRecord.setVisibility(View.INVISIBLE);
                    linearLayout_container.setVisibility(View.VISIBLE);
                    imageView_play.setVisibility(View.VISIBLE);
                    learnItems.get(position).setPlayed(true);
                }
            }
            // Not consuming the touch keeps long clicks on redo and tap-record working.
            return false;
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }
            return recyclerViewItemTouchListener.onRecyclerViewItemLongClick(v, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holderView;
        RecyclerView.ViewHolder holder;
            // Any type other than 0 gets the right-hand layout; getItemViewType only returns 0 or
            // 1. Inflating with attachToRoot false lets the RecyclerView attach the row itself
            // while parent still supplies its layout params.
            if (viewType == VIEW_ITEM_LEFT) {
                holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_item_learn_detail_left, parent, false);
                holder = new ViewHolderItemLeft(holderView);
            } else {
                holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_item_learn_detail_right, parent, false);
                holder = new ViewHolderItemRight(holderView);
            }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        final int VIEW_ITEM_RIGHT = 1;
        // Example: an item with isMine() true yields 1 and is drawn with the right-hand layout;
        // isMine() false yields 0 and the left-hand one.
        if (!learnItems.get(position).isMine()) {
            return VIEW_ITEM_LEFT;
        }
        return VIEW_ITEM_RIGHT;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so both visibility branches must be written on every bind; a
        // holder last used for a played item would otherwise keep its controls showing for an
        // unplayed one.
        LearnItem learnItem = this.learnItems.get(position);
        if(holder instanceof ViewHolderItemLeft){
            ViewHolderItemLeft viewHolderItemLeft = (ViewHolderItemLeft) holder;
            viewHolderItemLeft.textView_english.setText(learnItem.getEnglish());
            viewHolderItemLeft.textView_pronunciation.setText(learnItem.getPronunciation());
            viewHolderItemLeft.textView_khmer.setText(learnItem.getKhmer());
            if(learnItem.isPlayed()){
                // Played rows hide tap-record as INVISIBLE, keeping its space, and show the
                // control container and play image.
                viewHolderItemLeft.button_tapRecord.setVisibility(View.INVISIBLE);
                viewHolderItemLeft.linearLayout_container.setVisibility(View.VISIBLE);
                viewHolderItemLeft.imageView_play.setVisibility(View.VISIBLE);
            }
            else{
                // Unplayed rows show only tap-record; the container keeps its space as INVISIBLE
                // while the play image is GONE and takes none.
                viewHolderItemLeft.button_tapRecord.setVisibility(View.VISIBLE);
                viewHolderItemLeft.linearLayout_container.setVisibility(View.INVISIBLE);
                viewHolderItemLeft.imageView_play.setVisibility(View.GONE);
            }
        } else if(holder instanceof ViewHolderItemRight){
            ViewHolderItemRight viewHolderItemRight = (ViewHolderItemRight) holder;
            viewHolderItemRight.textView_english.setText(learnItem.getEnglish());
            viewHolderItemRight.textView_pronunciation.setText(learnItem.getPronunciation());
            viewHolderItemRight.textView_khmer.setText(learnItem.getKhmer());
            if(learnItem.isPlayed()){
                viewHolderItemRight.button_tapRecord.setVisibility(View.INVISIBLE);
                viewHolderItemRight.linearLayout_container.setVisibility(View.VISIBLE);
                viewHolderItemRight.imageView_play.setVisibility(View.VISIBLE);
            }
            else{
                viewHolderItemRight.button_tapRecord.setVisibility(View.VISIBLE);
                viewHolderItemRight.linearLayout_container.setVisibility(View.INVISIBLE);
                viewHolderItemRight.imageView_play.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The list must be non-null here and in every other method, since none of them checks for
        // null.
        return learnItems.size();
    }

}

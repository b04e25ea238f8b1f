/*
 * Stand-in for the showcase library's view, which no reachable registry serves: after the delay it
 * lays a dark overlay over the activity with a frame around the target, the title, the content
 * text and a dismiss button. A single-use id is remembered in shared preferences, so that id
 * shows once.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREF_NAME = "material_showcaseview_prefs";

    private View target;
    private RectangleShape shape;
    private int shapePadding;
    private final Paint framePaint = new Paint();
    private Runnable onDismiss;

    private MaterialShowcaseView(Context context) {
        super(context);
        setBackgroundColor(0xDD000000);
        setClickable(true);
        setWillNotDraw(false);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
    }

    static boolean hasShown(Context context, String id) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(id, false);
    }

    static void markShown(Context context, String id) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (target == null || !target.isAttachedToWindow()) {
            return;
        }
        int[] own = new int[2];
        int[] at = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(at);
        int left = at[0] - own[0] - shapePadding;
        int top = at[1] - own[1] - shapePadding;
        int width = Math.max(target.getWidth(), shape == null ? 0 : shape.getWidth()) + 2 * shapePadding;
        int height = Math.max(target.getHeight(), shape == null ? 0 : shape.getHeight()) + 2 * shapePadding;
        // Only a white stroked rectangle is drawn here, so the target stays dimmed under the dark
        // overlay; the library instead clears a see-through cutout in the shape around the target.
        canvas.drawRect(left, top, left + width, top + height, framePaint);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcaseView;
        private CharSequence title;
        private CharSequence content;
        private CharSequence dismissText;
        private int delay;
        private String singleUseId;

        public Builder(Activity activity) {
            this.activity = activity;
            this.showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setDismissText(int resId) {
            return setDismissText(activity.getString(resId));
        }

        public Builder setDismissText(CharSequence dismissText) {
            this.dismissText = dismissText;
            return this;
        }

        public Builder setContentText(int resId) {
            return setContentText(activity.getString(resId));
        }

        public Builder setContentText(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setTitleText(int resId) {
            return setTitleText(activity.getString(resId));
        }

        public Builder setTitleText(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDelay(int delay) {
            this.delay = delay;
            return this;
        }

        public Builder singleUse(String id) {
            this.singleUseId = id;
            return this;
        }

        /**
         * The argument is ignored in this stub, unlike the library, where passing true lets
         * touches on the target reach it while the showcase is visible.
         */
        public Builder setTargetTouchable(boolean touchable) {
            // The overlay takes every touch, so the target is never touchable through it.
            return this;
        }

        public Builder setShape(RectangleShape shape) {
            showcaseView.shape = shape;
            return this;
        }

        public Builder setShapePadding(int padding) {
            showcaseView.shapePadding = padding;
            return this;
        }

        Builder setOnDismiss(Runnable onDismiss) {
            showcaseView.onDismiss = onDismiss;
            return this;
        }

        public MaterialShowcaseView show() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    attach();
                }
            }, delay);
            return showcaseView;
        }

        private void attach() {
            if (activity.isFinishing() || (singleUseId != null && hasShown(activity, singleUseId))) {
                return;
            }
            if (singleUseId != null) {
                markShown(activity, singleUseId);
            }
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(48, 48, 48, 48);
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(22);
            TextView contentView = new TextView(activity);
            contentView.setText(content);
            contentView.setTextColor(Color.WHITE);
            Button dismissButton = new Button(activity);
            dismissButton.setText(dismissText);
            dismissButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showcaseView.dismiss();
                }
            });
            panel.addView(titleView);
            panel.addView(contentView);
            panel.addView(dismissButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            showcaseView.addView(panel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView);
        }
    }
}

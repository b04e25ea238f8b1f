/*
 * Stand-in for the showcase library's sequence, which no reachable registry serves: shows its
 * items one after another, each once the previous one is dismissed, and only the first time its id
 * is started.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final ArrayList<MaterialShowcaseView.Builder> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(View target, String title, String content, String dismissText) {
        items.add(new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setTitleText(title)
                .setContentText(content)
                .setDismissText(dismissText));
    }

    public void start() {
        if (MaterialShowcaseView.hasShown(activity, sequenceId)) {
            return;
        }
        MaterialShowcaseView.markShown(activity, sequenceId);
        showItem(0);
    }

    private void showItem(final int index) {
        if (index >= items.size()) {
            return;
        }
        items.get(index).setDelay((int) config.getDelay()).setOnDismiss(new Runnable() {
            @Override
            public void run() {
                showItem(index + 1);
            }
        }).show();
    }
}

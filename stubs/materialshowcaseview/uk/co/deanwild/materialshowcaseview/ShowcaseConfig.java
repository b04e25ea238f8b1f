/*
 * Stand-in for the showcase library's sequence settings, which no reachable registry serves: only
 * the delay before each item of a MaterialShowcaseSequence.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }
}

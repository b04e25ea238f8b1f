/*
 * Stand-in for the showcase library's rectangle shape, which no reachable registry serves: only
 * the size that MaterialShowcaseView draws around its target.
 */
package uk.co.deanwild.materialshowcaseview.shape;

public class RectangleShape {
    private final int width;
    private final int height;

    public RectangleShape(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

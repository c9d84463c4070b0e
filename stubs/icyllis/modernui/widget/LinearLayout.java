package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.ViewGroup;

/** Stand-in for Modern UI's LinearLayout: children in order, no measuring. */
public class LinearLayout extends ViewGroup {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayout(Context context) {
        super(context);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public float weight;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, float weight) {
            super(width, height);
            this.weight = weight;
        }
    }

    /**
     * Both setters ignore their argument, while the real LinearLayout lays out its children by
     * them.
     */
    public void setOrientation(int orientation) {}

    public void setGravity(int gravity) {}
}

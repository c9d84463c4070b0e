package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.ViewGroup;

/** Stand-in for Modern UI's NestedScrollView: everything in it counts as shown. */
public class NestedScrollView extends ViewGroup {

    public NestedScrollView(Context context) {
        super(context);
    }

    public void setFillViewport(boolean fillViewport) {}
}

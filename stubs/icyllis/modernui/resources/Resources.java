package icyllis.modernui.resources;

import icyllis.modernui.util.DisplayMetrics;

/** Stand-in for Modern UI's Resources. */
public class Resources {

    private final DisplayMetrics metrics = new DisplayMetrics();

    public DisplayMetrics getDisplayMetrics() {
        return metrics;
    }
}

package icyllis.modernui.util;

/** Stand-in for Modern UI's DisplayMetrics. */
public class DisplayMetrics {
    public float density = 1.0f;
}

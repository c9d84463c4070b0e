package icyllis.modernui.graphics.drawable;

/** Stand-in for Modern UI's ColorDrawable. */
public class ColorDrawable extends Drawable {

    public ColorDrawable(int color) {}
}

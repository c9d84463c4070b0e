package icyllis.modernui.graphics;

/** Stand-in for Modern UI's Paint: the text style the screens use. */
public class Paint {

    public static final int BOLD = 1;
}

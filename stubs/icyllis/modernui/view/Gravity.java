package icyllis.modernui.view;

/** Stand-in for Modern UI's Gravity: the values the screens use. */
public final class Gravity {

    public static final int CENTER_VERTICAL = 0x10;
    public static final int CENTER          = 0x11;

    private Gravity() {}
}

package icyllis.modernui.graphics.drawable;

/** Stand-in for Modern UI's Drawable: nothing is drawn here. */
public abstract class Drawable {}

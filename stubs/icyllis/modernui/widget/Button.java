package icyllis.modernui.widget;

import icyllis.modernui.core.Context;

/** Stand-in for Modern UI's Button. */
public class Button extends TextView {

    public Button(Context context) {
        super(context);
    }
}

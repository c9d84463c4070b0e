package icyllis.modernui.widget;

import icyllis.modernui.core.Context;

/** Stand-in for Modern UI's EditText: a TextView that the player types into. */
public class EditText extends TextView {

    public EditText(Context context) {
        super(context);
    }
}

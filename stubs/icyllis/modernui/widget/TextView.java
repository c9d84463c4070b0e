/*
 * Only text and hint are stored; size, colour, style, gravity and spacing setters do nothing.
 */
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.View;

/** Stand-in for Modern UI's TextView: keeps its text and hint. */
public class TextView extends View {

    private CharSequence text = "";
    private CharSequence hint = "";

    public TextView(Context context) {
        super(context);
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
    }

    public CharSequence getHint() {
        return hint;
    }

    public void setMinLines(int minLines) {}

    public void setTextSize(float size) {}

    public void setTextColor(int color) {}

    public void setTextStyle(int style) {}

    public void setGravity(int gravity) {}

    public void setLineSpacing(float add, float mult) {}
}

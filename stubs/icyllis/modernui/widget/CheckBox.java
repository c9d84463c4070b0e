package icyllis.modernui.widget;

import icyllis.modernui.core.Context;

/** Stand-in for Modern UI's CheckBox: a click toggles it. */
public class CheckBox extends Button {

    private boolean checked;

    public CheckBox(Context context) {
        super(context);
    }

    public void setChecked(boolean checked) {
        // No checked-change listener is notified, unlike the real CheckBox.
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean performClick() {
        checked = !checked;
        return super.performClick();
    }
}

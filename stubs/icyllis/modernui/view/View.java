/*
 * Background, layout and padding setters do nothing and nothing is measured or drawn; only
 * visibility and the click listener are kept.
 */
package icyllis.modernui.view;

import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.drawable.Drawable;

/** Stand-in for Modern UI's View: keeps its visibility and click listener; nothing is drawn. */
public class View {

    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 4;
    public static final int GONE = 8;

    @FunctionalInterface
    public interface OnClickListener {
        void onClick(View v);
    }

    private int visibility = VISIBLE;
    private OnClickListener onClickListener;

    public View(Context context) {}

    public void setBackground(Drawable background) {}

    public void setLayoutParams(ViewGroup.LayoutParams params) {}

    public void setPadding(int left, int top, int right, int bottom) {}

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }

    public boolean hasOnClickListeners() {
        return onClickListener != null;
    }

    public boolean performClick() {
        if (onClickListener == null) return false;
        onClickListener.onClick(this);
        return true;
    }
}

package icyllis.modernui.fragment;

import icyllis.modernui.core.Context;
import icyllis.modernui.util.DataSet;
import icyllis.modernui.view.LayoutInflater;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

/** Stand-in for Modern UI's Fragment. */
public class Fragment {

    private Context context;

    public final Context requireContext() {
        if (context == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, DataSet savedInstanceState) {
        return null;
    }

    /** Attaches the fragment to a context and creates its view, as the UI host does. */
    public final View attach(Context context) {
        this.context = context;
        return onCreateView(new LayoutInflater(), null, null);
    }
}

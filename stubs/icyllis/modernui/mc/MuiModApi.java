package icyllis.modernui.mc;

import icyllis.modernui.core.Context;
import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.view.View;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** Stand-in for Modern UI's MuiModApi: opens a fragment as the game's screen. */
public abstract class MuiModApi {

    /** The screen that holds a fragment and the views it created. */
    public static final class FragmentScreen extends class_437 {
        public final Fragment fragment;
        public final View view;

        FragmentScreen(Fragment fragment) {
            this.fragment = fragment;
            this.view = fragment.attach(new Context());
        }
    }

    public static void openScreen(Fragment fragment) {
        class_310.method_1551().method_1507(new FragmentScreen(fragment));
    }
}

package icyllis.modernui.core;

import icyllis.modernui.resources.Resources;

/** Stand-in for Modern UI's Context. */
public class Context {

    private final Resources resources = new Resources();

    public Resources getResources() {
        return resources;
    }
}

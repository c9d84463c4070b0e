package net.minecraft;

/** Stand-in for Minecraft's Pack: a pack found by a source. */
public class class_3288 {

    /** Position. */
    public enum class_3289 { field_14281, field_14280 }

    /** Resources supplier: here only whether the pack has its pack.mcmeta. */
    public interface class_7680 {
        boolean hasMetadata();
    }

    private final class_9224 location;

    private class_3288(class_9224 location) {
        this.location = location;
    }

    /** Reads the pack's metadata and creates it; null when it is not a pack. */
    public static class_3288 method_45275(class_9224 location, class_7680 resources,
                                          class_3264 type, class_9225 selection) {
        return resources.hasMetadata() ? new class_3288(location) : null;
    }

    /** Id. */
    public String method_14463() {
        return location.id();
    }
}

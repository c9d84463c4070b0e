package net.minecraft;

/** Stand-in for Minecraft's PackSource. */
public interface class_5352 {

    /** Default: the name as it is. */
    class_5352 field_25349 = name -> name;

    /** Decorate name. */
    class_2561 method_45282(class_2561 name);
}

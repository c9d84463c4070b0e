package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.Mixins;

/** Stand-in for Minecraft's PackRepository: its sources and the packs they offer. */
public class class_3283 {

    private Set<class_3285> field_14227;

    public class_3283(class_3285... sources) {
        this.field_14227 = Set.of(sources);
        Mixins.inject(this, "<init>", "TAIL", (Object) sources);
    }

    /** The packs the sources offer, in the order they arrive. */
    public List<class_3288> packs() {
        List<class_3288> packs = new ArrayList<>();
        for (class_3285 source : field_14227) source.method_14453(packs::add);
        return packs;
    }
}

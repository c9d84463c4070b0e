package net.minecraft;

/** Stand-in for Minecraft's KeyMapping: counts the presses that the stand-in game sends it. */
public class class_304 {

    public final String name;
    public final int key;
    public final String category;
    private int presses;

    public class_304(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** Called by the stand-in game when the key goes down. */
    public void press() {
        presses++;
    }

    /** Consume click. */
    public boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }
}

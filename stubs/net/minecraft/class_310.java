package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for Minecraft (the client): the fields and calls this mod uses; tasks run when the game drains them. */
public class class_310 {

    private static class_310 instance;

    public class_746 field_1724;
    public class_437 field_1755;
    public final File field_1697;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_276 mainTarget = new class_276();
    private final class_1041 window = new class_1041();
    private final class_320 user;

    public class_310(File gameDir, String playerName) {
        this.field_1697 = gameDir;
        this.user = new class_320(playerName);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling (game) thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public class_276 method_1522() {
        return mainTarget;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_320 method_1548() {
        return user;
    }

    /** Set screen. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }
}

/*
 * The render target is ignored, and shots taken in the same second overwrite each other, unlike
 * Minecraft's.
 */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** Stand-in for Minecraft's Screenshot: writes a plain PNG, as there is no rendered frame to grab. */
public class class_318 {

    public static void method_1659(File gameDir, class_276 target, Consumer<class_2561> messageConsumer) {
        File dir = new File(gameDir, "screenshots");
        dir.mkdirs();
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png");
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        try {
            ImageIO.write(image, "png", file);
            messageConsumer.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
        } catch (Exception e) {
            messageConsumer.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}

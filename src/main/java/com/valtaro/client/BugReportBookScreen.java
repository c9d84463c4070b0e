/*
 * Extends the Lavender book screen so that, once the book's own layout is built, a fixed-size
 * "Submit Report" button is added to the root layout. Clicking it opens BugReportScreen through
 * MuiModApi.
 */
package com.valtaro.client;

import icyllis.modernui.mc.MuiModApi;

import io.wispforest.lavender.book.Book;
import io.wispforest.lavender.client.LavenderBookScreen;
import io.wispforest.owo.ui.component.ButtonComponent;
import io.wispforest.owo.ui.component.Components;
import io.wispforest.owo.ui.container.FlowLayout;
import io.wispforest.owo.ui.core.Positioning;
import io.wispforest.owo.ui.core.Sizing;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class BugReportBookScreen extends LavenderBookScreen {

    public BugReportBookScreen(Book book) {
        super(book);
    }

    @Override
    protected void build(FlowLayout root) {
        // The parent must populate the root first. The button is then appended as an extra child,
        // placed by relative positioning (50, 88) rather than by flow order.
        super.build(root);

        ButtonComponent btn = Components.button(
            class_2561.method_43470("Submit Report"),
            b -> class_310.method_1551().execute(
                () -> MuiModApi.openScreen(new BugReportScreen())));
        btn.sizing(Sizing.fixed(110), Sizing.fixed(18))
           .positioning(Positioning.relative(50, 88));
        root.child(btn);
    }
}

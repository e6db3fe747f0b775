/*
 * Text entry screen for a mark label, with one input capped at TEXT_LIMIT and Done and Cancel
 * buttons. Done passes the stripped text to the save callback and then returns to the parent
 * screen; Cancel returns without saving.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import io.github.lanlara.xaeroearth.client.ClientScreen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MapMarkEditor extends Screen {
    private final Screen parent;
    private final Consumer<String> save;
    private EditBox input;
    /**
     * Kept in sync by the input's responder, so text typed so far survives init running again,
     * such as after a resize.
     */
    private String value;

    MapMarkEditor(Screen parent, Component title, String value, Consumer<String> save) {
        super(title);
        this.parent = parent;
        this.value = value;
        this.save = save;
    }

    @Override
    protected void init() {
        // The input width is the screen width minus 30, clamped to between 90 and 280: a screen
        // 400 wide gives 280, and one 100 wide gives 90.
        var width = Math.min(280, Math.max(90, this.width - 30));
        var x = (this.width - width) / 2;
        var y = this.height / 2 - 19;
        input = new EditBox(this.font, x, y, width, 20, getTitle());
        input.setMaxLength(MapMark.TEXT_LIMIT);
        input.setValue(value);
        input.setResponder(text -> value = text);
        addRenderableWidget(input);
        var buttonWidth = (width - 6) / 2;
        Button done = MapMarkWidgets.button(ClientScreen.viewLabel("gui.done"), x, y + 26, buttonWidth, this::finish);
        addRenderableWidget(done);
        addRenderableWidget(MapMarkWidgets.button(ClientScreen.viewLabel("gui.cancel"), x + buttonWidth + 6, y + 26, buttonWidth, this::onClose));
    }

    /**
     * Blank input keeps the editor open and saves nothing.
     */
    private void finish() {
        var text = value.strip();
        if (text.isEmpty()) {
            return;
        }
        save.accept(text);
        onClose();
    }

    @Override
    public void onClose() {
        ClientScreen.open(Minecraft.getInstance(), parent);
    }
}

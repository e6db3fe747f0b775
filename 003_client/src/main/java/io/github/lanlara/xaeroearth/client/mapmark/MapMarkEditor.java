/*
 * Small screen that edits a mark's text and returns to the parent screen when it closes. Typed
 * text is kept in a field through the box's responder, so rebuilding the widgets restores it. Done
 * passes the stripped, non-empty text to the save callback and then closes. Cancel closes without
 * saving.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import io.github.lanlara.xaeroearth.client.ClientScreen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MapMarkEditor extends Screen {
    private final Screen parent;
    private final Consumer<String> save;
    private EditBox input;
    private String value;

    MapMarkEditor(Screen parent, Component title, String value,
                  Consumer<String> save) {
        super(title);
        this.parent = parent;
        this.value = value;
        this.save = save;
    }

    @Override
    protected void m_7856_() {
        // Panel width is the screen width minus 30, clamped to between 90 and 280: a 200-wide
        // screen gives 170 and a 400-wide screen gives 280.
        int panel = Math.min(280, Math.max(90, this.f_96543_ - 30));
        int x = (this.f_96543_ - panel) / 2;
        int y = this.f_96544_ / 2 - 19;
        this.input = new EditBox(this.f_96547_, x, y, panel, 20, this.m_96636_());
        this.input.m_94199_(MapMark.TEXT_LIMIT);
        this.input.m_94144_(this.value);
        this.input.m_94151_(text -> this.value = text);
        this.m_142416_(this.input);
        // The two buttons split the panel width, leaving a 6-unit gap between them.
        int buttonWidth = (panel - 6) / 2;
        this.m_142416_(MapMarkWidgets.button(ClientScreen.viewLabel("gui.done"), x, y + 26, buttonWidth, this::finish));
        this.m_142416_(MapMarkWidgets.button(ClientScreen.viewLabel("gui.cancel"), x + buttonWidth + 6, y + 26, buttonWidth, this::m_7379_));
    }

    private void finish() {
        String label = this.value.strip();
        // Blank input does nothing and leaves the editor open.
        if (label.isEmpty()) return;
        this.save.accept(label);
        this.m_7379_();
    }

    @Override
    public void m_7379_() {
        ClientScreen.open(Minecraft.m_91087_(), this.parent);
    }
}

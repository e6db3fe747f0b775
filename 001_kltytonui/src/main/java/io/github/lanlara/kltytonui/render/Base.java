package io.github.lanlara.kltytonui.render;

public final class Base {
    /** The depth at which the game draws item models in GUIs. */
    private static final float GUI_ITEM_MODEL_Z = 150.0F;

    private Base() {}

    public static float getGuiItemModelZ() {
        return GUI_ITEM_MODEL_Z;
    }
}

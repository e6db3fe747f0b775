// Stand-in for the game's result of using an item.
package net.minecraft.world;

public enum InteractionResult {
    /**
     * Only SUCCESS and PASS exist here; the game also has CONSUME and FAIL.
     */
    SUCCESS, PASS;

    public boolean m_19077_() {
        return this == SUCCESS;
    }
}

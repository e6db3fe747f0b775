// Stand-in for the player's hunger, full at 20.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    /**
     * Always 20 here; the game's level falls and refills.
     */
    public int m_38702_() {
        return foodLevel;
    }
}

// Stand-in for the game's key binding: whether it is held.
package net.minecraft.client;

public class KeyMapping {
    private final int key;
    private boolean down;

    public KeyMapping(String name, int key, String category) {
        this.key = key;
    }

    /** Whether a GLFW key event is this binding's key. */
    public boolean m_90832_(int keysym, int scancode) {
        // Scancode ignored, unlike the game.
        return keysym == key;
    }

    public boolean m_90857_() {
        return down;
    }

    public void m_7249_(boolean down) {
        this.down = down;
    }
}

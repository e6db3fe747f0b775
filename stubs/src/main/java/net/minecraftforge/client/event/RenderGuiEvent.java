// Stand-in for Forge's HUD render events; Post is posted once the game has drawn its HUD for the frame.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class RenderGuiEvent extends Event {
    public static class Post extends RenderGuiEvent {
    }
}

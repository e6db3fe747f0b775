// Stand-in for Forge's screen events; Render.Post is posted once the open screen has drawn itself for the frame.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    public abstract static class Render extends ScreenEvent {
        public static class Post extends Render {
        }
    }
}

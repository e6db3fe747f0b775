// Stand-in for the game's contents of a text component (literal or translatable).
package net.minecraft.network.chat;

public interface ComponentContents {
}

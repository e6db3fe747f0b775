// Stand-in for the game's integrated (singleplayer) server; only its presence is read.
package net.minecraft.client.server;

public class IntegratedServer {
}

// Stand-in for Xaero's Minimap per-world session handed to its map pass.
package xaero.hud.minimap.module;

public class MinimapSession {
}

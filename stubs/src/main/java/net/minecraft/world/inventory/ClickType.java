// Stand-in for the game's kinds of menu click.
package net.minecraft.world.inventory;

/**
 * Only SWAP of the game's click kinds exists here.
 */
public enum ClickType { SWAP }

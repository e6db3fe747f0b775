// Stand-in for the game's item list: the elytra and the firework rocket.
package net.minecraft.world.item;

public final class Items {
    public static final Item f_42741_ = new Item(); // elytra
    public static final Item f_42688_ = new Item(); // firework rocket
    public static final Item f_42450_ = new Item(); // the icon for an entity without its own item

    private Items() {}
}

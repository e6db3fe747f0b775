// Stand-in for the game's item stack: an item and a count; empty when the count is 0.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public boolean m_150930_(Item item) {
        return count > 0 && this.item == item;
    }

    public int m_41613_() {
        return count;
    }

    public void m_41774_(int amount) {
        count = Math.max(0, count - amount);
    }

    public boolean m_41619_() {
        return item == null || count <= 0;
    }
}

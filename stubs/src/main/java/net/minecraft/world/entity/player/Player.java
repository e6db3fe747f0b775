// Stand-in for the game's player: inventory and its menu, abilities, hunger, items in hand, elytra take-off.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData food = new FoodData();
    public final InventoryMenu f_36095_ = new InventoryMenu(inventory);
    public AbstractContainerMenu f_36096_ = f_36095_;
    /** Ticks left of the boost of a firework rocket fired while gliding. */
    public int rocketBoost;

    public Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return food;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return inventory.m_8020_(hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : 40);
    }

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    /** Starts gliding when in the air, out of water, with an elytra worn. */
    public boolean m_36319_() {
        // Skips the game's checks for levitation and a broken elytra.
        if (m_20096_() || fallFlying || m_20069_() || !inventory.m_8020_(38).m_150930_(Items.f_42741_)) return false;
        fallFlying = true;
        return true;
    }
}

/*
 * The Forge mod entry for the client. It loads the preferences and then registers its static
 * handlers on the event bus. At the end of each client tick it advances navigation, the world-save
 * prefetch, the claim and waystone overlays, Create structures and the minimap framing. Key
 * presses go to the map screen's input and to navigation, and navigation's yaw and pitch replace
 * the camera's angles. Leaving a world cancels, resets and closes all of these. It also keeps one
 * model-tile session for the map scope that is currently selected, replacing the session when the
 * scope changes.
 */
package io.github.lanlara.xaeroearth.client;

import io.github.lanlara.xaeroearth.client.bridge.WorldSavePrefetch;
import io.github.lanlara.xaeroearth.client.chunkmap.ActiveMapResources;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTileSession;
import io.github.lanlara.xaeroearth.client.integration.companion.CompanionMapSelection;
import io.github.lanlara.xaeroearth.client.integration.create.CreateStructures;
import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.render.navigation.NavigationRenderer;
import io.github.lanlara.xaeroearth.client.ui.NativeMapInput;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;
import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;

/** The mod's client entry: loads the preferences and drives the per-tick, input and camera work. */
@Mod("xaeroearth")
public final class EarthClient {
    /**
     * One prefetcher serves the client's whole life; leaving a world resets it rather than
     * replacing it.
     */
    private static final WorldSavePrefetch PREFETCH = new WorldSavePrefetch();
    /**
     * Shared by every tile session and by CreateStructures; leaving closes it but leaves the
     * reference, so modelsFor checks isClosed to know it must build a new one.
     */
    private static ActiveMapResources resources;
    /**
     * The session and the scope it was built for; modelsFor compares the selected scope with
     * modelsScope to decide whether to replace the session.
     */
    private static NativeTileSession models;
    private static MapScope modelsScope;

    public EarthClient() {
        // Preferences are loaded before the handlers are registered, so the first tick already
        // sees the stored values; a read failure other than a missing file propagates out of this
        // constructor.
        EarthPreferences.load();
        MinecraftForge.EVENT_BUS.register(EarthClient.class);
    }

    /** Whether Earth draws this map screen. */
    public static boolean themed(GuiMap map) {
        return EarthPreferences.ENABLED.get() && map.getMapProcessor().isMapWorldUsable();
    }

    /** The model tiles of the map the processor shows, kept while it stays selected; null while none is. */
    public static NativeTileSession modelsFor(MapProcessor processor) {
        MapScope scope = MapScope.selected(processor);
        // A null scope returns null but keeps the current session and its scope, so selecting the
        // same map again reuses that session.
        if (scope == null) return null;
        if (!scope.equals(modelsScope)) {
            // The old session is closed before it is replaced; the resources outlive it and are
            // reused.
            if (models != null) models.close();
            Minecraft minecraft = Minecraft.m_91087_();
            if (resources == null || resources.isClosed()) resources = new ActiveMapResources(minecraft);
            DimensionType type = processor.getWorld().m_6042_();
            // The session gets a vertical range from the dimension type (one of its values, and
            // that value plus another) and caches its data under xaeroearth/projected in the game
            // directory.
            models = new NativeTileSession(resources, type.m_156732_(), type.m_156732_() + type.m_156733_(),
                    minecraft.f_91069_.toPath().resolve("xaeroearth").resolve("projected"));
            modelsScope = scope;
        }
        return models;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in a start and an end phase; only the end is handled, so each step
        // runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        PlayerNavigation.tick(ClientScreen.screen(minecraft) != null);
        PREFETCH.tick(minecraft);
        FtbClaimsOverlay.tick(minecraft);
        WaystonesOverlay.tick(minecraft);
        // resources is null until a map has asked for models, and CreateStructures receives it as
        // it is.
        CreateStructures.tick(minecraft, resources);
        MinimapFraming.flush();
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        // Escape cancels navigation before the screen check below, so it works even while a screen
        // is open.
        if (event.getKey() == GLFW.GLFW_KEY_ESCAPE && event.getAction() == GLFW.GLFW_PRESS) {
            PlayerNavigation.cancelWithEscape();
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The map screen receives every key and action, escape included, before the movement
        // handling returns early.
        if (ClientScreen.screen(minecraft) instanceof GuiMap) NativeMapInput.key(event.getKey(), event.getAction());
        // Keys typed into a screen are not movement.
        if (ClientScreen.screen(minecraft) != null) return;
        Options options = minecraft.f_91066_;
        // In the order of PlayerNavigation's FORWARD_KEY, LEFT_KEY, BACK_KEY and RIGHT_KEY.
        KeyMapping[] movement = {options.f_92085_, options.f_92086_, options.f_92087_, options.f_92088_};
        for (int direction = 0; direction < movement.length; direction++) {
            // The loop index is the direction passed on, so a key bound to several movement
            // mappings reports each of them.
            if (movement[direction].m_90832_(event.getKey(), event.getScanCode())) {
                PlayerNavigation.manualMovement(direction, event.getAction());
            }
        }
        // Sprint is requested only on a press; releases and repeats are ignored.
        if (event.getAction() == GLFW.GLFW_PRESS && options.f_92091_.m_90832_(event.getKey(), event.getScanCode())) {
            PlayerNavigation.requestSprint();
        }
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // The event's own yaw and pitch go to PlayerNavigation along with the camera's entity and
        // the partial tick, and whatever it returns replaces them.
        Entity entity = event.getCamera().m_90592_();
        float partialTick = (float) event.getPartialTick();
        event.setYaw(PlayerNavigation.cameraYaw(entity, partialTick, event.getYaw()));
        event.setPitch(PlayerNavigation.cameraPitch(entity, partialTick, event.getPitch()));
    }

    /** Leaving a world ends what belonged to it and writes a pending minimap zoom. */
    @SubscribeEvent
    public static void leave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Navigation is cancelled first, and flush(true) writes the pending zoom before the
        // renderers close.
        PlayerNavigation.cancel();
        PREFETCH.reset();
        FtbClaimsOverlay.reset();
        WaystonesOverlay.reset();
        MapAnnotations.stop();
        MapRuler.clear();
        CompanionMapSelection.clear();
        CreateStructures.reset();
        MinimapFraming.flush(true);
        NativeMapTerrain.close();
        NativeMinimapTerrain.close();
        NavigationRenderer.close();
        // The session is closed before the resources it was built on; models and modelsScope are
        // cleared so the next modelsFor builds anew, while the closed resources are replaced
        // through isClosed.
        if (models != null) models.close();
        if (resources != null) resources.close();
        models = null;
        modelsScope = null;
    }
}

package io.github.lanlara.kltytonui.loader;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.layout.Position;
import io.github.lanlara.kltytonui.render.Operation;
import io.github.lanlara.kltytonui.task.FrameScheduler;
import io.github.lanlara.kltytonui.task.MouseMoveEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Joins the open pages to the game's frames: ticks, pointer, mouse buttons and painting over the HUD and screens. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "kltytonui", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientFrameForge {
    private ClientFrameForge() {}

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Render ticks fire at both START and END; handling only START runs this once per frame.
        if (event.phase != TickEvent.Phase.START) return;
        FrameScheduler.tick();
        // Scheduled tasks run before pointer moves are sent out.
        MouseMoveEngine.poll(ClientFrameForge::pointer);
    }

    /** A press or release lands where the pointer is now, so a move since the last frame reaches the pages first. */
    @SubscribeEvent
    public static void mouseButton(InputEvent.MouseButton.Pre event) {
        MouseMoveEngine.poll(ClientFrameForge::pointer);
        // Any action other than GLFW_PRESS counts as a release.
        Operation.onMouseButton(pointer(), event.getButton(), event.getAction() == GLFW.GLFW_PRESS);
    }

    /** While a screen is open the pages are painted over it instead, once. */
    @SubscribeEvent
    public static void paintOverHud(RenderGuiEvent.Post event) {
        if (Minecraft.m_91087_().f_91080_ == null) Document.renderOpenPages(new PoseStack());
    }

    @SubscribeEvent
    public static void paintOverScreen(ScreenEvent.Render.Post event) {
        // Each paint starts from a fresh PoseStack, not the event's.
        Document.renderOpenPages(new PoseStack());
    }

    /**
     * Operation divides this pair by each page's zoom.
     */
    private static Position pointer() {
        MouseHandler mouse = Minecraft.m_91087_().f_91067_;
        return new Position(mouse.m_91589_(), mouse.m_91594_());
    }
}

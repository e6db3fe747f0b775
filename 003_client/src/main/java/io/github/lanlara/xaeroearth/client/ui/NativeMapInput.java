package io.github.lanlara.xaeroearth.client.ui;

import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.integration.companion.CompanionMapSelection;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

import xaero.map.gui.GuiMap;

/**
 * The map's orientation: its view, yaw and tilt, turned by keys on the map screen (Q and E turn, R
 * and F tilt, V switches the view) and taken once a frame by flushOrientation, so a frame sees one
 * orientation. The 3D minimap shares the view and tilt and turns with the player.
 */
public final class NativeMapInput {
    /**
     * One press turns by TURN, π/12 (15°), and tilts by TILT, π/24 (7.5°); MAX_TILT caps the tilt
     * at 1.3 radians.
     */
    private static final double TURN = Math.PI / 12, TILT = Math.PI / 24, MAX_TILT = 1.3;
    private static EarthPreferences.View view = EarthPreferences.View.TOP;
    private static double yaw, angle = 0.6;
    private static double turn, tilt;
    private static boolean switchView;

    public static synchronized void key(int key, int action) {
        // Releases do nothing, but GLFW repeats fall through, so a held Q, E, R or F keeps turning
        // or tilting.
        if (action == GLFW.GLFW_RELEASE) return;
        switch (key) {
            case GLFW.GLFW_KEY_Q -> turn -= TURN;
            case GLFW.GLFW_KEY_E -> turn += TURN;
            case GLFW.GLFW_KEY_R -> tilt += TILT;
            case GLFW.GLFW_KEY_F -> tilt -= TILT;
            // Only a press flips the request, so a held V does not keep toggling; two presses
            // before one flush cancel out.
            case GLFW.GLFW_KEY_V -> switchView ^= action == GLFW.GLFW_PRESS;
            default -> {
            }
        }
    }

    /** A left press on the map screen: true when a draft's point or the companions take it from the map. */
    public static boolean press(GuiMap map, double x, double y, int button) {
        // Only the left button counts; the companions see a press only when the annotations did
        // not take it.
        return button == 0 && (MapAnnotations.click(map, x, y) || CompanionMapSelection.press(map, x, y, Screen.m_96638_()));
    }

    /** A left release: true when it ends a freehand stroke or a companion selection or order. */
    public static boolean release(GuiMap map, double x, double y, int button) {
        return button == 0 && (MapAnnotations.release(map, x, y) || CompanionMapSelection.release(map, x, y));
    }

    /**
     * Applies what the keys gathered since the last frame, then clears it. The tilt stays in [0,
     * 1.3]: 1.25 plus one R (0.131) gives 1.3. The yaw is not wrapped.
     */
    public static synchronized void flushOrientation() {
        yaw += turn;
        angle = Math.max(0, Math.min(MAX_TILT, angle + tilt));
        if (switchView) view = view == EarthPreferences.View.TOP ? EarthPreferences.View.STREET : EarthPreferences.View.TOP;
        turn = tilt = 0;
        switchView = false;
    }

    public static synchronized EarthPreferences.View hudView() {
        return view;
    }

    /** The player's facing, as a map yaw that puts it at the top. */
    public static double hudYaw() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Degrees to radians, then turned half a circle; 0 while there is no player.
        return minecraft.f_91074_ == null ? 0 : Math.toRadians(minecraft.f_91074_.m_146908_()) + Math.PI;
    }

    public static synchronized double hudAngle() {
        return angle;
    }

    static synchronized double mapYaw() {
        return yaw;
    }

    private NativeMapInput() {
    }
}

/*
 * Draws the navigation trace and the map marks as triangle lists, into either the main world
 * target or a map target. For the world, draw runs the terrain scan first, then draws the trace
 * with width 1. drawMap and drawMarks swap in the map camera's projection around their draw. All
 * paths end in drawVertices, which fills a reused native buffer through a writer callback and
 * uploads it to a shared GPU buffer. It then writes a time uniform and the view transform and
 * issues one draw. The buffers live across calls until close frees them.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mapmark.MapMarkMesh;
import io.github.lanlara.xaeroearth.client.navigation.NavigationTrace;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

public final class NavigationRenderer {
    private static DynamicUniformStorage<Parameters> parameters;
    /**
     * The CPU buffer and the GPU buffer are both sized to capacity in bytes and are always
     * replaced together.
     */
    private static ByteBuffer vertices;
    private static GpuBuffer vertexBuffer;
    private static int capacity;
    private static ProjectionMatrixBuffer mapProjection;

    public static void draw(Matrix4fc view, Matrix4fc projection, Vec3 camera) {
        Minecraft minecraft = Minecraft.getInstance();
        // The scan samples the scene color and copies its output back over it, so the trace drawn
        // afterwards is not passed through the scan shader.
        TerrainScanRenderer.draw(minecraft, view, projection, camera);
        drawTrace(NavigationRenderPlatform.mainTarget(minecraft), view, camera, 1.0D);
    }

    /**
     * Draws the active navigation trace into the given map target using the
     * map camera's view and projection.
     */
    public static void drawMap(RenderTarget target, MapCamera camera) {
        // Skips the projection swap entirely when the level has no trace vertices.
        if (NavigationTrace.vertices(Minecraft.getInstance().level) == 0) {
            return;
        }
        // The width comes from the map camera and target width rather than the fixed 1.0 used in
        // the world.
        projectedMap(camera, () -> drawTrace(target, camera.viewMatrix(),
                new Vec3(camera.x(), camera.y(), camera.z()),
                NavigationTrace.mapWidth(camera, target.width)));
    }

    public static void drawMarks(RenderTarget target, MapCamera camera, MapMarkMesh marks) {
        if (marks.count() == 0) return;
        projectedMap(camera, () -> drawVertices(target, camera.viewMatrix(), marks.count(), buffer ->
                marks.write(buffer, camera)));
    }

    /**
     * Creates the projection buffer once and reuses it. Street mode is marked perspective and
     * every other mode orthographic. The finally block restores the previous projection and type
     * even if the draw throws.
     */
    private static void projectedMap(MapCamera camera, Runnable draw) {
        if (mapProjection == null) mapProjection = new ProjectionMatrixBuffer("Earth navigation map projection");
        GpuBufferSlice previousProjection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType previousType = RenderSystem.getProjectionType();
        boolean zeroToOne = NavigationRenderPlatform.zeroToOne();
        Matrix4f projection = NavigationRenderPlatform.reverseDepth()
                ? camera.nativeProjectionMatrix(zeroToOne)
                : camera.nativeForwardProjectionMatrix(zeroToOne);
        RenderSystem.setProjectionMatrix(mapProjection.getBuffer(projection),
                camera.mode().equals("street") ? ProjectionType.PERSPECTIVE : ProjectionType.ORTHOGRAPHIC);
        try {
            draw.run();
        } finally {
            RenderSystem.setProjectionMatrix(previousProjection, previousType);
        }
    }

    private static void drawTrace(
            RenderTarget target, Matrix4fc view, Vec3 camera, double width) {
        Minecraft minecraft = Minecraft.getInstance();
        int count = NavigationTrace.vertices(minecraft.level);
        // The writer gets the camera position so the vertices it writes can be placed relative to
        // the camera.
        drawVertices(target, view, count, buffer -> NavigationTrace.write(buffer, camera, width));
    }

    private static void drawVertices(RenderTarget target, Matrix4fc view, int count,
                                     Consumer<ByteBuffer> write) {
        // A zero count returns before any buffer is allocated or uploaded.
        if (count == 0) return;

        // 20 bytes per POSITION_TEX vertex
        int bytes = Math.multiplyExact(count, 20);
        GpuDevice device = RenderSystem.getDevice();
        // bytes comes from multiplyExact, which throws on overflow instead of wrapping. The
        // buffers only grow, never shrink.
        if (capacity < bytes) {
            if (vertexBuffer != null) vertexBuffer.close();
            if (vertices != null) MemoryUtil.memFree(vertices);
            // Rounds up to a power of two. For 30 vertices, bytes is 600, highestOneBit(599) is
            // 512, and the capacity becomes 1024. An exact power such as 512 maps to itself,
            // because highestOneBit(511) is 256.
            capacity = Integer.highestOneBit(bytes - 1) << 1;
            vertexBuffer = device.createBuffer(() -> "Earth navigation trace",
                    40, capacity);
            // Native memory in native byte order; it is freed by hand here on growth and in close.
            vertices = MemoryUtil.memAlloc(capacity).order(ByteOrder.nativeOrder());
        }

        // clear lets the writer fill from position zero. Position and limit are then reset to
        // exactly bytes, so the upload never depends on where the writer stopped.
        vertices.clear();
        write.accept(vertices);
        vertices.position(0).limit(bytes);

        CommandEncoder encoder = device.createCommandEncoder();
        encoder.writeToBuffer(vertexBuffer.slice(0, bytes), vertices);
        // Created once on first use and reused across calls; endFrame is then called on every
        // draw.
        if (parameters == null) {
            parameters = new DynamicUniformStorage<>("Earth navigation uniforms",
                    Parameters.SIZE, 2);
        }
        parameters.endFrame();
        // nanoTime modulo twenty seconds, converted to seconds, wraps every 20 s and keeps the
        // float small. For example, 43.5 s becomes 3.5.
        GpuBufferSlice uniforms = parameters.writeUniform(new Parameters(((System.nanoTime()
                % 20_000_000_000L) / 1_000_000_000F)));
        // Copies the view as the model-view; the other arguments are white, a zero vector and an
        // identity matrix.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(view),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f());

        // try-with-resources closes the pass before the next render work.
        try (RenderPass pass = NavigationRenderPlatform.open(target, encoder)) {
            pass.setPipeline(NavigationRenderPlatform.PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.setUniform("NavigationParameters", uniforms);
            NavigationRenderPlatform.draw(pass, vertexBuffer, count);
        }
    }

    public static void close() {
        // Frees the scan renderer's resources too. Resetting capacity to zero forces the next draw
        // to reallocate.
        TerrainScanRenderer.close();
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        if (vertices != null) {
            MemoryUtil.memFree(vertices);
            vertices = null;
        }
        if (parameters != null) {
            parameters.close();
            parameters = null;
        }
        if (mapProjection != null) {
            mapProjection.close();
            mapProjection = null;
        }
        capacity = 0;
    }

    private record Parameters(float seconds)
            implements DynamicUniformStorage.DynamicUniform {
        /**
         * Sixteen bytes: the seconds float followed by three zero floats that pad it to one vec4.
         */
        private static final int SIZE = 16;

        @Override
        public void write(ByteBuffer buffer) {
            buffer.putFloat(seconds).putFloat(0.0F).putFloat(0.0F).putFloat(0.0F);
        }
    }

    private NavigationRenderer() {
    }
}

/*
 * Reaches the Iris shader pipeline through reflection so map terrain can be drawn with the active
 * shader pack, trying the newer package root and then the legacy one and adapting to their
 * differences. get resolves every method handle, constant and singleton once and caches the
 * outcome, with null standing for failure. Callers take a Selection of pack and dimension, build a
 * pipeline from it with create, then drive it through begin, prepare, phase, shader and finish.
 * Camera changes are bracketed by cameraState, setCamera and restore, which all act on one shared
 * captured rendering state.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class IrisPackAccess {
    /**
     * Bound to the IrisApi instance, so it is invoked with no arguments.
     */
    private final MethodHandle active;
    private final MethodHandle pack;
    private final MethodHandle dimension;
    private final MethodHandle programs;
    private final MethodHandle create;
    private final MethodHandle shaderMap;
    private final MethodHandle shader;
    private final MethodHandle begin;
    private final MethodHandle phase;
    private final MethodHandle currentPhase;
    private final MethodHandle shadow;
    private final MethodHandle hand;
    private final MethodHandle translucent;
    private final MethodHandle finish;
    private final MethodHandle destroy;
    private final MethodHandle currentView;
    private final MethodHandle currentProjection;
    private final MethodHandle setView;
    private final MethodHandle setProjection;
    private final MethodHandle getAlpha;
    private final MethodHandle setAlpha;
    private final MethodHandle convertView;
    private final MethodHandle convertProjection;
    private final MethodHandle blockIds;
    private final MethodHandle shadowDistance;
    private final MethodHandle shadowOrtho;
    private final MethodHandle shadowPerspective;
    /**
     * Singleton captured rendering state that the matrix and alpha handles read and write.
     */
    private final Object state;
    /**
     * Phase and shader key constants are read once from static fields and passed back into the
     * pipeline handles.
     */
    private final Object solidPhase;
    private final Object cutoutPhase;
    private final Object translucentPhase;
    private final Object solidShader;
    private final Object cutoutShader;
    private final Object waterShader;
    private final Object shadowShader;
    /**
     * Both are null when no buffer objects are exposed. Otherwise bufferObjects is set, and
     * bufferDirectives is set only when the objects hang off the pack directives rather than the
     * pack.
     */
    private final MethodHandle bufferDirectives;
    private final MethodHandle bufferObjects;

    /**
     * found and linked cache the lookup; linked is set before trying, so a failed lookup is never
     * retried and get keeps returning null.
     */
    private static IrisPackAccess found;
    private static boolean linked;

    record Selection(Object pack, Object dimension) {
    }

    /**
     * Tries the newer root first. A missing class moves on silently; a root whose classes exist
     * but whose members don't match is logged at debug level before the next root is tried.
     */
    static IrisPackAccess get() {
        if (linked) return found;
        linked = true;
        for (String root : new String[]{"net.irisshaders.iris.", "net.coderbot.iris."}) {
            try {
                return found = new IrisPackAccess(root);
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException | LinkageError mismatch) {
                LogUtils.getLogger().debug("Iris implementation has no compatible map shader entry", mismatch);
            }
        }
        return null;
    }

    private IrisPackAccess(String root) throws ReflectiveOperationException {
        Class<?> iris = type(root + "Iris");
        // The net.coderbot root uses different class paths for the pipeline, shader keys and block
        // settings, and gets no shadow distance or shadow matrix handles.
        boolean legacy = root.startsWith("net.coderbot");
        Class<?> pipeline = type(root + (legacy
                ? "pipeline.newshader.NewWorldRenderingPipeline"
                : "pipeline.IrisRenderingPipeline"));
        Class<?> api = type(root + "api.v0.IrisApi");
        Class<?> packType = type(root + "shaderpack.ShaderPack");
        Class<?> captured = type(root + "uniforms.CapturedRenderingState");
        // A public lookup, so only public members can be reached.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        if (legacy) {
            // With no handle, shadowDistance reports 0.
            shadowDistance = null;
            shadowOrtho = null;
            shadowPerspective = null;
        } else {
            shadowDistance = lookup.unreflect(type(root + "compat.dh.DHCompat").getMethod("getRenderDistance"));
            Class<?> matrices = type(root + "shadows.ShadowMatrices");
            shadowOrtho = lookup.unreflect(matrices.getMethod("createOrthoMatrix",
                    float.class, float.class, float.class));
            shadowPerspective = lookup.unreflect(matrices.getMethod("createPerspectiveMatrix", float.class));
        }

        active = lookup.unreflect(api.getMethod("isShaderPackInUse")).bindTo(
                api.getMethod("getInstance").invoke(null));
        pack = lookup.unreflect(iris.getMethod("getCurrentPack"));
        Method dim = iris.getMethod("getCurrentDimension");
        dimension = lookup.unreflect(dim);
        // The program set getter is looked up with getCurrentDimension's return type as its
        // parameter, so the dimension handle's result can be passed straight in.
        Method programSet = packType.getMethod("getProgramSet", dim.getReturnType());
        programs = lookup.unreflect(programSet);
        // Buffer objects are declared either on the pack itself or on its directives
        Method packBuffers = optionalGetter(packType, "getBufferObjects");
        Method directives = programSet.getReturnType().getMethod("getPackDirectives");
        Method directiveBuffers = packBuffers == null
                ? optionalGetter(directives.getReturnType(), "getBufferObjects") : null;
        bufferDirectives = directiveBuffers == null ? null : lookup.unreflect(directives);
        bufferObjects = packBuffers != null
                ? lookup.unreflect(packBuffers)
                : directiveBuffers == null ? null : lookup.unreflect(directiveBuffers);
        // The pipeline constructor that takes the program set, used by create.
        create = lookup.unreflectConstructor(pipeline.getConstructor(programSet.getReturnType()));
        Method shaderGetter = pipeline.getMethod("getShaderMap");
        shaderMap = lookup.unreflect(shaderGetter);
        Class<?> shaderKey = type(root + (legacy
                ? "pipeline.newshader.ShaderKey" : "pipeline.programs.ShaderKey"));
        shader = lookup.unreflect(shaderGetter.getReturnType().getMethod("getShader", shaderKey));
        solidShader = shaderKey.getField("TERRAIN_SOLID").get(null);
        cutoutShader = shaderKey.getField("TERRAIN_CUTOUT").get(null);
        waterShader = shaderKey.getField("TERRAIN_TRANSLUCENT").get(null);
        shadowShader = shaderKey.getField("SHADOW_TERRAIN_CUTOUT").get(null);

        Class<?> phaseType = type(root + "pipeline.WorldRenderingPhase");
        solidPhase = phaseType.getField("TERRAIN_SOLID").get(null);
        cutoutPhase = phaseType.getField("TERRAIN_CUTOUT").get(null);
        translucentPhase = phaseType.getField("TERRAIN_TRANSLUCENT").get(null);
        phase = lookup.unreflect(pipeline.getMethod("setPhase", phaseType));
        currentPhase = lookup.unreflect(pipeline.getMethod("getPhase"));
        begin = lookup.unreflect(pipeline.getMethod("beginLevelRendering"));
        shadow = lookup.unreflect(pipeline.getMethod("renderShadows",
                type(root + "mixin.LevelRendererAccessor"), Camera.class));
        hand = lookup.unreflect(pipeline.getMethod("beginHand"));
        translucent = lookup.unreflect(pipeline.getMethod("beginTranslucents"));
        finish = lookup.unreflect(pipeline.getMethod("finalizeLevelRendering"));
        destroy = lookup.unreflect(pipeline.getMethod("destroy"));

        state = captured.getField("INSTANCE").get(null);
        currentView = lookup.unreflect(captured.getMethod("getGbufferModelView"));
        currentProjection = lookup.unreflect(captured.getMethod("getGbufferProjection"));
        // Found by name and single parameter because the parameter type varies; the converters
        // below adapt a JOML matrix to it.
        Method view = matrixSetter(captured, "setGbufferModelView");
        Method projection = matrixSetter(captured, "setGbufferProjection");
        setView = lookup.unreflect(view);
        setProjection = lookup.unreflect(projection);
        convertView = matrixConverter(view.getParameterTypes()[0], lookup);
        convertProjection = matrixConverter(projection.getParameterTypes()[0], lookup);
        getAlpha = lookup.unreflect(captured.getMethod("getCurrentAlphaTest"));
        setAlpha = lookup.unreflect(captured.getMethod("setCurrentAlphaTest", float.class));

        Class<?> settings = type(root + (legacy
                ? "block_rendering.BlockRenderingSettings" : "shaderpack.materialmap.WorldRenderingSettings"));
        blockIds = lookup.unreflect(settings.getMethod("getBlockStateIds"))
                .bindTo(settings.getField("INSTANCE").get(null));
    }

    private static Class<?> type(String type) throws ClassNotFoundException {
        // Passing false for initialization keeps probing from running the class's static
        // initializer.
        return Class.forName(type, false, IrisPackAccess.class.getClassLoader());
    }

    /**
     * Returns null instead of throwing when the method is absent.
     */
    private static Method optionalGetter(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException absent) {
            return null;
        }
    }

    private static Method matrixSetter(Class<?> type, String name) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Returns null when the setter accepts a JOML matrix directly, otherwise a float[] constructor
    private static MethodHandle matrixConverter(Class<?> type, MethodHandles.Lookup lookup)
            throws NoSuchMethodException, IllegalAccessException {
        if (type.isAssignableFrom(Matrix4f.class)) return null;
        return lookup.unreflectConstructor(type.getConstructor(float[].class));
    }

    /**
     * Returns null when no shader pack is in use or the pack Optional is empty; otherwise pairs
     * the pack with the current dimension.
     */
    Selection selection() throws Throwable {
        if (!(boolean) active.invoke()) return null;
        Object selected = ((Optional<?>) pack.invoke()).orElse(null);
        return selected == null ? null : new Selection(selected, dimension.invoke());
    }

    /**
     * Builds a new pipeline from the program set for the selection's pack and dimension; destroy
     * releases it.
     */
    Object create(Selection selection) throws Throwable {
        return create.invoke(programs.invoke(selection.pack(), selection.dimension()));
    }

    /**
     * Returns the declared buffer object indices, or null when none are exposed or the map is
     * empty. When they sit on the directives, the program set is built again from the selection to
     * reach them.
     */
    MapPackStorageBindings storage(Selection selected) throws Throwable {
        if (bufferObjects == null) return null;
        Object owner = bufferDirectives == null
                ? selected.pack()
                : bufferDirectives.invoke(programs.invoke(selected.pack(), selected.dimension()));
        Int2ObjectMap<?> declared = (Int2ObjectMap<?>) bufferObjects.invoke(owner);
        return declared.isEmpty() ? null : new MapPackStorageBindings(declared.keySet().toIntArray());
    }

    void destroy(Object pipeline) throws Throwable {
        destroy.invoke(pipeline);
    }

    void begin(Object pipeline) throws Throwable {
        begin.invoke(pipeline);
    }

    void prepare(Object pipeline, Camera camera) throws Throwable {
        // renderShadows gets a null level renderer accessor along with the camera.
        shadow.invoke(pipeline, null, camera);
    }

    void translucent(Object pipeline) throws Throwable {
        // beginHand runs before beginTranslucents.
        hand.invoke(pipeline);
        translucent.invoke(pipeline);
    }

    void phase(Object pipeline, boolean transparent, boolean solid) throws Throwable {
        // transparent takes precedence; solid chooses between the solid and cutout phases only for
        // non-transparent geometry.
        phase.invoke(pipeline, transparent
                ? translucentPhase
                : solid ? solidPhase : cutoutPhase);
    }

    Object currentPhase(Object pipeline) throws Throwable {
        return currentPhase.invoke(pipeline);
    }

    void restorePhase(Object pipeline, Object previous) throws Throwable {
        phase.invoke(pipeline, previous);
    }

    void finish(Object pipeline) throws Throwable {
        finish.invoke(pipeline);
    }

    int shadowDistance() throws Throwable {
        return shadowDistance == null ? 0 : (int) shadowDistance.invoke();
    }

    /**
     * A null fov selects the orthographic matrix from radius, near and far; otherwise the
     * perspective matrix uses fov alone.
     */
    Matrix4f shadowMatrix(float radius, float near, float far, Float fov) throws Throwable {
        return (Matrix4f) (fov == null
                ? shadowOrtho.invoke(radius, near, far)
                : shadowPerspective.invoke((float) fov));
    }

    /**
     * Writes two ints per block state at offset 2 * Block.m_49956_(state): the pack's block id, or
     * -1 when there is no id map or no entry, then state.m_60791_(). Absolute puts leave the
     * buffer position unchanged, and the pairs match the two-int layout that
     * GlPackVertexAttributes.materials counts as remaining / 2.
     */
    void materialIds(IntBuffer destination) throws Throwable {
        Object2IntMap<?> ids = (Object2IntMap<?>) blockIds.invoke();
        for (BlockState state : Block.f_49791_) {
            int offset = Block.m_49956_(state) * 2;
            destination.put(offset, ids == null ? -1 : ids.getOrDefault(state, -1));
            destination.put(offset + 1, state.m_60791_());
        }
    }

    ShaderInstance shader(Object pipeline, boolean transparent,
                          boolean shadowPass, boolean solid) throws Throwable {
        // A shadow pass always uses the shadow cutout shader whatever the other flags; otherwise
        // transparent wins over solid.
        return (ShaderInstance) shader.invoke(shaderMap.invoke(pipeline), shadowPass
                ? shadowShader
                : transparent ? waterShader : solid ? solidShader : cutoutShader);
    }

    /**
     * Captures the current view, projection and alpha test so that restore can put them back.
     */
    CameraState cameraState() throws Throwable {
        return new CameraState(currentView.invoke(state), currentProjection.invoke(state),
                (float) getAlpha.invoke(state));
    }

    /**
     * When a converter exists, each matrix is copied into 16 floats in JOML's column-major order
     * and handed to the setter type's float[] constructor.
     */
    void setCamera(Matrix4f view, Matrix4f projection) throws Throwable {
        setView.invoke(state, convertView == null ? view
                : convertView.invoke(view.get(new float[16])));
        setProjection.invoke(state, convertProjection == null ? projection
                : convertProjection.invoke(projection.get(new float[16])));
    }

    /**
     * Returns the JOML matrix itself when no view converter exists, otherwise the converted one;
     * unchecked failures pass through and checked ones are wrapped in IllegalStateException.
     */
    Object historyMatrix(Matrix4f matrix) {
        if (convertView == null) return matrix;
        try {
            return convertView.invoke(matrix.get(new float[16]));
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot supply map temporal matrices to Oculus", failure);
        }
    }

    void restore(CameraState old) throws Throwable {
        // The matrices are put back only when both were captured; the alpha test is always put
        // back.
        if (old.view() != null && old.projection() != null) {
            setView.invoke(state, old.view());
            // When no converter exists, a JOML projection is passed as a fresh copy rather than
            // the captured instance.
            setProjection.invoke(state, convertProjection == null && old.projection() instanceof Matrix4fc matrix
                    ? new Matrix4f(matrix) : old.projection());
        }
        setAlpha.invoke(state, old.alphaTest());
    }

    /**
     * Holds the captured state's values as its getters return them, so view and projection may be
     * null or of whatever type the setters take.
     */
    record CameraState(Object view, Object projection, float alphaTest) {
    }
}

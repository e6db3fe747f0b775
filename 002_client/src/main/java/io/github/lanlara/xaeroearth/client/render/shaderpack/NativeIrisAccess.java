/*
 * Binds, through public method handles found by class name, to Iris internals so the map renderer
 * can drive an Iris world pipeline without compiling against it. Linking runs once, on the first
 * get(). It also registers the map render pipelines with Iris programs and checks the terrain
 * vertex layout, and it yields null when Iris is missing or incompatible. The instance methods
 * forward to those handles: selection() and create() build a pipeline from the active pack and
 * dimension; start, prepare, phase, water, finish and destroy step that pipeline; camera() and
 * restore() snapshot and reapply the captured camera matrices and alpha test.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.Uniform;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.mixin.shaderpack.NativePackTerrainFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.IntBuffer;
import java.util.BitSet;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;

final class NativeIrisAccess {
    private static final String ROOT = "net.irisshaders.iris.";
    /**
     * Name of the uniform block a map shader must declare for registerMask to give it a binding.
     */
    final static String MASK_UNIFORM = "EarthMaskParams";

    /**
     * Handles for pipeline methods take the pipeline as their first argument. The others are bound
     * in the constructor to the API instance, the captured rendering state or the world settings,
     * so they take no receiver.
     */
    private final MethodHandle active, pack, dimension, programs, create, begin, prepare, mainBound, hand, translucent, finish, destroy, phase, currentPhase, view, projection,
            setView, setProjection, alpha, setAlpha, shadowOrtho, shadowPerspective, shadowDistance, shaderMap, shader, blockIds;
    /**
     * Phase constants and shader keys are resolved once, so per-frame calls need no further
     * reflection.
     */
    private final Object captured, solid, cutout, water, solidShader, cutoutShader, waterShader, shadowShader, shadowWaterShader;
    private final MethodHandle bufferObjects;

    record Selection(Object pack, Object dimension) {
    }

    record CameraState(Matrix4fc view, Matrix4fc projection, float alpha) {
    }

    /**
     * Holder idiom: the JVM initializes ACCESS under its class initialization lock on first use of
     * Link. Linking therefore runs once, and a failed link stays null for the rest of the session.
     */
    private static final class Link {
        static final NativeIrisAccess ACCESS = link();
    }

    /**
     * Returns null when Iris is absent or could not be linked, so every caller has to check.
     */
    static NativeIrisAccess get() {
        return Link.ACCESS;
    }

    private static NativeIrisAccess link() {
        // ClassNotFoundException is a ReflectiveOperationException, so it has to be caught first.
        // A missing Iris stays silent, while any other reflective or linkage failure, including
        // the layout check below, is logged and also yields null.
        try {
            return new NativeIrisAccess();
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn("Earth cannot link to this Iris native pipeline", failure);
            return null;
        }
    }

    private NativeIrisAccess() throws ReflectiveOperationException {
        // publicLookup only reaches public members, so every handle here targets a public Iris
        // member.
        var lookup = MethodHandles.publicLookup();
        var api = type("api.v0.IrisApi");
        var iris = type("Iris");
        var packType = type("shaderpack.ShaderPack");
        var pipeline = type("pipeline.IrisRenderingPipeline");
        var phaseType = type("pipeline.WorldRenderingPhase");
        var state = type("uniforms.CapturedRenderingState");
        var keys = type("api.v0.IrisProgram");
        var shadowKeys = type("api.v0.IrisShadowProgram");
        var shadowMatrices = type("shadows.ShadowMatrices");
        var shaderKey = type("pipeline.programs.ShaderKey");
        var shaderMapGetter = pipeline.getMethod("getShaderMap");
        shaderMap = lookup.unreflect(shaderMapGetter);
        // The getShader method is looked up on the declared return type of getShaderMap, so it
        // follows whatever map class that getter declares.
        shader = lookup.unreflect(shaderMapGetter.getReturnType().getMethod("getShader", shaderKey));
        shadowDistance = lookup.unreflect(type("compat.dh.DHCompat").getMethod("getRenderDistance"));
        shadowOrtho = lookup.unreflect(shadowMatrices.getMethod("createOrthoMatrix", float.class, float.class, float.class));
        shadowPerspective = lookup.unreflect(shadowMatrices.getMethod("createPerspectiveMatrix", float.class));
        // The static API singleton is fetched once and bound into active and into the assign calls
        // below.
        var instance = api.getMethod("getInstance").invoke(null);
        active = lookup.unreflect(api.getMethod("isShaderPackInUse")).bindTo(instance);
        pack = lookup.unreflect(iris.getMethod("getCurrentPack"));
        bufferObjects = lookup.unreflect(packType.getMethod("getBufferObjects"));
        var dimensionGetter = iris.getMethod("getCurrentDimension");
        dimension = lookup.unreflect(dimensionGetter);
        // The program-set parameter type and the pipeline constructor's parameter type come from
        // the getters' return types rather than being named.
        var programGetter = packType.getMethod("getProgramSet", dimensionGetter.getReturnType());
        programs = lookup.unreflect(programGetter);
        create = lookup.unreflectConstructor(pipeline.getConstructor(programGetter.getReturnType()));
        begin = lookup.unreflect(pipeline.getMethod("beginLevelRendering"));
        prepare = lookup.unreflect(pipeline.getMethod(
                "renderShadows", type("mixin.LevelRendererAccessor"), Camera.class, CameraRenderState.class));
        mainBound = lookup.unreflect(pipeline.getMethod("setIsMainBound", boolean.class));
        hand = lookup.unreflect(pipeline.getMethod("beginHand"));
        translucent = lookup.unreflect(pipeline.getMethod("beginTranslucents"));
        finish = lookup.unreflect(pipeline.getMethod("finalizeLevelRendering"));
        destroy = lookup.unreflect(pipeline.getMethod("destroy"));
        phase = lookup.unreflect(pipeline.getMethod("setPhase", phaseType));
        currentPhase = lookup.unreflect(pipeline.getMethod("getPhase"));
        solid = phaseType.getField("TERRAIN_SOLID").get(null);
        cutout = phaseType.getField("TERRAIN_CUTOUT").get(null);
        water = phaseType.getField("TERRAIN_TRANSLUCENT").get(null);
        captured = state.getField("INSTANCE").get(null);
        // These handles are bound to the single captured-state instance, so camera() and restore()
        // pass only the values.
        view = lookup.unreflect(state.getMethod("getGbufferModelView")).bindTo(captured);
        projection = lookup.unreflect(state.getMethod("getGbufferProjection")).bindTo(captured);
        setView = lookup.unreflect(state.getMethod("setGbufferModelView", Matrix4fc.class)).bindTo(captured);
        setProjection = lookup.unreflect(state.getMethod("setGbufferProjection", Matrix4f.class)).bindTo(captured);
        alpha = lookup.unreflect(state.getMethod("getCurrentAlphaTest")).bindTo(captured);
        setAlpha = lookup.unreflect(state.getMethod("setCurrentAlphaTest", float.class)).bindTo(captured);
        var formats = type("vertices.IrisVertexFormats");
        var terrainFormat = (VertexFormat) formats.getField("TERRAIN").get(null);
        var kuiStride = NativePackTerrainFormat.earth$format().getVertexSize();
        // Map meshes are only usable when the KUI format has 32 bytes per vertex and the Iris
        // terrain format passes compatibleTerrain. Otherwise the thrown NoSuchFieldException
        // reaches link() and disables the whole integration.
        if (kuiStride != 32 || !NativeMapPackDevice.compatibleTerrain(terrainFormat))
            throw new NoSuchFieldException("Unsupported map terrain layouts: KUI stride " + kuiStride + ", Iris " + terrainFormat);
        var settings = type("shaderpack.materialmap.WorldRenderingSettings");
        blockIds = lookup.unreflect(settings.getMethod("getBlockStateIds"))
                .bindTo(settings.getField("INSTANCE").get(null));
        // Runs only after the layout check has passed.
        NativeMapPackDevice.initializeTerrain(terrainFormat);
        var assign = api.getMethod("assignPipeline", RenderPipeline.class, keys);
        var terrainProgram = keys.getField("TERRAIN_CUTOUT").get(null);
        var solidProgram = keys.getField("TERRAIN_SOLID").get(null);
        var waterProgram = keys.getField("TRANSLUCENT").get(null);
        // The three map pipelines map to the Iris cutout, solid and translucent programs, while
        // all four shadow assignments share the shadow cutout program.
        assign.invoke(instance, NativeMapPackDevice.OPAQUE, terrainProgram);
        assign.invoke(instance, NativeMapPackDevice.SOLID, solidProgram);
        assign.invoke(instance, NativeMapPackDevice.TRANSLUCENT, waterProgram);
        var assignShadow = api.getMethod("assignPipelineShadow", RenderPipeline.class, shadowKeys);
        var shadow = shadowKeys.getField("SHADOW_TERRAIN_CUTOUT").get(null);
        assignShadow.invoke(instance, NativeMapPackDevice.OPAQUE, shadow);
        assignShadow.invoke(instance, NativeMapPackDevice.TRANSLUCENT, shadow);
        assignShadow.invoke(instance, NativeMapPackDevice.SHADOW_OPAQUE, shadow);
        assignShadow.invoke(instance, NativeMapPackDevice.SHADOW_TRANSLUCENT, shadow);
        var programId = type("shaderpack.loading.ProgramId");
        var match = shaderKey.getMethod("findBestMatch", RenderPipeline.class, programId);
        var fromApi = programId.getMethod("fromAPI", keys);
        var shadowFromApi = programId.getMethod("fromAPI", shadowKeys);
        // Shader keys are resolved here from the same pipeline and program pairs, so registerMasks
        // can fetch each compiled program from the shader map.
        solidShader = match.invoke(null, NativeMapPackDevice.SOLID, fromApi.invoke(null, solidProgram));
        cutoutShader = match.invoke(null, NativeMapPackDevice.OPAQUE, fromApi.invoke(null, terrainProgram));
        waterShader = match.invoke(null, NativeMapPackDevice.TRANSLUCENT, fromApi.invoke(null, waterProgram));
        shadowShader = match.invoke(null, NativeMapPackDevice.SHADOW_OPAQUE, shadowFromApi.invoke(null, shadow));
        shadowWaterShader = match.invoke(null, NativeMapPackDevice.SHADOW_TRANSLUCENT, shadowFromApi.invoke(null, shadow));
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        // initialize=false loads the class without running its static initializers, and it
        // resolves through this class's loader.
        return Class.forName(ROOT + name, false, NativeIrisAccess.class.getClassLoader());
    }

    /**
     * Null means no shader pack is in use or Iris reports no current pack; otherwise the pack is
     * paired with the current dimension.
     */
    Selection selection() throws Throwable {
        if (!(boolean) active.invoke()) return null;
        var current = ((Optional<?>) pack.invoke()).orElse(null);
        return current == null ? null : new Selection(current, dimension.invoke());
    }

    CameraState camera() throws Throwable {
        return new CameraState((Matrix4fc) view.invoke(), (Matrix4fc) projection.invoke(), (float) alpha.invoke());
    }

    void camera(Matrix4fc orientation, Matrix4f perspective) throws Throwable {
        setView.invoke(orientation);
        setProjection.invoke(perspective);
    }

    void restore(CameraState previous) throws Throwable {
        // Matrices are written back only when both were captured, and the projection is copied
        // into a fresh Matrix4f because its setter takes the mutable type. The alpha test is
        // restored in every case.
        if (previous.view != null && previous.projection != null)
            camera(previous.view, new Matrix4f(previous.projection));
        setAlpha.invoke(previous.alpha);
    }

    Object create(Selection selected) throws Throwable {
        return create.invoke(programs.invoke(selected.pack, selected.dimension));
    }

    /**
     * Returns the binding keys of the buffer objects the pack declares, or null when it declares
     * none.
     */
    MapPackStorageBindings storage(Selection selected) throws Throwable {
        var declared = (Int2ObjectMap<?>) bufferObjects.invoke(selected.pack());
        return  declared.isEmpty() ? null : new MapPackStorageBindings(declared.keySet().toIntArray());
    }

    void start(Object pipeline) throws Throwable {
        begin.invoke(pipeline);
        mainBound.invoke(pipeline, true);
    }

    void prepare(Object pipeline, Camera camera) throws Throwable {
        // Shadows are rendered with only the camera; the level renderer accessor and the camera
        // render state are passed as null.
        prepare.invoke(pipeline, null, camera, null);
    }

    void phase(Object pipeline, boolean transparent, boolean solidTerrain) throws Throwable {
        // transparent wins over solidTerrain: (true, any) selects TERRAIN_TRANSLUCENT, (false,
        // true) selects TERRAIN_SOLID, and (false, false) selects TERRAIN_CUTOUT.
        phase.invoke(pipeline, transparent ? water : solidTerrain ? solid : cutout);
    }

    Object currentPhase(Object pipeline) throws Throwable {
        return currentPhase.invoke(pipeline);
    }

    void restorePhase(Object pipeline, Object previous) throws Throwable {
        phase.invoke(pipeline, previous);
    }

    void water(Object pipeline) throws Throwable {
        // Steps the pipeline through its hand hook first and then its translucent hook.
        hand.invoke(pipeline);
        translucent.invoke(pipeline);
    }

    void finish(Object pipeline) throws Throwable {
        finish.invoke(pipeline);
    }

    int shadowDistance() throws Throwable {
        return (int) shadowDistance.invoke();
    }

    void destroy(Object pipeline) throws Throwable {
        destroy.invoke(pipeline);
    }

    /**
     * Writes one int per block state at the absolute index Block.getId, so the buffer needs room
     * for the largest id and its position does not move. The low 16 bits hold the pack material
     * id, or 0xFFFF from -1 when the state is unmapped or no id map exists. Bits 16-23 hold light
     * emission, so material 5 with emission 15 gives 0x000F0005.
     */
    void materialIds(IntBuffer destination) throws Throwable {
        var ids = (Object2IntMap<BlockState>) blockIds.invoke();
        for (BlockState block : Block.BLOCK_STATE_REGISTRY) {
            var material = ids == null ? -1 : ids.getOrDefault(block, -1);
            destination.put(Block.getId(block), material & 0xFFFF | (block.getLightEmission() & 0xFF) << 16);
        }
    }

    boolean registerMasks(Object pipeline) throws Throwable {
        var map = shaderMap.invoke(pipeline);
        var complete = true;
        // Compound &= keeps evaluating its right side, so every program still gets its mask after
        // an earlier one is missing or lacks the block. The result is true only if all five
        // succeed.
        for (var key : new Object[]{solidShader, cutoutShader, waterShader, shadowShader, shadowWaterShader}) {
            var program = (GlProgram) shader.invoke(map, key);
            complete &= program != null && registerMask(program);
        }
        return complete;
    }

    /**
     * Returns false when the program lacks the mask block, and true at once when a Ubo entry was
     * already recorded for it.
     */
    private static boolean registerMask(GlProgram program) {
        int id = program.getProgramId();
        int block = GL31.glGetUniformBlockIndex(id, MASK_UNIFORM);
        if (block == -1) return false;
        var uniforms = program.getUniforms();
        if (uniforms.get(MASK_UNIFORM) instanceof Uniform.Ubo) return true;
        // Picks the lowest binding point that no other block of this program uses: with other
        // blocks on 0, 1 and 3, the mask gets 2.
        var used = new BitSet();
        int blocks = GL20.glGetProgrami(id, GL31.GL_ACTIVE_UNIFORM_BLOCKS);
        for (int index = 0; index < blocks; index++) if (index != block) used.set(GL31.glGetActiveUniformBlocki(id, index, GL31.GL_UNIFORM_BLOCK_BINDING));
        int binding = used.nextClearBit(0);
        // Running past the context's binding limit throws instead of returning false.
        if (binding >= GL11.glGetInteger(GL31.GL_MAX_UNIFORM_BUFFER_BINDINGS))
            throw new IllegalStateException("Iris map program has no free uniform buffer binding for " + MASK_UNIFORM);
        GL31.glUniformBlockBinding(id, block, binding);
        // Recording the Ubo under the block name makes later calls for this program return early.
        uniforms.put(MASK_UNIFORM, new Uniform.Ubo(binding));
        return true;
    }

    /**
     * A null fov selects the orthographic matrix built from radius, near and far; any other value
     * selects the perspective matrix and ignores those three.
     */
    Matrix4f shadowMatrix(float radius, float near, float far, Float fov) {
        try {
            return fov == null
                    ? (Matrix4f) shadowOrtho.invoke(radius, near, far)
                    : (Matrix4f) shadowPerspective.invoke(fov.floatValue());
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Iris shadow projection is unavailable", failure);
        }
    }
}

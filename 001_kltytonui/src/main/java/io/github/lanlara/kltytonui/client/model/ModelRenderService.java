/*
 * Turns a ModelSpec into a preview Session that captures a model's vertices into a ModelMesh and
 * draws that mesh into a GUI render request. create sends a player spec down a skin path keyed by
 * UUID and a bakedmodel or gecko spec down an entity-registry path; bad specs return null and are
 * logged once per type, source and message. Each Session caches its mesh and drops it in tick when
 * the global generation, its skin's revision or the client level changes, or for gecko specs when
 * the gameTime value moves. render ticks, captures lazily through ModelVertexCapture and draws
 * with batched buffers. invalidate forces every session to recapture.
 */
package io.github.lanlara.kltytonui.client.model;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.model.ModelMesh;
import io.github.lanlara.kltytonui.model.ModelSpec;
import io.github.lanlara.kltytonui.render.Base;
import io.github.lanlara.kltytonui.render.PoseMatrices;
import io.github.lanlara.kltytonui.spi.KuiModelRenderRequest;
import io.github.lanlara.kltytonui.spi.KuiModelRenderService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;

public final class ModelRenderService implements KuiModelRenderService {
    public static final ModelRenderService INSTANCE = new ModelRenderService();
    /**
     * Sessions for the same UUID share one Skin, so one profile request serves them all; at most
     * 256 are kept, each dropped after 15 minutes without access.
     */
    private static final Cache<UUID, Skin> SKINS = CacheBuilder.newBuilder().maximumSize(256)
            .expireAfterAccess(15, TimeUnit.MINUTES).build();
    /**
     * Deduplicates log lines by key; with 256 entries at most, evicted keys can log again.
     */
    private static final Cache<String, Boolean> WARNINGS = CacheBuilder.newBuilder().maximumSize(256).build();
    /**
     * Sessions compare this against seenGeneration; it starts at 0 while sessions start at -1, so
     * a session's first tick always reports a change.
     */
    private static int generation;

    private ModelRenderService() {}

    public static void invalidate() {
        generation++;
        // Clearing the warnings lets failures that were suppressed before log again after the
        // invalidation.
        WARNINGS.invalidateAll();
    }

    @Override
    public KuiModelRenderService.Preview create(ModelSpec spec) {
        // An empty source yields no preview and no warning.
        if (spec.source().isEmpty()) return null;
        try {
            Session session;
            switch (spec.type()) {
                // UUID.fromString throws IllegalArgumentException on malformed text, which the
                // catch below turns into a logged null result.
                case "player" -> session = new Session(spec, UUID.fromString(spec.source()), null);
                case "bakedmodel", "gecko" -> {
                    // A gecko spec is refused unless the mod id geckolib is loaded.
                    if (spec.type().equals("gecko") && !ModList.get().isLoaded("geckolib"))
                        throw new IllegalArgumentException("GeckoLib is not loaded");
                    // Both bakedmodel and gecko resolve the source through the same entity
                    // registry; a null id or an id the registry lacks is rejected.
                    ResourceLocation id = ResourceLocation.m_135820_(spec.source());
                    if (id != null && BuiltInRegistries.f_256780_.m_7804_(id))
                        session = new Session(spec, null, BuiltInRegistries.f_256780_.m_7745_(id));
                    else throw new IllegalArgumentException("Unknown entity type: " + spec.source());
                }
                default -> throw new IllegalArgumentException("Unknown model type: " + spec.type());
            }
            return session;
        } catch (IllegalArgumentException failure) {
            // Only IllegalArgumentException is turned into a null result; any other exception
            // reaches the caller.
            warn(spec, failure);
            return null;
        }
    }

    private static void warn(ModelSpec spec, Exception failure) {
        // Including the message means distinct failures for the same spec each log once, for
        // example "player:abc:" followed by the UUID error text.
        String key = spec.type() + ':' + spec.source() + ':' + failure.getMessage();
        // putIfAbsent returns null only for the first insertion of a key, so each key logs exactly
        // once until evicted or invalidated.
        if (WARNINGS.asMap().putIfAbsent(key, true) == null)
            LanlaraUI.LOGGER.warn("Cannot render <model type='{}'>{}: {}", spec.type(), spec.source(), failure.toString());
    }

    /**
     * Starts from the default texture and slim flag derived from the UUID, then requests the
     * profile skin. When a SKIN texture arrives it replaces both and bumps revision, which
     * sessions compare in tick. The fields are volatile so a change is visible to whichever thread
     * reads them.
     */
    private static final class Skin {
        volatile ResourceLocation texture;
        volatile boolean slim;
        volatile int revision;

        Skin(UUID uuid) {
            this.texture = DefaultPlayerSkin.m_118627_(uuid);
            this.slim = "slim".equals(DefaultPlayerSkin.m_118629_(uuid));
            Minecraft.m_91087_().m_91109_().m_118817_(new GameProfile(uuid, ""), (type, location, skin) -> {
                if (type != MinecraftProfileTexture.Type.SKIN) return;
                // Callbacks of other texture types are ignored; the SKIN update is applied through
                // the client's execute rather than directly in the callback.
                Minecraft.m_91087_().execute(() -> {
                    texture = location;
                    slim = "slim".equals(skin.getMetadata("model"));
                    revision++;
                });
            }, true);
        }
    }

    /**
     * Holds per-preview state: the level and entity it captured from, the cached mesh, and the
     * generation, skin revision and time values last seen. closed is final once set; failed
     * suppresses capture until the next change.
     */
    private static final class Session implements KuiModelRenderService.Preview {
        private final ModelSpec spec;
        private final EntityType<?> entityType;
        private final Skin skin;
        private ClientLevel level;
        private Entity entity;
        private ModelMesh<RenderType> mesh;
        /**
         * The -1 sentinels differ from any real generation or revision, so the first tick always
         * drops the mesh.
         */
        private int seenGeneration = -1;
        private int skinRevision = -1;
        /**
         * Long.MIN_VALUE doubles as the marker for having no level.
         */
        private long seenAnimationTime = Long.MIN_VALUE;
        private boolean closed;
        private boolean failed;

        Session(ModelSpec spec, UUID uuid, EntityType<?> entityType) {
            this.spec = spec;
            this.entityType = entityType;
            // computeIfAbsent builds at most one Skin per UUID while the cache holds it.
            this.skin = uuid == null ? null : SKINS.asMap().computeIfAbsent(uuid, Skin::new);
        }

        @Override
        public boolean tick() {
            if (closed) return false;
            ClientLevel current = Minecraft.m_91087_().f_91073_;
            // Example: after two invalidate calls generation is 2; a session that saw 1 reports a
            // change.
            boolean changed = seenGeneration != generation || skin != null && skinRevision != skin.revision;
            // A new or missing level discards the entity so capture recreates it in the current
            // level.
            if (level != current) {
                level = current;
                entity = null;
                changed = true;
            }
            long gameTime = current == null ? Long.MIN_VALUE : current.m_46467_();
            // For gecko specs every new gameTime value advances the entity's f_19797_ field and
            // drops the mesh, so the model is recaptured once per distinct value.
            if (spec.type().equals("gecko") && gameTime != Long.MIN_VALUE && gameTime != seenAnimationTime) {
                if (entity != null) entity.f_19797_++;
                seenAnimationTime = gameTime;
                mesh = null;
                failed = false;
                changed = true;
            }
            // Resetting failed here lets a failed session retry after an invalidation, a level
            // change or a skin update.
            if (changed) {
                seenGeneration = generation;
                skinRevision = skin == null ? 0 : skin.revision;
                mesh = null;
                failed = false;
            }
            // True means the cached mesh was discarded on this call.
            return changed;
        }

        @Override
        public void render(KuiModelRenderRequest request) {
            if (closed) return;
            // render ticks itself, so callers that never call tick still see updates.
            tick();
            // The entity path needs a level; the player path can render without one.
            if (failed || skin == null && level == null) return;
            try {
                // The mesh is captured once and reused until tick drops it.
                if (mesh == null) mesh = capture();
                if (mesh == null || mesh.isEmpty()) return;
                draw(mesh, request);
            } catch (Exception failure) {
                failed = true;
                mesh = null;
                warn(spec, failure);
            }
        }

        /**
         * The player path builds a PlayerModel from the slim or normal layer and renders it with
         * light value 0xF000F0; the entity path creates its entity once per level and renders it
         * through the renderer that m_114382_ returns.
         */
        private ModelMesh<RenderType> capture() {
            Minecraft client = Minecraft.m_91087_();
            ModelVertexCapture output = new ModelVertexCapture();
            PoseStack pose = new PoseStack();
            if (skin != null) {
                PlayerModel<LivingEntity> model = new PlayerModel<>(
                        client.m_167973_().m_171103_(skin.slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_),
                        skin.slim);
                model.m_8009_(true);
                // Scaling by (1, -1, -1) flips the Y and Z axes before the model is rendered.
                pose.m_85841_(1F, -1F, -1F);
                model.m_7695_(pose, output.m_6299_(RenderType.m_110473_(skin.texture)), 0xF000F0,
                        OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
            } else {
                if (entity == null) {
                    entity = entityType.m_20615_(level);
                    // Gecko specs may use entities that are not living; other entity specs must be
                    // living.
                    if (!(entity instanceof LivingEntity) && !spec.type().equals("gecko"))
                        throw new IllegalArgumentException("Not a living entity: " + spec.source());
                    // The entity is configured only when created, not on every capture.
                    entity.m_6593_(null);
                    entity.m_20340_(false);
                    entity.m_20225_(true);
                    entity.m_20242_(true);
                }
                EntityRenderer<? super Entity> nativeRenderer = client.m_91290_().m_114382_(entity);
                nativeRenderer.m_7392_(entity, 0, 0, pose, output, 0xF000F0);
            }
            return output.mesh;
        }

        @Override
        public void close() {
            closed = true;
            entity = null;
            level = null;
            mesh = null;
        }
    }

    /**
     * Flushes pending buffers, builds a transform from the request's pose plus
     * Base.getGuiItemModelZ, and asks the mesh to lay its faces out in the request rectangle.
     * Faces are streamed in that order; the finally block flushes and calls Lighting.m_84931_
     * again even if drawing throws.
     */
    private static void draw(ModelMesh<RenderType> mesh, KuiModelRenderRequest request) {
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        buffers.m_109911_();
        Matrix4f transform = new Matrix4f(PoseMatrices.of(request.poseStack()))
                .translate(0F, 0F, Base.getGuiItemModelZ());
        List<ModelMesh.Face<RenderType>> faces = mesh.layout(request.spec(), request.x(), request.y(),
                request.width(), request.height(), transform, PoseMatrices.normal(request.poseStack()));
        RenderType previous = null;
        Lighting.m_84931_();
        try {
            for (ModelMesh.Face<RenderType> face : faces) {
                // Example: materials A, A, B flush only before B; with a flat spec every face
                // after the first forces a flush.
                if (previous != null && (request.spec().flat() || previous != face.material()))
                    buffers.m_109911_();
                previous = face.material();
                VertexConsumer vertices = buffers.m_6299_(face.material());
                // Copies each captured attribute back into the real buffer in the same chain
                // order.
                for (ModelMesh.Vertex v : face.vertices())
                    vertices.m_5483_(v.x(), v.y(), v.z()).m_193479_(v.color()).m_7421_(v.u(), v.v())
                            .m_86008_(v.overlay()).m_85969_(v.light()).m_5601_(v.nx(), v.ny(), v.nz()).m_5752_();
            }
        } finally {
            buffers.m_109911_();
            Lighting.m_84931_();
        }
    }
}

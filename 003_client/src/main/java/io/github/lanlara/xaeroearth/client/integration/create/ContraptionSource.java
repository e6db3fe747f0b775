/*
 * Binds to the Create mod's contraption classes by reflection, so this client runs whether or not
 * Create is installed. open resolves the entity class and its public members once into method
 * handles. It returns null when Create is absent or its API differs. The instance methods then
 * read a contraption entity's snapshot, its block map, its block-entity render list and its
 * local-to-world transform through those handles.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class ContraptionSource {
    private static final String CREATE = "com.simibubi.create.content.contraptions.";

    private final Class<?> entityType;
    private final MethodHandle contraption;
    private final MethodHandle blocks;
    private final MethodHandle transform;
    private final MethodHandle clientContraption;
    private final MethodHandle renderBlocks;

    private ContraptionSource(
            Class<?> entityType,
            MethodHandle contraption,
            MethodHandle blocks,
            MethodHandle transform,
            MethodHandle clientContraption,
            MethodHandle renderBlocks
    ) {
        this.entityType = entityType;
        this.contraption = contraption;
        this.blocks = blocks;
        this.transform = transform;
        this.clientContraption = clientContraption;
        this.renderBlocks = renderBlocks;
    }

    static ContraptionSource open() {
        ClassLoader loader = ContraptionSource.class.getClassLoader();
        Class<?> entity;
        try {
            // Passing false loads the class without running its static initializers; a missing
            // class means Create is absent and is not logged.
            entity = Class.forName(CREATE + "AbstractContraptionEntity", false, loader);
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (LinkageError failed) {
            LogUtils.getLogger().warn("Cannot load Create's contraption type", failed);
            return null;
        }
        try {
            // publicLookup reaches only public members, so a renamed or inaccessible member ends
            // in the outer catch and disables the whole adapter.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Method getter = entity.getMethod("getContraption");
            Method renderTransform = entity.getMethod("toGlobalVector", Vec3.class, float.class);
            Class<?> snapshot = getter.getReturnType();
            // Both stay null unless a lookup below succeeds; renderBlocks then returns an empty
            // list.
            MethodHandle clientView = null;
            MethodHandle renderedEntities = null;
            try {
                Method clientGetter = snapshot.getMethod("getOrCreateClientContraptionLazy");
                // The field getter is resolved before clientView is assigned, so a missing field
                // leaves both null and the older snapshot method is tried instead.
                renderedEntities = lookup.unreflectGetter(clientGetter.getReturnType()
                        .getField("renderedBlockEntityView"));
                clientView = lookup.unreflect(clientGetter);
            } catch (NoSuchMethodException | NoSuchFieldException absent) {
                try {
                    renderedEntities = lookup.unreflect(
                            snapshot.getMethod("getSpecialRenderedBEs")
                    );
                } catch (NoSuchMethodException unavailable) {
                    LogUtils.getLogger().debug(
                            "Create supplies block snapshots without a public block entity render list"
                    );
                }
            }
            return new ContraptionSource(
                    entity,
                    lookup.unreflect(getter),
                    lookup.unreflect(snapshot.getMethod("getBlocks")),
                    lookup.unreflect(renderTransform),
                    clientView,
                    renderedEntities
            );
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn(
                    "The installed Create build does not match Earth's contraption adapter",
                    failure
            );
            return null;
        }
    }

    boolean accepts(Entity entity) {
        return entityType.isInstance(entity);
    }

    /**
     * Handles rethrow whatever the reflected Create code throws, so each accessor declares
     * Throwable and leaves handling to the caller.
     */
    Object snapshot(Entity entity) throws Throwable {
        return contraption.invoke(entity);
    }

    Map<?, ?> blocks(Object snapshot) throws Throwable {
        return (Map<?, ?>) blocks.invoke(snapshot);
    }

    Collection<?> renderBlocks(Object snapshot) throws Throwable {
        if (renderBlocks == null) {
            return List.of();
        }
        // With clientView present, the list is read from the client contraption the snapshot
        // creates; otherwise getSpecialRenderedBEs is called on the snapshot itself.
        Object owner = clientContraption == null ? snapshot : clientContraption.invoke(snapshot);
        return (Collection<?>) renderBlocks.invoke(owner);
    }

    /**
     * Maps a contraption-local point to world space at the given partial tick through the entity's
     * toGlobalVector.
     */
    Vec3 transform(Entity entity, Vec3 point, float partialTick) throws Throwable {
        return (Vec3) transform.invoke(entity, point, partialTick);
    }
}

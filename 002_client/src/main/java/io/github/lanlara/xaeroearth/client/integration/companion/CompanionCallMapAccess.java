/*
 * Binds CompanionCall's client map API through public method handles adapted to functional
 * interfaces, so this code links and runs whether or not that mod is installed. connect() probes
 * for the API class and returns null when it is absent or its signatures do not match. After that,
 * each call is guarded: the first runtime or linkage error is logged and sets a sticky failed
 * flag, and from then on every method returns false or an empty list. visibleCompanions keeps a
 * snapshot of id pairs per level for 100 ms and resolves it against the level on every call;
 * clearSnapshot discards that snapshot.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Reflective boundary for CompanionCall's public map API. Any failure disables only the optional
 * map integration.
 */
final class CompanionCallMapAccess implements CompanionMapAccess {
    private final Predicate<ClientLevel> supported;
    private final Function<ClientLevel, List<?>> registered;
    private final MoveRequest navigate;
    private final Function<Object, UUID> uuid;
    private final ToIntFunction<Object> entityId;
    /**
     * Once set, failed is never reset for this instance, so a broken API stays disabled.
     */
    private boolean failed;
    private ClientLevel cachedLevel;
    /**
     * System.nanoTime() of the last snapshot refresh, compared only by subtraction so wraparound
     * is harmless.
     */
    private long cachedAt;
    private List<Companion> cached = List.of();

    /**
     * Only the UUID and numeric entity id are kept, so no CompanionCall object outlives a refresh.
     */
    private record Companion(UUID id, int entityId) {
    }

    private CompanionCallMapAccess(Class<?> api) throws ReflectiveOperationException {
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // The nested $Companion type is loaded from the API's own class loader without
        // initializing it.
        Class<?> companion = Class.forName(api.getName() + "$Companion", false, api.getClassLoader());
        // A missing or mismatched signature throws here, and connect() reports it;
        // asInterfaceInstance adapts the static handle so supported.test(level) invokes
        // isSupported(level).
        supported = MethodHandleProxies.asInterfaceInstance(Predicate.class, lookup.findStatic(api,
                "isSupported", MethodType.methodType(boolean.class, ClientLevel.class)));
        registered = MethodHandleProxies.asInterfaceInstance(Function.class, lookup.findStatic(api,
                "companions", MethodType.methodType(java.util.List.class, ClientLevel.class)));
        navigate = MethodHandleProxies.asInterfaceInstance(MoveRequest.class,
                lookup.findStatic(api, "moveTo", MethodType.methodType(boolean.class, ClientLevel.class,
                        Collection.class, BlockPos.class)));
        // Virtual handles take the receiver as their first argument, so uuid.apply(companion)
        // invokes companion.id().
        uuid = MethodHandleProxies.asInterfaceInstance(Function.class,
                lookup.findVirtual(companion, "id", MethodType.methodType(UUID.class)));
        entityId = MethodHandleProxies.asInterfaceInstance(ToIntFunction.class,
                lookup.findVirtual(companion, "entityId", MethodType.methodType(int.class)));
    }

    static CompanionMapAccess connect() {
        final Class<?> api;
        try {
            // Passing false skips static initializers, so probing cannot run CompanionCall code.
            api = Class.forName("com.lanlara.companioncall.api.client.CompanionMapApi",
                    false, CompanionCallMapAccess.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            // An absent API is the normal case for users without CompanionCall and is not logged.
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().error("Cannot link CompanionCall's map API", failure);
            return null;
        }
        try {
            return new CompanionCallMapAccess(api);
        } catch (ReflectiveOperationException | IllegalArgumentException | LinkageError failure) {
            LogUtils.getLogger().error("CompanionCall map API does not match the expected contract", failure);
            return null;
        }
    }

    @Override
    public boolean available(ClientLevel level) {
        if (failed) return false;
        try {
            return supported.test(level);
        } catch (RuntimeException | LinkageError failure) {
            report(failure);
            return false;
        }
    }

    @Override
    public Collection<? extends Entity> visibleCompanions(ClientLevel level) {
        if (failed) return List.of();
        try {
            long now = System.nanoTime();
            // The snapshot is rebuilt when the level object changes or 100 ms (100_000_000 ns)
            // have passed since the last refresh.
            if (cachedLevel != level || now - cachedAt >= 100_000_000L) {
                List<?> companions = registered.apply(level);
                ArrayList<Companion> snapshot = new ArrayList<>(companions.size());
                for (Object companion : companions) {
                    snapshot.add(new Companion(uuid.apply(companion), entityId.applyAsInt(companion)));
                }
                cachedLevel = level;
                cachedAt = now;
                cached = List.copyOf(snapshot);
            }
            ArrayList<Entity> result = new ArrayList<>(cached.size());
            for (Companion companion : cached) {
                // Ids are resolved on every call, so unloaded entities drop out, and the UUID
                // check rejects a different entity that now holds the same numeric id.
                Entity entity = level.getEntity(companion.entityId);
                if (entity != null && companion.id.equals(entity.getUUID())) {
                    result.add(entity);
                }
            }
            return result;
        } catch (RuntimeException | LinkageError failure) {
            report(failure);
            return List.of();
        }
    }

    @Override
    public boolean move(ClientLevel level, Set<UUID> selection, BlockPos goal) {
        if (failed) return false;
        try {
            return navigate.send(level, selection, goal);
        } catch (RuntimeException | LinkageError failure) {
            report(failure);
            return false;
        }
    }

    private void report(Throwable failure) {
        // Only the first failure is logged, because every later call returns early on the flag.
        if (!failed) LogUtils.getLogger().error("CompanionCall map API failed", failure);
        failed = true;
    }

    @Override
    public void clearSnapshot() {
        // Nulling the level forces the next visibleCompanions call to rebuild the snapshot.
        cachedLevel = null;
        cached = List.of();
    }
}

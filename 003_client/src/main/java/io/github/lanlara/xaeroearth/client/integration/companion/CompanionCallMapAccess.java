/*
 * Binds CompanionCall's client map API at runtime through public method handles and serves it as a
 * CompanionMapAccess. connect() loads the API class without initialising it and builds every
 * handle once. It returns null silently when the class is absent, and null with a logged error
 * when linking or lookup fails. The first runtime or linkage failure in a later call is logged
 * once and latches a flag, after which each method returns false or an empty list.
 * visibleCompanions keeps a per-level snapshot of id pairs refreshed at most every 100 ms, and
 * clearSnapshot drops it.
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
 * Adapts CompanionCall to the map UI through its public companion-map APIs only.
 */
final class CompanionCallMapAccess implements CompanionMapAccess {
    /**
     * Copies only the UUID and numeric id out of each API companion object, so the snapshot keeps
     * no reference to those objects.
     */
    private record Companion(UUID id, int entityId) {}

    private final Predicate<ClientLevel> supported;
    private final Function<ClientLevel, List<?>> registered;
    private final MoveRequest navigate;
    private final Function<Object, UUID> uuid;
    private final ToIntFunction<Object> entityId;
    /**
     * Set by report and never cleared, not even by clearSnapshot, so one failure disables this
     * instance for good.
     */
    private boolean failed;
    private ClientLevel cachedLevel;
    private long cachedAt;
    private List<Companion> cached = List.of();

    /**
     * Uses publicLookup, so only public members of public classes resolve; the nested $Companion
     * class is loaded through the API's own class loader without running its initialiser. A
     * missing method or changed signature throws here, and connect turns that into a null result.
     */
    private CompanionCallMapAccess(final Class<?> api) throws ReflectiveOperationException {
        final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        final Class<?> companion = Class.forName(
                api.getName() + "$Companion", false, api.getClassLoader());
        this.supported = MethodHandleProxies.asInterfaceInstance(Predicate.class, lookup.findStatic(
                api, "isSupported", MethodType.methodType(boolean.class, ClientLevel.class)));
        this.registered = MethodHandleProxies.asInterfaceInstance(Function.class, lookup.findStatic(
                api, "companions", MethodType.methodType(List.class, ClientLevel.class)));
        this.navigate = MethodHandleProxies.asInterfaceInstance(MoveRequest.class, lookup.findStatic(
                api, "moveTo", MethodType.methodType(
                        boolean.class, ClientLevel.class, Collection.class, BlockPos.class)));
        this.uuid = MethodHandleProxies.asInterfaceInstance(Function.class, lookup.findVirtual(
                companion, "id", MethodType.methodType(UUID.class)));
        this.entityId = MethodHandleProxies.asInterfaceInstance(ToIntFunction.class, lookup.findVirtual(
                companion, "entityId", MethodType.methodType(int.class)));
    }

    static CompanionMapAccess connect() {
        final Class<?> api;
        try {
            api = Class.forName("com.lanlara.companioncall.api.client.CompanionMapApi", false,
                    CompanionCallMapAccess.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().error("Cannot link CompanionCall's map API", failure);
            return null;
        }
        try {
            return new CompanionCallMapAccess(api);
        } catch (final ReflectiveOperationException | IllegalArgumentException | LinkageError failure) {
            LogUtils.getLogger().error("CompanionCall map API does not match the expected contract", failure);
            return null;
        }
    }

    @Override
    public boolean available(final ClientLevel level) {
        if (failed) return false;
        try {
            return supported.test(level);
        } catch (final RuntimeException | LinkageError failure) {
            report(failure);
            return false;
        }
    }

    @Override
    public Collection<? extends Entity> visibleCompanions(final ClientLevel level) {
        if (failed) return List.of();
        try {
            final long now = System.nanoTime();
            // Refreshes when the level differs from the cached one or at least 100,000,000 ns (100
            // ms) have passed; subtracting nanoTime values stays correct across wrap-around. The
            // first call, and any call after clearSnapshot, always refreshes because cachedLevel
            // is null.
            if (cachedLevel != level || now - cachedAt >= 100_000_000L) {
                final List<?> companions = registered.apply(level);
                final ArrayList<Companion> snapshot = new ArrayList<>(companions.size());
                for (final Object companion : companions) {
                    snapshot.add(new Companion(uuid.apply(companion), entityId.applyAsInt(companion)));
                }
                cachedLevel = level;
                cachedAt = now;
                cached = List.copyOf(snapshot);
            }
            // Entities are resolved from the snapshot on every call, so a companion whose id no
            // longer resolves drops out at once, even while the snapshot is still fresh.
            final ArrayList<Entity> result = new ArrayList<>(cached.size());
            for (final Companion companion : cached) {
                final Entity entity = level.m_6815_(companion.entityId);
                // The m_20148_ comparison rejects a different entity that now holds the same
                // numeric id.
                if (entity != null && companion.id.equals(entity.m_20148_())) result.add(entity);
            }
            return result;
        } catch (final RuntimeException | LinkageError failure) {
            report(failure);
            return List.of();
        }
    }

    @Override
    public boolean move(
            final ClientLevel level, final Set<UUID> selection, final BlockPos goal) {
        if (failed) return false;
        try {
            // The Set is passed as the Collection the moveTo handle expects.
            return navigate.send(level, selection, goal);
        } catch (final RuntimeException | LinkageError failure) {
            report(failure);
            return false;
        }
    }

    private void report(final Throwable failure) {
        // Logs only the first failure; later ones just keep the flag set.
        if (!failed) LogUtils.getLogger().error("CompanionCall map API failed", failure);
        failed = true;
    }

    @Override
    public void clearSnapshot() {
        cachedLevel = null;
        cached = List.of();
    }
}

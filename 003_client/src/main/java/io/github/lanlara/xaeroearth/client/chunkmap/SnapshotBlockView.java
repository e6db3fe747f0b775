/*
 * Exposes a chunk map snapshot as a read-only block getter. It maps world positions to snapshot
 * cells, derives fluids from block states, reports no block entities and gives a height span
 * scaled by the vertical step.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

abstract class SnapshotBlockView implements BlockGetter {
    protected final ChunkMapSnapshot snapshot;

    SnapshotBlockView(ChunkMapSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public final BlockState m_8055_(BlockPos pos) {
        // Horizontal coordinates are floor-divided by step and shifted by the snapshot origin in
        // cell units. floorDiv keeps negatives correct, e.g. x = -1 with step 4 gives cell -1, not
        // 0. y is divided by verticalStep with no offset.
        return snapshot.block(Math.floorDiv(pos.m_123341_(), snapshot.step()) - snapshot.originX(), Math.floorDiv(pos.m_123342_(), snapshot.verticalStep()), Math.floorDiv(pos.m_123343_(), snapshot.step()) - snapshot.originZ());
    }

    @Override
    public final FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public final BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    @Override
    public final int m_141928_() {
        // Height in blocks: the snapshot's cell range times verticalStep.
        return (snapshot.maxY() - snapshot.minY()) * snapshot.verticalStep();
    }
}

/*
 * Declares two hooks: one reports an indexed flag, the other enables indices.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.geometry;

public interface IndexedDetailedMesh {

    boolean earth$indexed();

    void earth$enableIndices();
}

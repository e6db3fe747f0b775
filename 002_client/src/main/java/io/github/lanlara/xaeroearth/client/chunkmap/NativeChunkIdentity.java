/*
 * Holds two constant strings, a cache suffix and a model format tag.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

final class NativeChunkIdentity {
    static final String CACHE_SUFFIX = "-native-3";
    static final String MODEL_FORMAT = "Earth-native-model-3";

    private NativeChunkIdentity() {
    }
}

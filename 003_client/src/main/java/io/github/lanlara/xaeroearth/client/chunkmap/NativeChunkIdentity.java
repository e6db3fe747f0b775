/*
 * Holds two constant identifier strings, a cache suffix and a model format; never instantiated.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

final class NativeChunkIdentity {
    static final String CACHE_SUFFIX = "-minecraft-1.21.1-native-3";
    static final String MODEL_FORMAT = "Earth-native-model-3-minecraft-1.21.1";

    private NativeChunkIdentity() {
    }
}

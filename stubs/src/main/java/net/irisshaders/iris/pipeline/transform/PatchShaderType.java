// Stand-in for Iris's shader stages.
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType {
    VERTEX, FRAGMENT
}

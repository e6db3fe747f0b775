// Stand-in for an Iris shader pack's directives; the stand-in's packs declare no buffer objects.
package net.irisshaders.iris.shaderpack.properties;

public class PackDirectives {
}

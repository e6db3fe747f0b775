package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** xaeroearth's mixins applied through Mixin as the example applies them, each to the stand-in of its target. */
class MixinLaunchTest {
    @Test
    void everyListedMixinAppliesToEachTargetThatStands() throws Exception {
        ClassLoader game = MixinLaunch.start();
        JsonObject config;
        try (var reader = new InputStreamReader(game.getResourceAsStream("xaeroearth.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Set<String> unapplied = new TreeSet<>(), absent = new TreeSet<>();
        for (JsonElement listed : config.getAsJsonArray("client")) {
            String name = config.get("package").getAsString() + "." + listed.getAsString();
            ClassNode mixin = new ClassNode();
            try (InputStream in = game.getResourceAsStream(name.replace('.', '/') + ".class")) {
                // Only the annotations and method names are read, so method bodies are skipped.
                new ClassReader(in).accept(mixin, ClassReader.SKIP_CODE);
            }
            for (String target : targets(mixin)) {
                Class<?> type;
                try {
                    // false loads the class without running its static initialiser.
                    type = Class.forName(target, false, game);
                } catch (ClassNotFoundException missing) {
                    // A target that does not load is recorded rather than failed; the second
                    // assertion checks which ones.
                    absent.add(target);
                    continue;
                }
                if (!applied(mixin, type)) unapplied.add(listed.getAsString() + " -> " + target);
            }
        }
        assertEquals(Set.of(), unapplied);
        // Only the targets the README names as left without a stand-in are absent: Iris's internals that the map's drawing
        // with a pack does not reach here, and the older package of Oculus.
        assertEquals(Set.of("net.irisshaders.iris.gl.IrisRenderSystem", "net.irisshaders.iris.pipeline.PipelineManager",
                "net.irisshaders.iris.shadows.ShadowRenderer", "net.irisshaders.iris.targets.RenderTargets", "net.irisshaders.iris.uniforms.CameraUniforms",
                "net.irisshaders.iris.uniforms.CommonUniforms", "net.irisshaders.iris.uniforms.MatrixUniforms"),
                absent.stream().filter(target -> !target.startsWith("net.coderbot.")).collect(Collectors.toSet()));
    }

    /** The classes named by the mixin's @Mixin annotation. */
    private static List<String> targets(ClassNode mixin) {
        // @Mixin is not kept at runtime, so ASM lists it among the invisible annotations, with
        // names and values alternating. The first array value is taken: classes come as Types, and
        // names given as text are used as they stand.
        for (AnnotationNode annotation : mixin.invisibleAnnotations)
            if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"))
                for (int i = 0; i < annotation.values.size(); i += 2)
                    if (annotation.values.get(i + 1) instanceof List<?> values)
                        return values.stream().map(value -> value instanceof Type type ? type.getClassName() : (String) value).toList();
        // With no array value there are no targets, so the mixin is checked against nothing.
        return List.of();
    }

    /** Whether the target took the mixin: an interface mixin among its interfaces, else one of the mixin's own methods merged into it. */
    private static boolean applied(ClassNode mixin, Class<?> target) {
        String name = mixin.name.replace('/', '.');
        // Only interfaces the target itself declares count, not those of its superclasses.
        if (Arrays.stream(target.getInterfaces()).anyMatch(type -> type.getName().equals(name))) return true;
        for (MethodNode method : mixin.methods) {
            // Only earth$ methods count. A merged one may be renamed to end in $ and its own name,
            // hence the suffix test.
            if (!method.name.startsWith("earth$")) continue;
            for (Method merged : target.getDeclaredMethods())
                if (merged.getName().equals(method.name) || merged.getName().endsWith("$" + method.name)) return true;
        }
        return false;
    }
}

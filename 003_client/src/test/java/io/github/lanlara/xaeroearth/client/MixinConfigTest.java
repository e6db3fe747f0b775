/*
 * Checks that xaeroearth.mixins.json and the compiled mixins agree. The config's client names,
 * each prefixed with its package, must equal the set of classes carrying a Mixin annotation, found
 * by walking the directory of EarthClient's compiled classes. Each .class file is parsed with the
 * java.lang.classfile API. For mixins not marked Pseudo, each target given in an array-valued
 * annotation element, as a class or a string, must load through the test's class loader.
 */
package io.github.lanlara.xaeroearth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationElement;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class MixinConfigTest {
    @Test
    void configListsEveryMixinAndTheTargetsOfTheNonPseudoOnesStand() throws Exception {
        JsonObject config;
        try (var reader = new InputStreamReader(getClass().getResourceAsStream("/xaeroearth.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Set<String> listed = new TreeSet<>();
        // Names in client are relative to the config's package.
        for (JsonElement name : config.getAsJsonArray("client")) listed.add(config.get("package").getAsString() + "." + name.getAsString());

        Set<String> mixins = new TreeSet<>();
        Path classes = Path.of(EarthClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                ClassModel model = ClassFile.of().parse(file);
                // The annotations are read from the runtime-invisible attribute; a class without
                // that attribute counts as having none.
                List<Annotation> annotations = model.findAttribute(Attributes.runtimeInvisibleAnnotations())
                        .map(attribute -> attribute.annotations()).orElse(List.of());
                Annotation mixin = find(annotations, "Mixin");
                if (mixin == null) continue;
                mixins.add(model.thisClass().asInternalName().replace('/', '.'));
                // Pseudo mixins still count toward the listed set, but their targets aren't
                // loaded.
                if (find(annotations, "Pseudo") != null) continue;
                for (AnnotationElement element : mixin.elements()) {
                    if (!(element.value() instanceof AnnotationValue.OfArray targets)) continue;
                    for (AnnotationValue target : targets.values()) {
                        // A class value's descriptor such as Lxaero/map/gui/GuiMap; becomes
                        // xaero.map.gui.GuiMap; string targets are used as written.
                        String name = target instanceof AnnotationValue.OfClass type
                                ? type.classSymbol().descriptorString().replaceAll("^L|;$", "").replace('/', '.')
                                : ((AnnotationValue.OfString) target).stringValue();
                        // Passing false loads the class without running its static initialisers; a
                        // missing class throws and fails the test.
                        assertNotNull(Class.forName(name, false, getClass().getClassLoader()));
                    }
                }
            }
        }
        // Equal sets mean every annotated mixin is listed and every listed name is an annotated
        // mixin.
        assertEquals(mixins, listed);
    }

    private static Annotation find(List<Annotation> annotations, String name) {
        // Matches the type descriptor, so find(annotations, "Mixin") looks for
        // Lorg/spongepowered/asm/mixin/Mixin;.
        return annotations.stream().filter(a -> a.className().stringValue().equals("Lorg/spongepowered/asm/mixin/" + name + ";"))
                .findFirst().orElse(null);
    }
}

/*
 * Checks model spec parsing and mesh layout. `ModelSpec.parse` trims and lower-cases the type,
 * reads a boolean, wraps angles and turns unreadable angles into 0, and `sameSource` compares only
 * the model source. `ModelMesh.layout` scales an unrotated mesh so its bounding diagonal fits the
 * box height, centres it and flips y. A zero-width box yields no faces. Adding no vertices leaves
 * the mesh empty, and non-finite coordinates are rejected.
 */
package io.github.lanlara.kltytonui.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class ModelMeshTest {
    private static ModelMesh.Vertex vertex(float x, float y, float z) {
        // Only the position varies; the remaining fields are fixed, and one of them is -1.
        return new ModelMesh.Vertex(x, y, z, -1, 0, 0, 0, 0, 0, 0, 1);
    }

    @Test
    void specParsingNormalisesTypeAndAngles() {
        ModelSpec spec = ModelSpec.parse(" Player ", " id ", "TRUE", "-450", "NaN", "x");
        // -450 wraps to -90, while "NaN" and "x" both become 0.
        assertEquals(new ModelSpec("player", "id", true, -90F, 0F, 0F), spec);
        // Different angles still give the same source, and null never matches.
        assertTrue(spec.sameSource(ModelSpec.parse("PLAYER", "id", null, "10", null, null)));
        assertFalse(spec.sameSource(null));
    }

    @Test
    void layoutFitsTheUnrotatedDiagonalIntoTheBox() {
        ModelMesh<String> mesh = new ModelMesh<>();
        mesh.add("skin", List.of(vertex(0, 0, 0), vertex(3, 0, 0), vertex(3, 4, 0)));
        List<ModelMesh.Face<String>> faces = mesh.layout(ModelSpec.parse("player", "a", null, null, null, null),
                0, 0, 100, 80, new Matrix4f(), new Matrix3f());
        ModelMesh.Vertex top = faces.get(0).vertices().get(2);
        // Diameter 5 in an 80 high box gives a scale of 16; y grows downward.
        assertEquals(50 + 1.5F * 16, top.x(), 1e-4);
        assertEquals(40 - 2 * 16, top.y(), 1e-4);
        // A triangle in the xy plane gets a normal of +z.
        assertEquals(1, top.nz(), 1e-6);
        assertTrue(mesh.layout(ModelSpec.parse("player", "a", null, null, null, null), 0, 0, 0, 80, new Matrix4f(), new Matrix3f()).isEmpty());
    }

    @Test
    void rejectsNonFiniteVerticesAndDropsEmptyFaces() {
        ModelMesh<String> mesh = new ModelMesh<>();
        mesh.add("skin", List.of());
        assertTrue(mesh.isEmpty());
        // NaN in any coordinate makes `add` throw.
        assertThrows(IllegalArgumentException.class, () -> mesh.add("skin", List.of(vertex(Float.NaN, 0, 0))));
    }
}

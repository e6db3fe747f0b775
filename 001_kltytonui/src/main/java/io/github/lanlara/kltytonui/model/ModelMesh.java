/*
 * Stores polygon faces tagged with a material and lays them out to fit a screen rectangle. Faces
 * are added in model space. layout rotates them by the spec's roll, pitch and yaw, then centres
 * and scales them into the box, and maps positions and normals through the given document
 * matrices. The stored faces are never changed, so layout can be called again with other specs or
 * boxes.
 */
package io.github.lanlara.kltytonui.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ModelMesh<M> {
    public record Vertex(
        float x,
        float y,
        float z,
        int color,
        float u,
        float v,
        int overlay,
        int light,
        float nx,
        float ny,
        float nz
    ) {
        /**
         * Keeps colour, texture coordinates, overlay and light, and replaces only the position and
         * normal.
         */
        public Vertex at(Vector3f position, Vector3f normal) {
            return new Vertex(position.x, position.y, position.z, color, u, v, overlay, light, normal.x, normal.y, normal.z);
        }
    }

    public record Face<M>(M material, List<Vertex> vertices, float depth) {
    }

    private final List<Face<M>> faces = new ArrayList<>();

    /**
     * Empty faces are dropped. A NaN or infinite coordinate fails the whole call before anything
     * is stored, and the list is copied so later caller edits don't reach the mesh.
     */
    public void add(M material, List<Vertex> vertices) {
        if (vertices.isEmpty()) {
            return;
        }
        for (Vertex vertex : vertices) {
            if (!Float.isFinite(vertex.x) || !Float.isFinite(vertex.y) || !Float.isFinite(vertex.z)) {
                throw new IllegalArgumentException("Non-finite model vertex");
            }
        }
        faces.add(new Face<>(material, List.copyOf(vertices), 0.0F));
    }

    public boolean isEmpty() {
        return faces.isEmpty();
    }

    /**
     * Returns an empty list when the mesh is empty, the box has no area, or the model collapses to
     * a point. Each returned face keeps its rotated average z as depth.
     */
    public List<Face<M>> layout(ModelSpec spec, float x, float y, float width, float height, Matrix4f document, Matrix3f documentNormal) {
        if (faces.isEmpty() || width <= 0.0F || height <= 0.0F) {
            return List.of();
        }
        // Converts the spec's degree angles to radians.
        float radiansPerDegree = 0.017453292F;
        Matrix3f rotation = new Matrix3f()
            .rotateZ(spec.roll() * radiansPerDegree)
            .rotateX(spec.pitch() * radiansPerDegree)
            .rotateY(spec.yaw() * radiansPerDegree);
        List<Face<M>> rotated = new ArrayList<>(faces.size());
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        float sourceMinX = Float.POSITIVE_INFINITY;
        float sourceMinY = Float.POSITIVE_INFINITY;
        float sourceMinZ = Float.POSITIVE_INFINITY;
        float sourceMaxX = Float.NEGATIVE_INFINITY;
        float sourceMaxY = Float.NEGATIVE_INFINITY;
        float sourceMaxZ = Float.NEGATIVE_INFINITY;
        // Source bounds give a size that doesn't depend on rotation. Rotated bounds give the
        // centre, and each face's depth is the mean rotated z of its vertices.
        for (Face<M> face : faces) {
            List<Vertex> vertices = new ArrayList<>(face.vertices.size());
            float depth = 0.0F;
            for (Vertex vertex : face.vertices) {
                sourceMinX = Math.min(sourceMinX, vertex.x);
                sourceMaxX = Math.max(sourceMaxX, vertex.x);
                sourceMinY = Math.min(sourceMinY, vertex.y);
                sourceMaxY = Math.max(sourceMaxY, vertex.y);
                sourceMinZ = Math.min(sourceMinZ, vertex.z);
                sourceMaxZ = Math.max(sourceMaxZ, vertex.z);
                Vector3f p = rotation.transform(new Vector3f(vertex.x, vertex.y, vertex.z));
                Vector3f n = rotation.transform(new Vector3f(vertex.nx, vertex.ny, vertex.nz));
                vertices.add(vertex.at(p, n));
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
                minZ = Math.min(minZ, p.z);
                maxZ = Math.max(maxZ, p.z);
                depth += p.z;
            }
            rotated.add(new Face<>(face.material, vertices, depth / vertices.size()));
        }
        float extentX = maxX - minX;
        float extentY = maxY - minY;
        // A model that rotates to a single point in x and y has nothing to draw.
        if (extentX < 1.0E-6F && extentY < 1.0E-6F) {
            return List.of();
        }
        float sourceExtentX = sourceMaxX - sourceMinX;
        float sourceExtentY = sourceMaxY - sourceMinY;
        float sourceExtentZ = sourceMaxZ - sourceMinZ;
        // The diagonal of the unrotated bounding box is at least the model's width in any
        // direction, so the model fits the box at any angle. A 16×16×16 cube gives about 27.7, and
        // a 100×80 box gives scale 80/27.7, about 2.89.
        float modelDiameter = (float) Math.sqrt(
            sourceExtentX * sourceExtentX
                + sourceExtentY * sourceExtentY
                + sourceExtentZ * sourceExtentZ
        );
        if (modelDiameter < 1.0E-6F) {
            return List.of();
        }
        float scale = Math.min(width, height) / modelDiameter;
        // Caps the z spread near 50 units, e.g. min(2.89, 50/27.7 ≈ 1.80) = 1.80 for the cube
        // above.
        float depthScale = Math.min(scale, 50.0F / modelDiameter);
        float centerX = (minX + maxX) / 2.0F;
        float centerY = (minY + maxY) / 2.0F;
        float centerZ = (minZ + maxZ) / 2.0F;
        // Flat output loses z, so faces are ordered by ascending depth, and higher-z faces come
        // later in the list.
        if (spec.flat()) {
            rotated.sort(Comparator.comparingDouble(Face::depth));
        }
        List<Face<M>> result = new ArrayList<>(rotated.size());
        for (Face<M> face : rotated) {
            List<Vertex> vertices = new ArrayList<>(face.vertices.size());
            for (Vertex vertex : face.vertices) {
                // Y is flipped about the box centre, and the normal's y is negated below to match.
                Vector3f p = new Vector3f(
                    x + width / 2.0F + (vertex.x - centerX) * scale,
                    y + height / 2.0F - (vertex.y - centerY) * scale,
                    spec.flat() ? 0.0F : (vertex.z - centerZ) * depthScale
                );
                document.transformPosition(p);
                Vector3f n = documentNormal.transform(new Vector3f(vertex.nx, -vertex.ny, vertex.nz));
                // Falls back to +Z when the transformed normal is NaN, infinite or near zero.
                if (!n.isFinite() || n.lengthSquared() < 1.0E-12F) n.set(0.0F, 0.0F, 1.0F);
                else n.normalize();
                vertices.add(vertex.at(p, n));
            }
            result.add(new Face<>(face.material, vertices, face.depth));
        }
        return result;
    }

}

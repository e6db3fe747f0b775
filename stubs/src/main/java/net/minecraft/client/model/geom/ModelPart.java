// Stand-in for the game's model part: boxes (in 1/16 block units) drawn as quads.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class ModelPart {
    private static final int[][] FACES = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
    private static final float[][] NORMALS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
    private final List<float[]> boxes;
    public boolean f_104207_ = true;

    /** Each box is {minX, minY, minZ, maxX, maxY, maxZ}. */
    public ModelPart(List<float[]> boxes) {
        this.boxes = boxes;
    }

    /**
     * Boxes are drawn where they are: no pose rotation or offset and no child parts, which the
     * game's part applies.
     */
    public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_) return;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normalMatrix = pose.m_85850_().m_252943_();
        for (float[] box : boxes) {
            for (int face = 0; face < 6; face++) {
                Vector3f normal = normalMatrix.transform(new Vector3f(NORMALS[face]));
                for (int corner : FACES[face]) {
                    Vector4f p = matrix.transform(new Vector4f(
                            box[(corner & 4) == 0 ? 0 : 3] / 16F, box[(corner & 2) == 0 ? 1 : 4] / 16F,
                            box[(corner & 1) == 0 ? 2 : 5] / 16F, 1F));
                    // UV is 0 or 1 per corner, not texture-mapped.
                    out.m_5483_(p.x, p.y, p.z).m_6122_((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255))
                            .m_7421_((corner & 4) == 0 ? 0F : 1F, (corner & 2) == 0 ? 0F : 1F).m_86008_(overlay)
                            .m_85969_(light).m_5601_(normal.x, normal.y, normal.z).m_5752_();
                }
            }
        }
    }
}

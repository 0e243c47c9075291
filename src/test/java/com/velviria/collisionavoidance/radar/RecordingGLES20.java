package com.velviria.collisionavoidance.radar;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: Robolectric's fake GLES20 that also notes, for every draw call, the texture bound
 * and the matrix last passed, so a test can see what a frame drew where.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {

    static final class Draw {
        final int texture;
        final float[] matrix;

        Draw(int texture, float[] matrix) {
            this.texture = texture;
            this.matrix = matrix;
        }
    }

    /** Texture ids in the order they were made. */
    static final List<Integer> textures = new ArrayList<>();
    static final List<Draw> draws = new ArrayList<>();
    private static int boundTexture;
    private static float[] matrix = new float[16];

    @Implementation
    protected static void glGenTextures(int n, int[] ids, int offset) {
        ShadowGLES20.glGenTextures(n, ids, offset);
        for (int i = 0; i < n; i++)
            textures.add(ids[offset + i]);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        if (texture != 0)
            boundTexture = texture;
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        System.arraycopy(value, offset, matrix, 0, 16);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(new Draw(boundTexture, matrix.clone()));
    }
}

package com.velviria.collisionavoidance.openglstuff;

import android.opengl.Matrix;

/*
    Matrix helpers for the radar renderer.
 */
public class MatrixHelper
{
    /**
     * Fills m with a perspective projection: yFovInDegrees is the vertical field of view, aspect
     * is width / height, and n and f are the near and far planes.
     */
    public static void perspectiveM(float[] m, float yFovInDegrees, float aspect, float n, float f)
    {
        Matrix.perspectiveM(m, 0, yFovInDegrees, aspect, n, f);
    }
}

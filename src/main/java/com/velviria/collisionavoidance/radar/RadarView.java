package com.velviria.collisionavoidance.radar;

import android.opengl.GLES20;

import com.velviria.collisionavoidance.openglstuff.TextureShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/*
    The one textured square every sprite of the radar is drawn with. It spans -1..1, the whole
    view at scale 1, and the renderer's matrix scales, turns and moves it into place.
 */
class RadarView
{
    private static final int POSITION_COMPONENT_COUNT = 2;
    private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
    private static final int BYTES_PER_FLOAT = 4;
    private static final int STRIDE = (POSITION_COMPONENT_COUNT + TEXTURE_COORDINATES_COMPONENT_COUNT) * BYTES_PER_FLOAT;

    // X, Y, S, T as a triangle strip; the bitmap's top row is T = 0, so it lies at Y = 1
    private static final float[] VERTEX_DATA = {
            -1f, -1f, 0f, 1f,
             1f, -1f, 1f, 1f,
            -1f,  1f, 0f, 0f,
             1f,  1f, 1f, 0f
    };

    private final FloatBuffer vertexData;

    RadarView()
    {
        vertexData = ByteBuffer.allocateDirect(VERTEX_DATA.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(VERTEX_DATA);
    }

    //points the program's position and texture coordinate attributes at the square
    void bindData(TextureShaderProgram textureProgram)
    {
        vertexData.position(0);
        GLES20.glVertexAttribPointer(textureProgram.getPositionAttributeLocation(), POSITION_COMPONENT_COUNT,
                GLES20.GL_FLOAT, false, STRIDE, vertexData);
        GLES20.glEnableVertexAttribArray(textureProgram.getPositionAttributeLocation());

        vertexData.position(POSITION_COMPONENT_COUNT);
        GLES20.glVertexAttribPointer(textureProgram.getTextureCoordinatesAttributeLocation(), TEXTURE_COORDINATES_COMPONENT_COUNT,
                GLES20.GL_FLOAT, false, STRIDE, vertexData);
        GLES20.glEnableVertexAttribArray(textureProgram.getTextureCoordinatesAttributeLocation());
    }

    void draw()
    {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_DATA.length / (POSITION_COMPONENT_COUNT + TEXTURE_COORDINATES_COMPONENT_COUNT));
    }
}

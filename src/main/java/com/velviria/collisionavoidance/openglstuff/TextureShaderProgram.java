/*
 * Compiles the two embedded shader sources, links them into one GL program and caches its uniform
 * and attribute locations, all inside the constructor, so it must be built while a GL context is
 * current on the calling thread. A renderer calls useProgram, then setUniforms with the matrix and
 * texture id. It then points its vertex data at the two attribute locations from the getters
 * before drawing. A shader that fails to compile, or a program that fails to link, throws a
 * RuntimeException carrying the GL info log.
 */
package com.velviria.collisionavoidance.openglstuff;

import android.content.Context;
import android.opengl.GLES20;

/*
    The shader program every radar sprite is drawn with: the vertex shader places the square by
    the matrix, the fragment shader paints it with one texture.
 */
public class TextureShaderProgram
{
    /**
     * The vertex shader hands the texture coordinates to the fragment shader unchanged and places
     * each vertex by multiplying it with u_Matrix; the names declared here must match the strings
     * looked up in the constructor.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_Matrix;\n"
            + "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TextureCoordinates;\n"
            + "varying vec2 v_TextureCoordinates;\n"
            + "void main()\n"
            + "{\n"
            + "    v_TextureCoordinates = a_TextureCoordinates;\n"
            + "    gl_Position = u_Matrix * a_Position;\n"
            + "}\n";

    /**
     * GLES 2.0 fragment shaders have no default float precision, so the source opens by declaring
     * mediump.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D u_TextureUnit;\n"
            + "varying vec2 v_TextureCoordinates;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates);\n"
            + "}\n";

    private final int program;

    // uniform locations
    private final int uMatrixLocation;
    private final int uTextureUnitLocation;

    // attribute locations
    private final int aPositionLocation;
    private final int aTextureCoordinatesLocation;

    public TextureShaderProgram(Context context)
    {
        program = linkProgram(compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER),
                compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));

        // A name the linked program lacks, or has optimised away, yields -1, and GL ignores
        // uniform writes to location -1.
        uMatrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
        uTextureUnitLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");

        aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        aTextureCoordinatesLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
    }

    public void useProgram()
    {
        GLES20.glUseProgram(program);
    }

    /**
     * Passes the matrix and binds the texture to unit 0, which the sampler reads.
     */
    public void setUniforms(float[] matrix, int textureId)
    {
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, matrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // A sampler uniform takes the texture unit index, here 0 to match GL_TEXTURE0 above, not
        // the texture id.
        GLES20.glUniform1i(uTextureUnitLocation, 0);
    }

    public int getPositionAttributeLocation()
    {
        return aPositionLocation;
    }

    public int getTextureCoordinatesAttributeLocation()
    {
        return aTextureCoordinatesLocation;
    }

    private static int compileShader(int type, String shaderCode)
    {
        final int shaderObjectId = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderObjectId, shaderCode);
        GLES20.glCompileShader(shaderObjectId);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderObjectId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // Status 0 means compilation failed; the log is read before the shader is deleted, since
        // deletion frees it.
        if (compileStatus[0] == 0)
        {
            String log = GLES20.glGetShaderInfoLog(shaderObjectId);
            GLES20.glDeleteShader(shaderObjectId);
            throw new RuntimeException("Could not compile shader: " + log);
        }
        return shaderObjectId;
    }

    private static int linkProgram(int vertexShaderId, int fragmentShaderId)
    {
        final int programObjectId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programObjectId, vertexShaderId);
        GLES20.glAttachShader(programObjectId, fragmentShaderId);
        GLES20.glLinkProgram(programObjectId);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programObjectId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0)
        {
            String log = GLES20.glGetProgramInfoLog(programObjectId);
            GLES20.glDeleteProgram(programObjectId);
            throw new RuntimeException("Could not link program: " + log);
        }
        return programObjectId;
    }
}

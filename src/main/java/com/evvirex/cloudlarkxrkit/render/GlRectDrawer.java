/*
 * Draws one texture over the whole current viewport with a fixed two-triangle quad. The caller's
 * MVP and texture matrices and an alpha multiplier pass straight into shader uniforms. The shader
 * program is compiled and linked lazily on the first drawRgb and then reused, so every call must
 * run on the thread whose GL context built it. Vertex data lives in two shared, direct,
 * native-order buffers that GL reads at draw time.
 */
package com.evvirex.cloudlarkxrkit.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a GL_TEXTURE_2D texture on a quad from -1 to 1 at z = 0. Needs the GL context current;
 * the shader program is built on the first draw.
 */
public class GlRectDrawer {

    /**
     * Multiplies each position by uMvpMatrix and each texture coordinate by uTexMatrix. A flip
     * matrix from RendererCommon can therefore turn v into 1 - v without changing the vertex data.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMvpMatrix * aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /**
     * uAlpha scales only the sampled alpha channel and leaves rgb as sampled.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform float uAlpha;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(uTexture, vTexCoord);\n"
            + "    gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n"
            + "}\n";

    // Triangle strip, counter-clockwise seen from +z.
    private static final FloatBuffer sPositions = createBuffer(new float[]{
            -1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f});

    /**
     * Listed in the same order as the positions, so the corner at (-1, -1) samples (0, 0). With an
     * identity texture matrix, the texture's first row lands at the bottom of the viewport.
     */
    private static final FloatBuffer sTexCoords = createBuffer(new float[]{
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f});

    /**
     * Zero means the program is not built yet. buildProgram assigns it last, so a link failure
     * that throws leaves it at 0 and the next draw tries again.
     */
    private int mProgram = 0;
    private int mPositionLocation, mTexCoordLocation;
    private int mMvpMatrixLocation, mTexMatrixLocation, mAlphaLocation;

    /**
     * frameWidth and frameHeight give the texture's size; the quad fills the viewport rectangle.
     * The last argument is unused.
     */
    public void drawRgb(int textureId, float[] mvpMatrix, float[] texMatrix, float alpha,
                        int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight,
                        Object unused) {
        // Because the build is lazy, the first draw must happen where the GL context is current.
        if (mProgram == 0) {
            buildProgram();
        }
        GLES20.glUseProgram(mProgram);
        // The quad spans clip space from -1 to 1, so with an identity MVP it fills exactly this
        // rectangle.
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The sampler uniform is never set, so it keeps GL's default of unit 0, which is why the
        // texture is bound to unit 0 here.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniformMatrix4fv(mMvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glUniform1f(mAlphaLocation, alpha);

        // The attribute pointers read the shared client-side buffers from their current position,
        // which createBuffer leaves at 0.
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glVertexAttribPointer(mPositionLocation, 3, GLES20.GL_FLOAT, false, 0, sPositions);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, sTexCoords);

        // Four strip vertices make two triangles, (0,1,2) and (2,1,3), which together cover the
        // quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Throws with the program's info log when linking fails. Attribute and uniform locations are
     * then looked up once and cached for every later draw.
     */
    private void buildProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("link program failed. " + GLES20.glGetProgramInfoLog(program));
        }
        mPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        mTexCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        mMvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMvpMatrix");
        mTexMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        mAlphaLocation = GLES20.glGetUniformLocation(program, "uAlpha");
        mProgram = program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * GL reads this memory outside the Java heap, so the buffer is direct and in native byte
     * order. Each float takes 4 bytes, so 12 position floats need 48 bytes. Rewinding to 0 makes
     * GL read from the first vertex.
     */
    private static FloatBuffer createBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }
}

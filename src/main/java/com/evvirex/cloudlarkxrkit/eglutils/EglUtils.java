/*
 * Static GL cleanup helper that deletes one texture name through the GLES 2.0 array-based call.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.GLES20;

public class EglUtils {

    /**
     * Deletes a GL texture. Needs the GL context current.
     */
    public static void releseTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}

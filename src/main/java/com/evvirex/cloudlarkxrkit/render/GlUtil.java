/*
 * Uploads a Bitmap into a new GL texture with linear filtering and edge clamping. It leaves
 * nothing bound to the target afterwards, so later binds on that target cannot change the new
 * texture.
 */
package com.evvirex.cloudlarkxrkit.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class GlUtil {

    /**
     * Makes a texture bound to target holding the bitmap's pixels. Needs the GL context current.
     */
    public static int generateTexture(Bitmap bitmap, int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads mip level 0, taking the size and pixel format from the bitmap, e.g. a 960x1080
        // ARGB_8888 bitmap gives a 960x1080 RGBA texture.
        GLUtils.texImage2D(target, 0, bitmap, 0);
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }
}

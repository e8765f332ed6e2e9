/*
 * Owns one eye-sized colour texture with a framebuffer attached. initFrameBuffer creates them, and
 * render redraws them per frame: it clears, draws the decoder's texture once the stream has its
 * SPS, then lays the loading overlay on top. Render later reads the result through getTexture. All
 * calls need the GL context current.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.render.GlRectDrawer;
import com.evvirex.cloudlarkxrkit.render.GlUtil;

/**
 * One queue element's framebuffer, drawn into on the GL thread.
 */
class StreamRender {

    private final GlRectDrawer mDrawer = new GlRectDrawer();
    private final float[] mIdentityMatrix = new float[16];

    /**
     * Zero means no GL object; release resets both handles to 0, so releasing twice does nothing.
     */
    private int
            mWidth = 0, mHeight = 0,
            mTexture = 0, mFrameBuffer = 0;

    StreamRender() {
        Matrix.setIdentityM(mIdentityMatrix, 0);
    }

    // A colour texture of width x height with a framebuffer attached to it.
    void initFrameBuffer(int width, int height, Render.RenderInfo renderInfo) {
        mWidth = width;
        mHeight = height;
        // A blank bitmap gives the texture its size.
        Bitmap blank = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mTexture = GlUtil.generateTexture(blank, GLES20.GL_TEXTURE_2D);
        // texImage2D has already copied the pixels into GL, so the blank bitmap can be freed right
        // away.
        blank.recycle();

        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        mFrameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        // Attaches mip level 0 of the texture as the colour target, so drawing into this
        // framebuffer writes into mTexture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTexture, 0);
        // Unbinding leaves later draws going to the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    // hasSps: the decoder has had the stream's SPS, so textureId holds a picture.
    void render(int textureId, boolean hasSps, boolean isLeft, boolean isLast, LoadingRender loadingRender) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        // Clearing drops the previous frame. Without an SPS, the eye shows only the clear colour
        // and any loading overlay.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (hasSps) {
            mDrawer.drawRgb(textureId, mIdentityMatrix, mIdentityMatrix, 1f,
                    mWidth, mHeight, 0, 0, mWidth, mHeight, null);
        }
        // Drawn after the stream picture, so the loading screen sits on top of it.
        if (loadingRender.shoudRenderLoading()) {
            loadingRender.renderStereo(isLeft);
        }
        if (isLast) {
            // Only the last eye flushes, which submits both eyes' queued commands at once.
            GLES20.glFlush();
        }
        // Restores the default framebuffer so the host's own drawing does not land in this
        // texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    int getTexture() {
        return mTexture;
    }

    void release() {
        if (mTexture != 0) {
            EglUtils.releseTexture(mTexture);
            mTexture = 0;
        }
        if (mFrameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
            mFrameBuffer = 0;
        }
    }
}

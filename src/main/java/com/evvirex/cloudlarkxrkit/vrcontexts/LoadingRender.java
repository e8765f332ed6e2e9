/*
 * Draws a fading start logo and footer image into each eye for a fixed number of frames. The
 * constructor builds per-eye projections and requests both images through BitmapLoader, whose
 * callbacks only store the bitmap and notify. initTexure, called with a GL context current, later
 * turns the stored bitmaps into textures and computes their placement. renderStereo draws
 * whichever textures exist with the alpha from getAlpha, and release deletes the textures and
 * restarts the frame count.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import com.evvirex.cloudlarkxrkit.XrSystem;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.render.GlRectDrawer;
import com.evvirex.cloudlarkxrkit.render.GlUtil;
import com.evvirex.cloudlarkxrkit.render.RendererCommon;

public class LoadingRender {

    private static final String TAG = LoadingRender.class.getSimpleName();

    interface Callback{
        void onTextureLoaded();
    }

    private final GlRectDrawer
            mDrawer = new GlRectDrawer();

    private int
            mSurfaceWidth = 1920, mSurfaceHeight = 1080,
            mEyeSurfaceWidth = 960, mEyeSurfaceHeight = 1080;

    private int
            mBgTexture = 0;

    private Callback
            mCallback = null;

    private Bitmap
            mLogoBitmap = null;
    private int mLogoTexture = 0;

    private Bitmap
            mFooterBitmap = null;
    private int
            mFooterTexture = 0;

    /**
     * Length of the loading animation in stereo frames; the count advances once per left-eye
     * renderStereo call.
     */
    private static final int
            MAX_LOADING_COUNT = 200;

    /**
     * Center fields hold the logo's rectangle and Corner fields the footer's, in per-eye pixels,
     * filled in by initTexure from the bitmap sizes.
     */
    private int
            mCenterX = 0, mCenterY = 0, mCenterWidth = 0, mCenterHeight = 0,
            mCornerX = 0, mCornerY = 0, mCornerWidth = 0, mCornerHeight = 0,
            mFrameCount = 0;

    private float[]
            mProjectionLeftMatrix = new float[16],
            mProjectionRightMatrix = new float[16];

    private final float[] mDrawMatrix;

    LoadingRender(boolean isLeft, Render.RenderInfo renderInfo, Callback callback) {
        mSurfaceWidth = renderInfo.width;
        mSurfaceHeight = renderInfo.height;
        mEyeSurfaceWidth = renderInfo.width / 2;
        mEyeSurfaceHeight = renderInfo.height;
        mProjectionLeftMatrix = setUpFov(renderInfo.fovLeft);
        mProjectionRightMatrix = setUpFov(renderInfo.fovRight);
        final Matrix drawMatrix = new Matrix();
        drawMatrix.reset();
        // Only the left-eye instance flips; the right one keeps an identity texture matrix. The
        // three pre-ops mirror around the texture center, mapping (x, y) to (x, 1 - y).
        if (isLeft) {
            // Flip the texture vertically.
            drawMatrix.preTranslate(0.5f, 0.5f);
            drawMatrix.preScale(1f, -1f);
            drawMatrix.preTranslate(-0.5f, -0.5f);
        }
        mDrawMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(drawMatrix);
        mCallback = callback;
        BitmapLoader logoLoader = new BitmapLoader(BitmapLoader.IMAGE_START_LOGO);
        // Both callbacks run on the BitmapLoader executor thread, so texture creation waits for
        // initTexure. A failed download is only logged, and that image is then never drawn by this
        // instance.
        logoLoader.getBitmap(new BitmapLoader.Callback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                mLogoBitmap = bitmap;
                mCallback.onTextureLoaded();
            }

            @Override
            public void onFail(String msg) {
                Log.w(TAG, "get logo failed. " + msg);
            }
        });

        BitmapLoader footerLoader = new BitmapLoader(BitmapLoader.IMAGE_FOOTER_LOGO);
        footerLoader.getBitmap(new BitmapLoader.Callback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                mFooterBitmap = bitmap;
                mCallback.onTextureLoaded();
            }

            @Override
            public void onFail(String msg) {
                Log.w(TAG, "get footer failed" + msg);
            }
        });
    }

    /**
     * Turns the four half-angles in degrees into frustum extents equal to their tangents at near
     * plane 1.0. For example, 45 degrees on every side gives -1 to 1 both ways. The frustum is
     * then combined with a camera at z = 1.001 looking toward the origin with +Y up.
     */
    private float[] setUpFov(Render.FovAgl fov) {
        float left = (float) Math.tan(Math.toRadians(fov.left));
        float right = (float) Math.tan(Math.toRadians(fov.right));
        float top = (float) Math.tan(Math.toRadians(fov.top));
        float botm = (float) Math.tan(Math.toRadians(fov.bottom));

        float[] projection = new float[16];
        android.opengl.Matrix.frustumM(projection, 0, -left, right, -botm, top, 1.0f, 10.0f);

        float[] view = new float[16];
        android.opengl.Matrix.setLookAtM(view, 0, 0.0f,0.0f, 1.001f,
                0.0f,0.0f, 0.0f,
                0.0f,1.0f, 0.0f);

        float[] result = new float[16];
        android.opengl.Matrix.multiplyMM(result, 0, projection, 0, view, 0);
        return result;
    }

    /**
     * Each texture is created only when its bitmap has arrived and its id is still 0, so repeated
     * calls pick up late downloads without uploading twice.
     */
    void initTexure() {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (XrSystem.getBgBitmap() != null) {
            if (mBgTexture == 0) {
                Log.d(TAG, "init bg bit map");
                mBgTexture = GlUtil.generateTexture(XrSystem.getBgBitmap(), GLES20.GL_TEXTURE_2D);
            }
        }

        if (mLogoBitmap != null) {
            if (mLogoTexture == 0) {
                Log.d(TAG, "ini logo bitmap");
                mCenterWidth = mLogoBitmap.getWidth();
                mCenterHeight = mLogoBitmap.getHeight();
                // Centers the logo in one eye: a 400x200 logo on a 960x1080 eye gives x 280, y
                // 440.
                mCenterX = mEyeSurfaceWidth / 2 - mCenterWidth / 2;
                mCenterY = mEyeSurfaceHeight / 2 - mCenterHeight / 2;
                mLogoTexture = GlUtil.generateTexture(mLogoBitmap, GLES20.GL_TEXTURE_2D);
                Log.d(TAG, "ini logo texture finished " + mLogoTexture + " " + mCenterWidth + " " +
                        mCenterHeight + " " + mCenterX + " " + mCenterY);
            }
        }

        if (mFooterBitmap != null) {
            if (mFooterTexture == 0) {
                Log.d(TAG, "init footer bitmap");
                mCornerWidth = mFooterBitmap.getWidth();
                mCornerHeight = mFooterBitmap.getHeight();
                // The footer sits 220 px in from the eye's right edge and 170 px below its
                // vertical center, so a 200 px wide footer on 960x1080 lands at x 540, y 710.
                mCornerX = mEyeSurfaceWidth - mCornerWidth - 220;
                mCornerY = mEyeSurfaceHeight / 2 + 170;

                mFooterTexture = GlUtil.generateTexture(mFooterBitmap, GLES20.GL_TEXTURE_2D);
                Log.d(TAG, "init footer texture finised " + mFooterTexture);
            }
        }
    }

    boolean shoudRenderLoading(){
        return mFrameCount < MAX_LOADING_COUNT;
    }

    /**
     * Triangle ramp over the animation: half is 100, so frame 50 gives 0.5, frame 100 gives 1.0
     * and frame 150 gives 1 - 50/100 = 0.5, falling toward 0 by frame 199.
     */
    float getAlpha(){
        float a;
        int half = (MAX_LOADING_COUNT / 2);
        int r = (mFrameCount - half);
        if (r > 0) {
            a = 1.0f - (float) r / half;
        } else {
            a = (float) mFrameCount / half;
        }
        return a;
    }

    /**
     * Returns false once MAX_LOADING_COUNT frames have run, telling the caller to stop drawing
     * loading content. Before that it returns true even if neither texture exists yet.
     */
    boolean renderStereo(boolean isLeftEye){
        if (mFrameCount >= MAX_LOADING_COUNT)
            return false;

        if (mLogoTexture != 0){
            mDrawer.drawRgb(mLogoTexture, isLeftEye ? mProjectionLeftMatrix : mProjectionRightMatrix,
                    mDrawMatrix, getAlpha(),
                    mCenterWidth, mCenterHeight,
                    mCenterX, mCenterY,
                    mCenterWidth, mCenterHeight, null);
        }

        if (mFooterTexture != 0){
            mDrawer.drawRgb(mFooterTexture, isLeftEye ? mProjectionLeftMatrix : mProjectionRightMatrix,
                    mDrawMatrix,getAlpha(),
                    mCornerWidth, mCornerHeight,
                    mCornerX, mCornerY,
                    mCornerWidth, mCornerHeight, null);
        }

        // Counting only on the left eye keeps one count per stereo pair.
        if (isLeftEye){
            mFrameCount++;
        }
        return true;
    }

    /**
     * Bitmaps are kept, so a later initTexure recreates the textures, and the reset count restarts
     * the fade from alpha 0.
     */
    void release()
    {
        if (mBgTexture != 0) {
            EglUtils.releseTexture(mBgTexture);
            mBgTexture = 0;
        }

        if (mLogoTexture != 0){
            EglUtils.releseTexture(mLogoTexture);
            mLogoTexture = 0;
        }

        if (mFooterTexture != 0){
            EglUtils.releseTexture(mFooterTexture);
            mFooterTexture = 0;
        }

        mFrameCount = 0;
    }
}

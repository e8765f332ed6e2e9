/*
 * Host-facing entry point for the stream. The host builds it with its RenderInfo, which starts the
 * loading images, then calls init on its GL thread. For each eye it calls onFrameAvaliable and
 * then drawFrame, and finally calls release. Each frame is drawn into a queue element's
 * StreamRender framebuffer with the loading overlay on top, and drawFrame then copies that
 * framebuffer's texture to the screen. Loader threads only raise the mTexturePending flag, and GL
 * textures are created later on the GL thread.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.opengl.Matrix;

import com.evvirex.cloudlarkxrkit.render.GlRectDrawer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The start: the VR host creates it and calls it on its GL thread.
 */
public class Render implements LoadingRender.Callback {

    // One eye's field of view, in degrees.
    public static class FovAgl {
        public float left, right, top, bottom;
    }

    // The whole surface, both eyes side by side.
    public static class RenderInfo {
        public int width, height;
        public FovAgl fovLeft, fovRight;
    }

    private final RenderInfo mRenderInfo;
    private final RenderQueue mRenderQueue = new RenderQueue();
    private final LoadingRender mLoadingRender;
    private final GlRectDrawer mDrawer = new GlRectDrawer();
    /**
     * Used as both the MVP and the texture matrix, so the framebuffer texture fills the viewport
     * unchanged.
     */
    private final float[] mIdentityMatrix = new float[16];

    // Set on the loader thread when an image arrives; textures are made on the GL thread.
    private final AtomicBoolean mTexturePending = new AtomicBoolean(false);

    /**
     * Building the LoadingRender starts fetching its two images from the configured server, so
     * XrSystem's Config must be set before this constructor runs.
     */
    public Render(RenderInfo renderInfo) {
        mRenderInfo = renderInfo;
        Matrix.setIdentityM(mIdentityMatrix, 0);
        // The bitmaps need the vertical flip.
        mLoadingRender = new LoadingRender(true, renderInfo, this);
    }

    @Override
    public void onTextureLoaded() {
        // Runs on the loader's thread, where no GL context is current, so it only raises the flag
        // that onFrameAvaliable consumes on the GL thread.
        mTexturePending.set(true);
    }

    // Framebuffers of one eye's size; the kept bitmaps become textures on the next frame.
    public void init() {
        // Each eye gets half the surface width, e.g. 1920 x 1080 gives 960 x 1080 framebuffers.
        mRenderQueue.init(mRenderInfo.width / 2, mRenderInfo.height, mRenderInfo);
        // Raising the flag here lets bitmaps that loaded earlier become textures again after
        // release and init; RenderTest counts the logo texture twice.
        mTexturePending.set(true);
    }

    public void onFrameAvaliable(long frameIndex, int textureId, boolean hasSps, boolean isLeft, boolean isLast) {
        // Clears and reads in one step, so an image that arrives meanwhile is not lost.
        if (mTexturePending.getAndSet(false)) {
            mLoadingRender.initTexure();
        }
        mRenderQueue.onFrameAvaliable(frameIndex, textureId, hasSps, isLeft, isLast, mLoadingRender);
    }

    // Draws the next queued frame over one eye's viewport; its frame index, or -1 with none.
    public long drawFrame() {
        RenderQueue.RenderElement element = mRenderQueue.render();
        if (element == null) {
            return -1;
        }
        // For example, 1920 / 2 gives 960. Both eyes are drawn into a viewport at the origin that
        // is one eye's size.
        int eyeWidth = mRenderInfo.width / 2;
        mDrawer.drawRgb(element.render.getTexture(), mIdentityMatrix, mIdentityMatrix, 1f,
                eyeWidth, mRenderInfo.height, 0, 0, eyeWidth, mRenderInfo.height, null);
        long frameIndex = element.frameIndex;
        // Called after reading frameIndex, which frees the slot. The tests show that a frame
        // arriving while another waits undrawn is dropped.
        mRenderQueue.releaseFrame();
        return frameIndex;
    }

    // The image loader keeps running; init makes the GL resources again.
    public void release() {
        // Deletes GL objects, so it must run on the GL thread.
        mRenderQueue.releaseResource();
        mLoadingRender.release();
    }

    // For when the app is done with the kit: no image loads again in this process.
    public static void releaseExecutor() {
        BitmapLoader.releaseExecutor();
    }
}

/*
 * Plays the VR host against a local server. It fills XrSystem, builds a Render, waits for the
 * images, and then feeds both eyes a few frames, first without and then with a decoder picture. It
 * prints each drawn frame index, shows a dropped frame, and finally releases the GL resources and
 * the loader executor in that order.
 */
package com.evvirex.cloudlarkxrkit.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.XrSystem;
import com.evvirex.cloudlarkxrkit.render.GlUtil;
import com.evvirex.cloudlarkxrkit.vrcontexts.Render;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: does the VR host's part, under Robolectric as the Android host (GL draws nothing
 * there). Start the stand-in server first; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Config config = new Config();
        config.serverIp = "127.0.0.1";
        // The system property server.port picks the port, defaulting to 8181.
        config.serverPort = Integer.getInteger("server.port", 8181);
        XrSystem.setConfig(config);
        Bitmap background = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.DKGRAY);
        XrSystem.setBgBitmap(background);

        // Building the Render already starts the image requests, which is why the Config is set
        // first.
        Render render = new Render(renderInfo());
        render.init();
        // Give the images a moment to arrive from the server.
        Thread.sleep(1000);

        // The loading screen alone, then the decoder's picture under it.
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        int texture = GlUtil.generateTexture(picture, GLES20.GL_TEXTURE_2D);
        // Indices 0 and 1 have no SPS, so only the loading screen is drawn. Indices 2 and 3 also
        // draw the green picture.
        for (long index = 0; index < 4; index++) {
            boolean hasSps = index >= 2;
            render.onFrameAvaliable(index, texture, hasSps, true, false);
            // The left frame is drawn before the right one is queued, because a second frame
            // arriving while one waits would be dropped.
            long left = render.drawFrame();
            render.onFrameAvaliable(index, texture, hasSps, false, true);
            System.out.println("frame " + index + " hasSps " + hasSps + ": drew left " + left
                    + ", right " + render.drawFrame());
        }

        // Two frames in before one draw: the second is dropped.
        render.onFrameAvaliable(4, texture, true, true, false);
        render.onFrameAvaliable(5, texture, true, false, true);
        // Frame 5 came in while frame 4 was undrawn, so this prints 4 and then -1.
        System.out.println("frames 4 and 5 in, then drew " + render.drawFrame() + " and " + render.drawFrame());

        render.release();
        // Stops the loader's executor for good, so no later Render in this process can load
        // images.
        Render.releaseExecutor();
    }

    /** The host's surface: 1920x1080, with 45-degree fields of view. */
    public static Render.RenderInfo renderInfo() {
        Render.FovAgl fov = new Render.FovAgl();
        // One FovAgl object is shared by both eyes, so changing it changes both.
        fov.left = fov.right = fov.top = fov.bottom = 45f;
        Render.RenderInfo renderInfo = new Render.RenderInfo();
        renderInfo.width = 1920;
        renderInfo.height = 1080;
        renderInfo.fovLeft = renderInfo.fovRight = fov;
        return renderInfo;
    }
}

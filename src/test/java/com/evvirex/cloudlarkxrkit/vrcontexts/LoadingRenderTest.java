/*
 * Tests LoadingRender's loading, its texture creation, its fade timing and its flip matrix under
 * Robolectric. Outcomes are read from its log lines and its alpha, because GL draws nothing here.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import com.evvirex.cloudlarkxrkit.example.HostExample;
import com.evvirex.cloudlarkxrkit.render.RendererCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoadingRenderTest {

    @Before
    public void setUp() throws Exception {
        TestHost.serve();
    }

    /** LoadingRender's log lines that match regex. */
    static long logged(String regex) {
        // Counts captured log lines with the LoadingRender tag whose whole message matches the
        // regex.
        return ShadowLog.getLogsForTag("LoadingRender").stream()
                .filter(item -> item.msg.matches(regex)).count();
    }

    @Test
    public void loadsBothImagesMakesTheirTexturesAndDraws() throws Exception {
        CountDownLatch loaded = new CountDownLatch(2);
        // Counted down once per image callback, so two counts mean both images arrived.
        LoadingRender render = new LoadingRender(true, HostExample.renderInfo(), loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        // The eye is 1920 / 2 = 960 wide, so the centred logo's x is (960 - 400) / 2 = 280 and its
        // y is (1080 - 200) / 2 = 440.
        render.initTexure();
        render.initTexure();
        // A 400x200 logo centred in a 960x1080 eye; each texture made once.
        assertEquals(1, logged("ini logo texture finished [1-9]\\d* 400 200 280 440"));
        assertEquals(1, logged("init footer texture finised [1-9]\\d*"));
        assertTrue(render.shoudRenderLoading());
        assertTrue(render.renderStereo(true));
        assertTrue(render.renderStereo(false));
    }

    @Test
    public void fadesOverTwoHundredLeftEyeFramesAndReplaysAfterRelease() {
        LoadingRender render = new LoadingRender(true, HostExample.renderInfo(), () -> { });
        assertEquals(0f, render.getAlpha(), 1e-6f);
        // Alpha counts only left-eye calls: 100 of them raise it from 0 to 1, i.e. 0.01 each.
        for (int i = 0; i < 100; i++) {
            render.renderStereo(true);
            render.renderStereo(false);
        }
        assertEquals(1f, render.getAlpha(), 1e-6f);
        // The fade back down then starts: 50 more left frames bring the alpha to 0.5.
        for (int i = 0; i < 50; i++) {
            render.renderStereo(true);
        }
        assertEquals(0.5f, render.getAlpha(), 1e-6f);
        // The right eye does not count.
        render.renderStereo(false);
        assertEquals(0.5f, render.getAlpha(), 1e-6f);
        // After 200 left-eye frames in all, the overlay ends: shoudRenderLoading turns false and
        // renderStereo returns false for both eyes.
        for (int i = 0; i < 50; i++) {
            assertTrue(render.renderStereo(true));
        }
        assertFalse(render.shoudRenderLoading());
        assertFalse(render.renderStereo(true));
        assertFalse(render.renderStereo(false));

        // release resets the fade, so the loading screen plays again from alpha 0.
        render.release();
        assertTrue(render.shoudRenderLoading());
        assertEquals(0f, render.getAlpha(), 1e-6f);
    }

    @Test
    public void flipMatrixTurnsVIntoOneMinusV() {
        // The pre operations apply right to left: shift by -0.5, negate v, then shift back by 0.5.
        // The result is v' = 1 - v, so 0.2 becomes 0.8 and u stays 0.3.
        Matrix flip = new Matrix();
        flip.preTranslate(0.5f, 0.5f);
        flip.preScale(1f, -1f);
        flip.preTranslate(-0.5f, -0.5f);
        float[] texMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(flip);
        float[] result = new float[4];
        android.opengl.Matrix.multiplyMV(result, 0, texMatrix, 0, new float[]{0.3f, 0.2f, 0f, 1f}, 0);
        assertArrayEquals(new float[]{0.3f, 0.8f, 0f, 1f}, result, 1e-6f);
    }
}

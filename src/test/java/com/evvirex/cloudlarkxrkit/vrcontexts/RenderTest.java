/*
 * Drives Render the way a host would, with texture 0, under Robolectric. It checks frame order for
 * both eyes, the -1 result when nothing is queued, dropping a second waiting frame, and remaking
 * the logo texture after release and init.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;

import com.evvirex.cloudlarkxrkit.example.HostExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    /**
     * Matches the log line LoadingRender writes each time it creates the logo texture.
     */
    private static final String LOGO_TEXTURE = "ini logo texture finished .*";

    private Render mRender;

    @Before
    public void setUp() throws Exception {
        TestHost.serve();
        mRender = new Render(HostExample.renderInfo());
        mRender.init();
    }

    @Test
    public void framesComeOutInOrderForBothEyes() {
        for (long i = 0; i < 3; i++) {
            mRender.onFrameAvaliable(i, 0, false, true, false);
            assertEquals(i, mRender.drawFrame());
            // Only the right eye claims an SPS, so both branches of StreamRender.render run.
            mRender.onFrameAvaliable(i, 0, true, false, true);
            assertEquals(i, mRender.drawFrame());
        }
    }

    @Test
    public void dropsFrameWhileOneWaitsAndWorksAgainAfterReleaseAndInit() throws Exception {
        assertEquals(-1, mRender.drawFrame());
        mRender.onFrameAvaliable(1, 0, false, true, false);
        // Frame 2 arrives while frame 1 is still undrawn, so it is dropped and the second draw
        // returns -1.
        mRender.onFrameAvaliable(2, 0, false, false, true);
        assertEquals(1, mRender.drawFrame());
        assertEquals(-1, mRender.drawFrame());

        // Frames make the logo's texture once it has arrived.
        long deadline = System.currentTimeMillis() + 10_000;
        // The texture is made only on a later onFrameAvaliable after the loader's callback, so the
        // loop keeps sending frames for up to 10 seconds.
        while (LoadingRenderTest.logged(LOGO_TEXTURE) == 0 && System.currentTimeMillis() < deadline) {
            mRender.onFrameAvaliable(3, 0, false, true, false);
            mRender.drawFrame();
            Thread.sleep(20);
        }
        assertEquals(1, LoadingRenderTest.logged(LOGO_TEXTURE));

        // The kept bitmap becomes a texture again after release and init.
        mRender.release();
        mRender.init();
        mRender.onFrameAvaliable(4, 0, false, true, false);
        assertEquals(4, mRender.drawFrame());
        // init raised the pending flag again, so the kept bitmap was uploaded a second time.
        assertEquals(2, LoadingRenderTest.logged(LOGO_TEXTURE));
    }
}

package com.sydalix.videoplayer.renderer;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** The histogram's binning of the luminance image VideoView reads back (GL itself doesn't run here). */
@RunWith(RobolectricTestRunner.class)
public class HistogramRendererTest {

    @Test
    public void updateBinsEachPixelsRedByteAndLeavesTheBufferWhereItWas() {
        HistogramRenderer histogram = new HistogramRenderer();
        // Four RGBA pixels with R = 0, 7, 7, 255, then an incomplete one.
        ByteBuffer pixels = ByteBuffer.allocateDirect(4 * 4 + 3);
        byte[] rgba = {0, 9, 9, 9, 7, 0, 0, (byte) 255, 7, 1, 2, 3, (byte) 255, 0, 0, 0, 5, 5, 5};
        for (int i = 0; i < rgba.length; i++) {
            pixels.put(i, rgba[i]);
        }

        histogram.update(pixels);
        int[] bins = histogram.mBins;
        assertEquals(1, bins[0]);
        assertEquals(2, bins[7]);
        assertEquals(1, bins[255]);
        assertEquals(0, bins[9]);
        assertEquals(0, bins[5]);
        // glReadPixels writes the next image from the buffer's position.
        assertEquals(0, pixels.position());

        // The next image replaces the bins with a new array (render uploads only a new one).
        histogram.update(ByteBuffer.allocateDirect(8));
        assertNotSame(bins, histogram.mBins);
        assertEquals(2, histogram.mBins[0]);
        assertEquals(0, histogram.mBins[7]);
    }
}

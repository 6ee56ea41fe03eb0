import static org.junit.Assert.*;

import org.junit.Test;

/** The warp engine, through Dezo's public calls. */
public class DezoTest {

    /** A 240x40 source: red is the column, green the row, and blue 255 on odd columns only. */
    static int[] source() {
        int[] src = new int[240 * 40];
        for (int i = 0; i < src.length; i++) {
            int x = i % 240;
            src[i] = 0xff000000 | x << 16 | i / 240 << 8 | (x & 1) * 0xff;
        }
        return src;
    }

    static Dezo init(double totalYaw) {
        Dezo dezo = new Dezo();
        assertEquals(Dezo.DEZO_OK, dezo.dezoInit(source(), 240, 40, 240, 64, 48, 32, totalYaw));
        return dezo;
    }

    static int[] warp(Dezo dezo, int width, int height, double yaw, double tilt, double zoom) {
        int[] out = new int[width * height];
        assertEquals(Dezo.DEZO_OK, dezo.dezoWarp(out, width * 4, yaw, tilt, zoom));
        return out;
    }

    @Test
    public void warpTakesTheViewFromTheSourceAndWrapsTheYaw() {
        Dezo dezo = init(360);
        int[] out = warp(dezo, 64, 48, 90, 0, 40);
        // the column right of the centre is yaw 90 of 360, and the middle row is the source's
        int centre = out[24 * 64 + 32];
        assertEquals(90 / 360.0 * 239, centre >> 16 & 0xff, 1);
        assertEquals(20, centre >> 8 & 0xff, 1);
        // the top row of the view, 15 degrees up, comes from a higher row of the source
        assertEquals(9, out[32] >> 8 & 0xff, 1);
        assertArrayEquals(out, warp(dezo, 64, 48, 450, 0, 40));
        assertArrayEquals(out, warp(dezo, 64, 48, -270, 0, 40));
    }

    @Test
    public void antiAliasBlendsNeighbouringSourcePixels() {
        Dezo dezo = init(360);
        boolean blended = false;
        for (int pixel : warp(dezo, 64, 48, 90, 0, 40)) {
            assertTrue((pixel & 0xff) == 0 || (pixel & 0xff) == 0xff);
        }
        dezo.setAntiAliasFlag(true);
        for (int pixel : warp(dezo, 64, 48, 90, 0, 40)) {
            blended |= (pixel & 0xff) > 20 && (pixel & 0xff) < 235;
        }
        assertTrue(blended);
    }

    @Test
    public void resizeRendersTheNewSizeAndRefusesZero() {
        Dezo dezo = init(360);
        assertEquals(Dezo.DEZO_OK, dezo.resize(100, 30));
        for (int pixel : warp(dezo, 100, 30, 90, 0, 40)) {
            assertEquals(0xff, pixel >>> 24);
        }
        assertEquals(Dezo.DEZO_INVALIDPARAM, dezo.resize(0, 30));
    }

    @Test
    public void viewLimitsClampTiltAndZoom() {
        Dezo dezo = init(360);
        // at the widest zoom the view is as high as the source, so it cannot tilt
        double maxFov = dezo.getMaxFov(64, 48);
        assertEquals(68.7, maxFov, 0.1);
        assertEquals(0, dezo.getMaxTilt(maxFov), 1e-6);
        double maxTilt = dezo.getMaxTilt(40);
        assertTrue(maxTilt > 5);
        assertArrayEquals(warp(dezo, 64, 48, 90, maxTilt, 40), warp(dezo, 64, 48, 90, 80, 40));
        assertArrayEquals(warp(dezo, 64, 48, 90, -maxTilt, 40), warp(dezo, 64, 48, 90, -80, 40));
        assertArrayEquals(warp(dezo, 64, 48, 90, 0, 120), warp(dezo, 64, 48, 90, 0, 500));
        assertArrayEquals(warp(dezo, 64, 48, 90, 0, 1), warp(dezo, 64, 48, 90, 0, 0.1));
    }

    @Test
    public void partialPanoramaKeepsItsStartingYawWithinHalfTheTotal() {
        Dezo dezo = new Dezo();
        dezo.dezoInit(new int[400 * 400], 400, 400, 400, 320, 240, 32, 60);
        double maxFov = dezo.getMaxFov(320, 240);
        assertEquals(57, maxFov, 0.01);
        dezo.setFov(maxFov);
        assertTrue(dezo.GetStartingYaw() <= 30);
        dezo.setFov(maxFov + 1);
        assertTrue(dezo.GetStartingYaw() > 30);
        // a full cylinder again has no starting yaw
        assertEquals(Dezo.DEZO_OK, dezo.changeTotalYawDegree(360));
        assertEquals(0, dezo.GetStartingYaw(), 0);
        assertEquals(Dezo.DEZO_INVALIDPARAM, dezo.changeTotalYawDegree(10));
        assertEquals(360, dezo.getTotalYawDegree(), 1e-6);
    }

    @Test
    public void callsBeforeAGoodInitAreRefused() {
        Dezo dezo = new Dezo();
        assertEquals(Dezo.DEZO_INVALIDPARAM, dezo.dezoInit(null, 240, 40, 240, 64, 48, 32, 360));
        assertEquals(Dezo.DEZO_INVALIDPARAM, dezo.dezoInit(source(), 0, 40, 240, 64, 48, 32, 360));
        assertEquals(Dezo.DEZO_INVALIDPARAM, dezo.dezoInit(source(), 240, 40, 240, 64, -1, 32, 360));
        // no yaw to wrap over, and sources too wide or high for the 16.16 positions
        assertEquals(Dezo.DEZO_INVALIDPARAM, dezo.dezoInit(source(), 240, 40, 240, 64, 48, 32, 0));
        assertEquals(Dezo.DEZO_INVALIDPARAM, dezo.dezoInit(new int[40000 * 4], 40000, 4, 40000, 64, 48, 32, 360));
        assertEquals(Dezo.DEZO_INVALIDPARAM, dezo.dezoInit(new int[4 * 40000], 4, 40000, 4, 64, 48, 32, 360));
        assertEquals(Dezo.DEZO_NOT_INIT, dezo.dezoWarp(new int[64 * 48], 64 * 4, 0, 0, 40));
        assertEquals(Dezo.DEZO_NOT_INIT, dezo.resize(64, 48));
        assertEquals(Dezo.DEZO_NOT_INIT, dezo.changeTotalYawDegree(180));
    }
}

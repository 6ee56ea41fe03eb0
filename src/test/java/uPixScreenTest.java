/*
 * Runs the applet inside AppletFrame on a 240x40 PNG made from DezoTest.source(), then drives it
 * with dispatched AWT events and checks both its fields and the pixels it paints. Each test calls
 * start, which writes the PNG and passes image, width and height as name=value arguments, and
 * close disposes the frame afterwards. Views are read by calling paint into a BufferedImage
 * instead of the screen. The source encodes its column in red and its row in green, so a painted
 * pixel shows which source pixel it came from.
 */
import static org.junit.Assert.*;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The applet, through the stand-in host and the real uPixScreen. Needs a display. */
public class uPixScreenTest {

    /**
     * A fresh folder for each test, so newFile("pano.png") never finds an earlier file.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();
    /**
     * Stays null when a test fails before starting the host, which close checks.
     */
    AppletFrame m_host;

    /** Starts a 320x240 applet on DezoTest's source saved as a PNG panorama. */
    uPixScreen start(String... params) throws Exception {
        BufferedImage pano = new BufferedImage(240, 40, BufferedImage.TYPE_INT_RGB);
        // PNG is lossless, so the red, green and blue codes of the source survive the round trip.
        pano.setRGB(0, 0, 240, 40, DezoTest.source(), 0, 240);
        File file = m_folder.newFile("pano.png");
        ImageIO.write(pano, "png", file);
        String[] args = new String[params.length + 3];
        args[0] = "image=" + file.getPath();
        args[1] = "width=320";
        args[2] = "height=240";
        // Extra parameters such as "totalyaw=180" come after the three fixed ones.
        System.arraycopy(params, 0, args, 3, params.length);
        // init runs after pack inside start, so loadPanorama already sees the 320x240 size when it
        // sets the widest zoom.
        m_host = AppletFrame.start(args);
        // lets the window settle on the screen before the test acts on it
        new Robot().waitForIdle();
        return m_host.m_applet;
    }

    /** Paints the applet into an image of its size. */
    static BufferedImage view(uPixScreen applet) {
        BufferedImage view = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Calling paint directly renders the current yaw, tilt and zoom at once, without waiting
        // for a repaint; its first call also builds the output buffer.
        applet.paint(view.getGraphics());
        return view;
    }

    /** The pixel at (x, y) of the painted applet, as 0xRRGGBB. */
    static int pixel(uPixScreen applet, int x, int y) {
        return view(applet).getRGB(x, y) & 0xffffff;
    }

    /** Presses the mouse at the applet's centre, drags it by (dx, dy) and releases it. */
    static void drag(uPixScreen applet, int dx, int dy, int modifiers) {
        // The button mask makes the move a drag, and a Shift modifier reaches mouseDrag through
        // evt.shiftDown().
        modifiers |= InputEvent.BUTTON1_DOWN_MASK;
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, modifiers, 160, 120, 1, false));
        // A single drag event moves the whole distance, so one step of mouseDrag with scale m_zoom
        // / 320 applies it.
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_DRAGGED, 0, modifiers, 160 + dx, 120 + dy, 1, false));
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, 0, modifiers, 160 + dx, 120 + dy, 1, false));
    }

    static void mouse(java.awt.Component component, int id) {
        component.dispatchEvent(new MouseEvent(component, id, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false));
    }

    static void key(uPixScreen applet, char key) {
        // The char reaches keyDown as its key.
        applet.dispatchEvent(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(key), key));
    }

    /** Whether some pixel of the painted view has a blue between the panorama's 0 and 255. */
    static boolean blended(uPixScreen applet) {
        BufferedImage view = view(applet);
        boolean blended = false;
        for (int x = 0; x < 320; x++) {
            int blue = view.getRGB(x, 120) & 0xff;
            // Without anti-aliasing each output pixel copies one source pixel, so its blue is
            // exactly 0 or 255. The 20 to 235 band leaves room for rounding.
            blended |= blue > 20 && blue < 235;
        }
        return blended;
    }

    @After
    public void close() {
        if (m_host != null) {
            m_host.m_frame.dispose();
        }
    }

    @Test
    public void startShowsTheWarpedPanorama() throws Exception {
        uPixScreen applet = start();
        assertEquals(applet.m_dezo.getMaxFov(320, 240), applet.m_zoom, 1e-9);
        // yaw 0 puts source column 0 just right of the centre, and tilt 0 the middle row
        int centre = pixel(applet, 160, 120);
        assertEquals(0, centre >> 16, 1);
        assertEquals(20, centre >> 8 & 0xff, 1);
        // left of the centre the view wraps to the panorama's last columns
        assertEquals(239, pixel(applet, 150, 120) >> 16, 4);
    }

    @Test
    public void aPanoramaThatCannotBeLoadedGivesAMessage() throws Exception {
        // none.png is never written, so the MediaTracker reports an error and init leaves m_dezo
        // null with a message.
        m_host = AppletFrame.start(new String[] {"image=" + new File(m_folder.getRoot(), "none.png"), "width=320", "height=240"});
        uPixScreen applet = m_host.m_applet;
        assertNull(applet.m_dezo);
        assertEquals("Cannot load the panorama " + new File(m_folder.getRoot(), "none.png"), applet.m_strMessage);
        // the message is painted on the cleared background at the top left
        BufferedImage view = view(applet);
        boolean text = false;
        for (int x = 10; x < 100; x++) {
            // drawString puts its baseline at y 20, so row 15 crosses the text, while (0, 0) stays
            // the cleared background.
            text |= view.getRGB(x, 15) != view.getRGB(0, 0);
        }
        assertTrue(text);
    }

    @Test
    public void dragPansAndTiltsThePicture() throws Exception {
        uPixScreen applet = start();
        // Shift drag up by 120 gives zoom = widest * (1 - 120 / 320), 5/8 of it. At the widest
        // zoom getMaxTilt is 0, so without this step the tilt would stay clamped to 0.
        drag(applet, 0, -120, InputEvent.SHIFT_DOWN_MASK); // zoom in, so that there is room to tilt
        // dragging right brings the columns left of yaw 0, across the seam, to the centre
        double degrees = 100 * applet.m_zoom / 320;
        drag(applet, 100, 40, 0);
        // Yaw 0 minus the degrees goes negative, and setView wraps it by adding 360.
        assertEquals(360 - degrees, applet.m_yaw, 1e-9);
        int centre = pixel(applet, 160, 120);
        // Column = yaw / 360 * 239, as in DezoTest.
        assertEquals(239 * (360 - degrees) / 360, centre >> 16, 1);
        // dragging down brings the rows above the horizon to the centre
        assertTrue((centre >> 8 & 0xff) <= 17);
    }

    @Test
    public void shiftDragZoomsWithinOneAndTheWidestZoom() throws Exception {
        uPixScreen applet = start();
        double widest = applet.m_zoom;
        // Zooming in brings the right edge nearer the centre column, so its red drops.
        int edge = pixel(applet, 319, 120) >> 16;
        drag(applet, 0, -120, InputEvent.SHIFT_DOWN_MASK);
        assertTrue(applet.m_zoom < widest);
        // setView hands the clamped zoom to the engine through setFov.
        assertEquals(applet.m_zoom, applet.m_dezo.m_currentFov, 0);
        assertTrue(pixel(applet, 319, 120) >> 16 < edge - 5);
        double zoom = applet.m_zoom;
        drag(applet, 0, 30, InputEvent.SHIFT_DOWN_MASK);
        assertTrue(applet.m_zoom > zoom);
        drag(applet, 0, 1000, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(widest, applet.m_zoom, 1e-9);
        drag(applet, 0, -1000, InputEvent.SHIFT_DOWN_MASK);
        // 1000 pixels up makes the zoom negative, and setView clamps it to 1.
        assertEquals(1, applet.m_zoom, 0);
    }

    @Test
    public void partialPanoramaStopsAtItsEdges() throws Exception {
        uPixScreen applet = start("totalyaw=180");
        double startYaw = applet.m_dezo.GetStartingYaw();
        // Yaw 0 lies below the starting yaw of a partial panorama, so loadPanorama's setView
        // raised it.
        assertEquals(startYaw, applet.m_yaw, 0);
        drag(applet, 100, 0, 0);
        assertEquals(startYaw, applet.m_yaw, 0);
        assertEquals(0, pixel(applet, 0, 0) >> 16, 1);
        drag(applet, -2000, 0, 0);
        // The largest yaw keeps the view's right edge at column 239 of the 180 degrees.
        assertEquals(180 - startYaw, applet.m_yaw, 1e-9);
        assertEquals(239, pixel(applet, 319, 239) >> 16, 1);
    }

    @Test
    public void resizedViewFillsTheNewSize() throws Exception {
        uPixScreen applet = start();
        m_host.m_frame.setSize(400, 300);
        // validate lays out the frame, so the applet takes 400x300 and doLayout moves the buttons.
        // The next paint sees the new size and resizes the engine and the buffer.
        m_host.m_frame.validate();
        assertEquals(400, applet.getWidth());
        int corner = pixel(applet, 399, 299);
        assertEquals(400, applet.m_dezo.m_outputWidth);
        // A green above 30 means the bottom corner comes from the source's lowest rows, so the
        // warp fills the whole new size.
        assertTrue((corner >> 8 & 0xff) > 30);
        // doLayout puts the buttons at 300 - 24.
        assertEquals(276, applet.m_buttons[0].getY());
    }

    @Test
    public void keyHTogglesTheBlendedView() throws Exception {
        uPixScreen applet = start();
        assertFalse(blended(applet));
        key(applet, 'h');
        assertTrue(blended(applet));
        key(applet, 'h');
        assertFalse(blended(applet));
    }

    @Test
    public void keyATogglesTheFlatPanoramaAcrossTheSeam() throws Exception {
        uPixScreen applet = start();
        int[] warped = view(applet).getRGB(0, 0, 320, 240, null, 0, 320);
        key(applet, 'a');
        // yaw 0 is the seam: 60 pixels either side of the centre are 60 / 320 of the zoom away
        double columns = 60 * applet.m_zoom / 320 * 240 / 360;
        // 60 pixels left of the seam wraps to the panorama's last columns.
        assertEquals(240 - columns, pixel(applet, 100, 120) >> 16, 2);
        assertEquals(columns, pixel(applet, 220, 120) >> 16, 2);
        assertEquals(20, pixel(applet, 220, 120) >> 8 & 0xff, 1);
        key(applet, 'a');
        // The 2D view changes nothing in the warp state, so turning it off paints the same pixels
        // as before.
        assertArrayEquals(warped, view(applet).getRGB(0, 0, 320, 240, null, 0, 320));
    }

    @Test
    public void holdingZoomInZoomsUntilReleased() throws Exception {
        uPixScreen applet = start();
        double widest = applet.m_zoom;
        mouse(applet.m_buttons[uPixScreen.ZOOM_IN], MouseEvent.MOUSE_PRESSED);
        // Each 50 ms step lowers the zoom by 1, so about 6 steps pass in 300 ms.
        Thread.sleep(300);
        mouse(applet.m_buttons[uPixScreen.ZOOM_IN], MouseEvent.MOUSE_RELEASED);
        double zoom = applet.m_zoom;
        assertTrue(zoom < widest - 2);
        Thread.sleep(200);
        // Release clears m_zoomThread, which ends the loop in run.
        assertEquals(zoom, applet.m_zoom, 0);
    }

    @Test
    public void helpButtonOpensTheDialogThatAClickCloses() throws Exception {
        uPixScreen applet = start();
        mouse(applet.m_buttons[uPixScreen.HELP], MouseEvent.MOUSE_PRESSED);
        // The dialog only opens on release.
        assertNull(applet.m_dialog);
        mouse(applet.m_buttons[uPixScreen.HELP], MouseEvent.MOUSE_RELEASED);
        assertTrue(applet.m_dialog.isVisible());
        HelpCanvas help = (HelpCanvas) applet.m_dialog.getComponent(0);
        // showHelp sizes the canvas to the widest help line plus 20 and the last baseline 122 plus
        // the descent and 10.
        assertTrue(help.getWidth() > 300 && help.getHeight() > 122);
        mouse(help, MouseEvent.MOUSE_PRESSED);
        assertFalse(applet.m_dialog.isVisible());
    }

    @Test
    public void buttonTitlesShowAboveTheButtons() throws Exception {
        uPixScreen applet = start();
        mouse(applet.m_buttons[uPixScreen.ZOOM_IN], MouseEvent.MOUSE_ENTERED);
        mouse(applet.m_buttons[uPixScreen.HELP], MouseEvent.MOUSE_ENTERED);
        HelpCanvas box = applet.m_titleBox;
        assertTrue(box.isVisible());
        assertEquals("Help", box.m_strTitle);
        assertEquals(box.GetWidth(), box.getWidth());
        // showTitle puts the box's bottom at height - 28, 4 above the buttons' height - 24.
        assertEquals(applet.m_buttons[0].getY() - 4, box.getY() + box.getHeight());
        mouse(applet.m_buttons[uPixScreen.HELP], MouseEvent.MOUSE_EXITED);
        // Titles form a stack, so leaving Help brings back the title of the button entered before
        // it.
        assertEquals("Zoom in", box.m_strTitle);
        mouse(applet.m_buttons[uPixScreen.ZOOM_IN], MouseEvent.MOUSE_EXITED);
        assertFalse(box.isVisible());
    }
}

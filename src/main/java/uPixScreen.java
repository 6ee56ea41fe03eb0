import java.applet.Applet;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Stack;

/**
 * The panorama viewer applet. It loads the panorama named by the parameter image, spanning
 * totalyaw degrees (360 when absent), and shows the view that Dezo warps from it.
 */
public class uPixScreen extends Applet implements Runnable {

    // warp engine, null when the panorama could not be loaded
    Dezo m_dezo;
    // shown instead of the view when the panorama could not be loaded
    String m_strMessage;

    // the panorama and the degrees it spans
    Image m_srcImage;
    double m_totalYaw;

    // output buffer, the applet's size, shown through m_outSource
    int[] m_outPixels;
    int m_outWidth;
    int m_outHeight;
    MemoryImageSource m_outSource;
    Image m_outImage;

    // the view, in degrees
    double m_yaw;
    double m_tilt;
    double m_zoom;

    // the flat panorama is shown instead of the warped 3D view
    boolean m_2DView;

    // the last mouse position of a drag
    int m_lastX;
    int m_lastY;

    // button kinds, handed back to doButtonAction
    static final int ZOOM_IN = 0;
    static final int ZOOM_OUT = 1;
    static final int HELP = 2;

    // the buttons, none before init, and the box above them that shows the top of the titles
    // pushed by them
    ImageButton[] m_buttons = new ImageButton[0];
    HelpCanvas m_titleBox;
    Stack<String> m_titles = new Stack<>();

    // zooms by m_zoomStep degrees a step while a zoom button is held
    volatile Thread m_zoomThread;
    double m_zoomStep;

    public Dialog m_dialog;

    public void init() {
        setLayout(null);
        // placeholder art: a pressed and a released image for all buttons
        Image down = getImage(getClass().getResource("button_down.png"));
        Image up = getImage(getClass().getResource("button_up.png"));
        String[] strHelps = {"Zoom in", "Zoom out", "Help"};
        ImageButton[] buttons = new ImageButton[strHelps.length];
        for (int i = 0; i < strHelps.length; i++) {
            buttons[i] = new ImageButton(down, up, this, i, strHelps[i]);
            add(buttons[i]);
        }
        m_buttons = buttons;
        m_titleBox = new HelpCanvas(this, 2);
        m_titleBox.setVisible(false);
        add(m_titleBox);
        String strImage = getParameter("image");
        String strYaw = getParameter("totalyaw");
        m_totalYaw = (strYaw == null) ? Dezo.DEZO_FULL_CYLINDER : Double.parseDouble(strYaw);
        if (strImage == null) {
            m_strMessage = "No panorama: the parameter image is missing";
        } else if (!loadPanorama(strImage)) {
            m_strMessage = "Cannot load the panorama " + strImage;
        }
        if (m_strMessage != null) {
            showStatus(m_strMessage);
        }
    }

    /**
     * Loads the panorama, grabs its pixels and sets up the warp engine at yaw 0 (a partial
     * panorama's starting yaw), tilt 0 and the widest zoom. Returns false when the image can't
     * be loaded.
     */
    boolean loadPanorama(String strImage) {
        m_srcImage = getImage(getDocumentBase(), strImage);
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(m_srcImage, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            return false;
        }
        int width = m_srcImage.getWidth(this);
        int height = m_srcImage.getHeight(this);
        if (tracker.isErrorID(0) || width <= 0 || height <= 0) {
            return false;
        }
        int[] pixels = new int[width * height];
        PixelGrabber grabber = new PixelGrabber(m_srcImage, 0, 0, width, height, pixels, 0, width);
        try {
            if (!grabber.grabPixels()) {
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        }
        Dimension d = getSize();
        Dezo dezo = new Dezo();
        if (dezo.dezoInit(pixels, width, height, width, d.width, d.height, 32, m_totalYaw) != Dezo.DEZO_OK) {
            return false;
        }
        m_dezo = dezo;
        m_zoom = dezo.getMaxFov(d.width, d.height);
        setView();
        return true;
    }

    /**
     * Keeps the zoom, tilt and yaw within the limits that Dezo gives for the applet's size: a full
     * panorama wraps its yaw, a partial one keeps its edges out of the view.
     */
    synchronized void setView() {
        Dimension d = getSize();
        m_zoom = Math.max(1, Math.min(m_zoom, m_dezo.getMaxFov(d.width, d.height)));
        // getMaxFov may leave another zoom in the engine
        m_dezo.setFov(m_zoom);
        double maxTilt = m_dezo.getMaxTilt(m_zoom);
        m_tilt = Math.max(-maxTilt, Math.min(m_tilt, maxTilt));
        if (m_totalYaw < Dezo.DEZO_FULL_CYLINDER) {
            double startYaw = m_dezo.GetStartingYaw();
            m_yaw = Math.max(startYaw, Math.min(m_yaw, m_dezo.getTotalYawDegree() - startYaw));
        } else {
            while (m_yaw < 0.0) {
                m_yaw += m_totalYaw;
            }
            while (m_yaw >= m_totalYaw) {
                m_yaw -= m_totalYaw;
            }
        }
    }

    public boolean mouseDown(Event evt, int x, int y) {
        // the keys need the focus
        requestFocus();
        m_lastX = x;
        m_lastY = y;
        return true;
    }

    /**
     * The picture follows the mouse: the distance from the last point, in degrees of the zoom
     * over the applet's width, turns the yaw and tilt. With Shift the vertical distance zooms
     * instead, in when up and out when down.
     */
    public boolean mouseDrag(Event evt, int x, int y) {
        if (m_dezo == null) {
            return true;
        }
        double scale = m_zoom / getSize().width;
        if (evt.shiftDown()) {
            m_zoom += (y - m_lastY) * scale;
        } else {
            m_yaw -= (x - m_lastX) * scale;
            m_tilt -= (y - m_lastY) * scale;
        }
        m_lastX = x;
        m_lastY = y;
        setView();
        repaint();
        return true;
    }

    /** h toggles the slower anti-aliased 3D view, a the 2D view; either redraws at once. */
    public boolean keyDown(Event evt, int key) {
        if (m_dezo == null) {
            return false;
        }
        if (key == 'h') {
            m_dezo.setAntiAliasFlag(!m_dezo.m_antiAliasFlag);
        } else if (key == 'a') {
            m_2DView = !m_2DView;
        } else {
            return false;
        }
        repaint();
        return true;
    }

    // paint directly without clearing the background first
    public void update(Graphics g) {
        paint(g);
    }

    public synchronized void paint(Graphics g) {
        Dimension d = getSize();
        if (m_dezo == null) {
            g.clearRect(0, 0, d.width, d.height);
            g.drawString(m_strMessage, 10, 20);
            return;
        }
        if (m_outPixels == null || d.width != m_outWidth || d.height != m_outHeight) {
            // a new size: the engine and the buffer follow it
            m_dezo.resize(d.width, d.height);
            setView();
            m_outWidth = d.width;
            m_outHeight = d.height;
            m_outPixels = new int[m_outWidth * m_outHeight];
            m_outSource = new MemoryImageSource(m_outWidth, m_outHeight, m_outPixels, 0, m_outWidth);
            m_outSource.setAnimated(true);
            m_outImage = createImage(m_outSource);
        }
        if (m_2DView) {
            paint2D(g, d.width, d.height);
            return;
        }
        m_dezo.dezoWarp(m_outPixels, m_outWidth * 4, m_yaw, m_tilt, m_zoom);
        m_outSource.newPixels();
        // no observer: each newPixels would ask for another repaint, on and on
        g.drawImage(m_outImage, 0, 0, null);
    }

    /** Keeps the buttons in a row at the bottom left, also after a resize. */
    public void doLayout() {
        for (int i = 0; i < m_buttons.length; i++) {
            m_buttons[i].setLocation(4 + 24 * i, getSize().height - 24);
        }
    }

    /**
     * A zoom button zooms from its press to its release; the help button opens the help dialog
     * when released.
     */
    public void doButtonAction(int id, int kind) {
        if (kind == HELP) {
            if (id == Event.MOUSE_UP) {
                showHelp();
            }
        } else if (id == Event.MOUSE_DOWN && m_dezo != null) {
            m_zoomStep = (kind == ZOOM_IN) ? -1.0 : 1.0;
            m_zoomThread = new Thread(this);
            m_zoomThread.start();
        } else {
            m_zoomThread = null;
        }
    }

    /** Zooms a step every 50 ms, within the limits of the mouse zoom, until the button is released. */
    public void run() {
        while (m_zoomThread == Thread.currentThread()) {
            m_zoom += m_zoomStep;
            setView();
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Opens m_dialog, owned by the frame that holds the applet, sized to the help text. */
    void showHelp() {
        Container frame = getParent();
        while (!(frame instanceof Frame)) {
            frame = frame.getParent();
        }
        m_dialog = new Dialog((Frame) frame, "Help");
        HelpCanvas help = new HelpCanvas(this, 1);
        m_dialog.add(help);
        m_dialog.addNotify();
        // HelpCanvas draws its widest line from x 10 and its last one on the baseline y 122
        FontMetrics metrics = help.getFontMetrics(help.getFont());
        help.setPreferredSize(new Dimension(metrics.stringWidth("Hold <Shift> key and drag mouse up/ down to zoom in/ out") + 20,
                122 + metrics.getDescent() + 10));
        m_dialog.pack();
        m_dialog.setVisible(true);
    }

    public void PushTitle(String strTitle) {
        m_titles.push(strTitle);
        showTitle();
    }

    public void PopTitle() {
        m_titles.pop();
        showTitle();
    }

    /** Shows the top title in the box just above the buttons, or hides the box when none is left. */
    void showTitle() {
        if (m_titles.empty()) {
            m_titleBox.setVisible(false);
            return;
        }
        m_titleBox.m_strTitle = m_titles.peek();
        int height = m_titleBox.GetHeight();
        m_titleBox.setBounds(4, getSize().height - 28 - height, m_titleBox.GetWidth(), height);
        m_titleBox.setVisible(true);
        m_titleBox.repaint();
    }

    /**
     * The 2D view, with no warp: the part of the flat panorama around the yaw, zoom degrees wide
     * and centred on the tilt, scaled to the applet, in two pieces where it crosses the seam.
     */
    void paint2D(Graphics g, int width, int height) {
        int srcWidth = m_srcImage.getWidth(this);
        double pixelsPerDegree = srcWidth / m_totalYaw;
        double scale = width / (m_zoom * pixelsPerDegree);
        // on the cylinder a tilt is radius * tan(tilt) rows from the middle row
        double centreY = m_srcImage.getHeight(this) / 2.0 + Math.tan(m_tilt * Math.PI / 180.0) * pixelsPerDegree * 180.0 / Math.PI;
        int sx1 = (int) Math.round(m_yaw * pixelsPerDegree - width / scale / 2);
        int sx2 = sx1 + (int) Math.round(width / scale);
        int sy1 = (int) Math.round(centreY - height / scale / 2);
        int sy2 = sy1 + (int) Math.round(height / scale);
        if (sx1 < 0) {
            sx1 += srcWidth;
            sx2 += srcWidth;
        }
        int seamX = (int) Math.round((Math.min(sx2, srcWidth) - sx1) * scale);
        g.drawImage(m_srcImage, 0, 0, seamX, height, sx1, sy1, Math.min(sx2, srcWidth), sy2, this);
        if (sx2 > srcWidth) {
            g.drawImage(m_srcImage, seamX, 0, width, height, 0, sy1, sx2 - srcWidth, sy2, this);
        }
    }
}

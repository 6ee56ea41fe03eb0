import java.applet.Applet;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * The panorama viewer applet. It loads the panorama named by the parameter image, spanning
 * totalyaw degrees (360 when absent), and shows the view that Dezo warps from it.
 */
public class uPixScreen extends Applet {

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

    public Dialog m_dialog;

    public void init() {
        setLayout(null);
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
     * Loads the panorama, grabs its pixels and sets up the warp engine at yaw 0, tilt 0 and the
     * widest zoom. Returns false when the image can't be loaded.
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
        m_zoom = dezo.getMaxFov(d.width, d.height);
        dezo.setFov(m_zoom);
        m_dezo = dezo;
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
        if (m_outPixels == null) {
            m_outWidth = d.width;
            m_outHeight = d.height;
            m_outPixels = new int[m_outWidth * m_outHeight];
            m_outSource = new MemoryImageSource(m_outWidth, m_outHeight, m_outPixels, 0, m_outWidth);
            m_outSource.setAnimated(true);
            m_outImage = createImage(m_outSource);
        }
        m_dezo.dezoWarp(m_outPixels, m_outWidth * 4, m_yaw, m_tilt, m_zoom);
        m_outSource.newPixels();
        g.drawImage(m_outImage, 0, 0, this);
    }

    public void doButtonAction(int id, int kind) {
    }

    public void PushTitle(String strTitle) {
    }

    public void PopTitle() {
    }
}

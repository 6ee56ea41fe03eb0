// Stand-in for the browser's applet host (Java plug-in or applet viewer), none of which runs on
// this JDK. It does the host's part only: a Frame holding a new uPixScreen, the page's parameters
// from the command line (name=value), the current directory as document and code base, init()
// and start(); closing the window stops and destroys the applet.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletFrame implements AppletStub, AppletContext {

    public Frame m_frame = new Frame("uPixScreen");
    public uPixScreen m_applet = new uPixScreen();
    Hashtable<String, String> m_params = new Hashtable<>();

    public static void main(String[] args) {
        start(args);
    }

    /** Opens the frame and starts the applet; args are name=value, width and height 640x480 when absent. */
    public static AppletFrame start(String[] args) {
        AppletFrame host = new AppletFrame();
        for (String arg : args) {
            int i = arg.indexOf('=');
            host.m_params.put(arg.substring(0, i).toLowerCase(), arg.substring(i + 1));
        }
        int width = Integer.parseInt(host.m_params.getOrDefault("width", "640"));
        int height = Integer.parseInt(host.m_params.getOrDefault("height", "480"));
        uPixScreen applet = host.m_applet;
        applet.setStub(host);
        applet.setPreferredSize(new Dimension(width, height));
        host.m_frame.add(applet);
        host.m_frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        host.m_frame.pack();
        applet.init();
        applet.start();
        host.m_frame.setVisible(true);
        return host;
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        try {
            return new File(System.getProperty("user.dir")).toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public URL getCodeBase() {
        return getDocumentBase();
    }

    public String getParameter(String name) {
        return m_params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public void showStatus(String status) {
        System.out.println(status);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.<Applet>singletonList(m_applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}

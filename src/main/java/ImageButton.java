/*
 * Shows one of two images as a 20 by 20 AWT button and forwards clicks to the applet. mouseDown
 * and mouseUp each swap the shown image and call doButtonAction with the event id and the button's
 * kind, so the applet is told of both press and release. Hovering pushes this button's help text
 * onto the applet's title, and leaving pops it.
 */
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

public class ImageButton extends Canvas {

    // pressed image
    public Image m_downImage;
    // released image
    public Image m_upImage;
    // current image
    public Image m_curImage;

    // applet receiving the button actions
    uPixScreen m_applet;
    /**
     * Passed back to doButtonAction so one handler can tell the buttons apart.
     */
    int m_type;
    
    private String m_strHelp;
    
    // mouse Handlers

    @Override
    public boolean mouseEnter(Event evt, int iX, int iY) {
        // Each enter pushes one entry and each exit pops one, so the two must stay paired.
        m_applet.PushTitle(m_strHelp);
        return true;
    }
    
    @Override
    public boolean mouseExit(Event evt, int iX, int iY)  {
        m_applet.PopTitle();
        return true;
    }

    Cursor m_handCursor;
    
    /**
     * The button is fixed at 20 by 20 and images are drawn unscaled.
     */
    public ImageButton(
        Image downImage,
        Image upImage,
        uPixScreen applet,
        int kind,
        String strHelp) {
        m_upImage = upImage;
        m_downImage = downImage;
        m_type = kind;
        m_curImage = m_upImage;
        this.m_applet = applet;
        m_strHelp = strHelp;
        resize(20, 20);
        repaint();
    }
    
    public void paint(Graphics g) {
        g.drawImage(m_curImage, 0, 0, this);
    }
    
    @Override
    public boolean mouseUp(Event evt, int iX, int iY) {
        m_curImage = m_upImage;
        m_applet.doButtonAction(evt.id, m_type);
        repaint();
        return true;
    }

    // paint directly without clearing the background first
    @Override
    public void update(Graphics g) {
        paint(g);
    }
    
    @Override
    public boolean mouseDown(Event evt, int iX, int iY) {
        m_curImage = m_downImage;
        m_applet.doButtonAction(evt.id, m_type);
        repaint();
        return true;
    }

}

/*
 * Draws a small AWT panel for the applet in one of two styles, chosen by the type passed to the
 * constructor. Type 1 shows fixed help text with an OK box on a dark blue background, and type 2
 * shows m_strTitle in a bordered box sized from the font. A mouse press anywhere on it hides and
 * disposes the applet's m_dialog.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;

public class HelpCanvas extends Canvas {
    
    uPixScreen _applet;
    int _iType;
    
    public void paint1(Graphics g) {
        Color c;
        c = new Color(0xffffff);
        g.setColor(c);
        g.drawString("Drag mouse to pan/ tilt", 10, 20);
        g.drawString("Hold <Shift> key and drag mouse up/ down to zoom in/ out", 10, 36);
        g.drawString("<h> toggles slower High Quality viewing (3D view only)", 10, 52);
        g.drawString("<a> toggles 2D View (faster)/3D View (Proper warp)", 10, 68);
        c = new Color( 0x555555);
        g.setColor(c);
        g.fillRect(10, 87, 42, 20);
        c = new Color(0xffffff);
        g.setColor(c);
        g.drawString(" OK ", 20, 102);
        g.drawString("PixScreen ver 1.0.3.0", 10, 122);
    }

    public HelpCanvas(uPixScreen applet, int iType) {
        _applet = applet;
        _iType = iType;
        // Only type 1 gets a fixed background here; type 2 sets m_colBackground on every paint.
        if (_iType == 1) {
            setBackground(new Color (0x44));
        }
    }
    
    public void paint (Graphics g) {
        // Any other type paints nothing.
        switch (_iType) {
            case 1:
                paint1(g);
                break;
            case 2:
                paint2(g);
                break;
        }
    }
    
    public int GetHeight() {
        // getGraphics returns null until the canvas is displayable, so this sizing works only once
        // the canvas is shown.
        Graphics g = getGraphics();
        int i = g.getFontMetrics().getHeight() + m_iXLead;
        g.dispose();
        return i;
    }
    
    public int GetWidth() {
        Graphics g = getGraphics();
        int i = g.getFontMetrics().stringWidth(m_strTitle) + m_iXLead;
        g.dispose();
        return i;
    }

    /**
     * The whole canvas acts as the OK button, not just the drawn box.
     */
    public boolean mouseDown(Event evt, int iX, int iY) {
        _applet.m_dialog.setVisible(false);
        _applet.m_dialog.dispose();
        return true;
    }
    
    public String m_strTitle = "";
    public Color m_colBorder = new Color (0x666666);
    public Color m_colForeground = new Color (0xffffff);
    public Color m_colBackground = new Color (0x888888);
    
    /**
     * Padding added to the text size, half of it on each side of the title.
     */
    private int m_iXLead = 0x04;
    
    public void paint2(Graphics g) {
        setBackground(m_colBackground);
        g.clearRect(0, 0, GetWidth(), GetHeight());
        g.setColor(m_colBorder);
        g.drawRect(0, 0, GetWidth() - 1, GetHeight() - 1);
        g.setColor(m_colForeground);
        g.drawString (m_strTitle, m_iXLead / 2, GetHeight() - m_iXLead / 2 - 2);
    }
}

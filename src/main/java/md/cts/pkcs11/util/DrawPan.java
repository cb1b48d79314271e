/*
 * Swing panel that shows a page image with a red rectangle on it. init copies the image into a
 * background ARGB image the panel owns, drawToBackground paints the image over that background
 * again and outlines a rectangle centred on a point, and paintComponent draws the background once
 * init has run.
 */
package md.cts.pkcs11.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/*
 Drawing panel used by the DrawingPanel class
 */
public final class DrawPan extends JPanel {

    private BufferedImage backgroundImg;

    public void init(int w,int h,BufferedImage image) {
        backgroundImg = new BufferedImage(w,h, BufferedImage.TYPE_INT_ARGB);
        Graphics g = backgroundImg.getGraphics();
        g.drawImage(image, 0, 0, this);
        g.dispose();
    }

    public void drawToBackground(BufferedImage image, int x, int y, int w, int h) {
        Graphics g = backgroundImg.getGraphics();
        g.setColor(Color.RED);
        g.drawImage(image, 0, 0, this);
        // Painting the full image first erases the previous rectangle. Centring example: x=175,
        // y=607, w=147, h=42 gives a top-left corner of (102, 586).
        Point topLeft = new Point(x - (w / 2), y - (h / 2));
        g.drawRect(topLeft.x, topLeft.y, w, h);
        g.dispose();
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (backgroundImg != null) {
            g.drawImage(backgroundImg, 0, 0, this);
            g.setColor(Color.RED);
        }
    }
}

/*
 * Shows one page of a PDF in a Swing panel, scaled so the page height fills the panel, and draws a
 * fixed-size red box that the user places by clicking or dragging. The constructor loads the
 * document and reads the first page's crop box into w and h. paintComponent renders the current
 * page and then draws the box in panel pixels. Wheel turns and movePage shift the zero-based page
 * index, clamped to the page range. getSigPoint maps the box corner back to page units, with the
 * origin at the bottom left.
 */
package md.cts.melvebex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public final class PdfDraw extends JPanel {
    /**
     * Crop box size of the first page in PDF units; both stay 0 if loading fails.
     */
    public final float w;
    public final float h;
    private PDDocument document;
    private PDFRenderer renderer;
    /**
     * Zero-based page index; pageCount stays 0 if the document does not load.
     */
    private int pageCount = 0;
    private int pageNum = 0;
    
    /**
     * Red box size in panel pixels; rx and ry are its top-left corner, starting at (40, 30).
     */
    private final int rw = 200;
    private final int rh = 60;
    private int rx = 40;
    private int ry = 30;
    
    /**
     * Called after a wheel page change so the owner can update a page label; null means no
     * listener.
     */
    private Event event;

    public PdfDraw(InputStream input) {
        float cbw = 0;
        float cbh = 0;
        
        // Any loading failure is only printed and leaves renderer null, so the panel then paints
        // just the red box.
        try {
            document = PDDocument.load(input);
            pageCount = document.getNumberOfPages();
            renderer = new PDFRenderer(document);
            // Only the first page sets w and h, so later pages of another size are scaled with the
            // same figures.
            PDPage page = document.getPage(pageNum);
            PDRectangle cropBox = page.getCropBox();
            cbw = cropBox.getWidth();
            cbh = cropBox.getHeight();
        } 
        catch (Exception ex) { System.err.println("PdfDraw " + ex); }
        
        w = cbw;
        h = cbh;
        
        addMouseWheelListener((MouseWheelEvent ev) -> {
            // Each wheel notch moves one page. For example, on index 3 of 5 pages two notches give
            // 5, which clamps to 4.
            int steps = ev.getWheelRotation();
            pageNum += steps;
            // The clamps run in this order so that with pageCount 0 the index first drops to -1
            // and then returns to 0.
            if (pageNum >= pageCount) pageNum = pageCount - 1;
            if (pageNum < 0) pageNum = 0;
            repaint();
            if (event != null ) event.run();
        });
        
        MouseAdapter ma = new RedMouseAdapter();
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }    

    public interface Event {
        public void run();
    }    
    
    public void setEventListener(Event event) {
        this.event = event;
    }
    
    public void close() {
        try {
            if (document != null) document.close();
        } 
        catch (IOException ex) { System.err.println("close " + ex); }
    }
    
    /**
     * page is an offset, not a page number; unlike the wheel path, this does not run the event
     * listener.
     */
    public void movePage(int page) {
        pageNum += page;
        if (pageNum >= pageCount) pageNum = pageCount - 1;
        if (pageNum < 0) pageNum = 0;

        repaint();
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * One-based for display.
     */
    public int getCurrentPage() {
        return pageNum + 1;
    }
    
    /**
     * Scale is page height over panel height, and y is flipped because PDF y grows upward; with h
     * 842 and a panel 421 high, a box at (40, 30) gives (80, 782).
     */
    public Point getSigPoint() {
        float scale = h / getHeight();
        return new Point((int) (rx * scale), (int) (h - (ry * scale)));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform origTransform = g2.getTransform();
        // The page height fits the panel height; the width follows the page's aspect ratio.
        float scale = getHeight() / h;
        if (renderer != null) {
            try { renderer.renderPageToGraphics(pageNum, g2, scale); }
            catch (Exception ex) { System.err.println("paintComponent " + ex); }
        }
        
        // The renderer can leave clip, transform and paint mode changed, so they are reset before
        // drawing the box in plain panel pixels.
        g2.setClip(null);
        g2.setTransform(origTransform);
        g2.setPaintMode();
        g2.setColor(Color.RED);
        g2.drawRect(rx, ry, rw, rh);
    }

    private final class RedMouseAdapter extends MouseAdapter {
        
        /**
         * Centres the box on the pointer and keeps it inside the panel; in a 600x800 panel a click
         * at (590, 10) gives rx 399 and ry 0.
         */
        private void calculate(int x, int y) {
            rx = x - (rw / 2);
            ry = y - (rh / 2);
            
            if (rx < 0) rx = 0;
            if (ry < 0) ry = 0;
            
            int mw = getWidth() - rw - 1;
            int mh = getHeight() - rh - 1;

            if (rx > mw) rx = mw;
            if (ry > mh) ry = mh;
            
            PdfDraw.this.repaint();
        }
        
        @Override
        public void mousePressed(MouseEvent ev) { calculate(ev.getX(), ev.getY()); }

        @Override
        public void mouseReleased(MouseEvent ev) { calculate(ev.getX(), ev.getY()); }

        @Override
        public void mouseDragged(MouseEvent ev) { calculate(ev.getX(), ev.getY()); }
    }    
}

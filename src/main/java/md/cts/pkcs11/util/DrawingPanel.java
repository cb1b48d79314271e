/*
 * Renders a PDF page as a scaled preview in a window where the user drags a red rectangle to place
 * a signature, moves between pages, and then accepts, declines an appearance or closes the window.
 * init loads the PDF through openDoc and initDocument, builds the frame, and puts the rectangle at
 * a default spot near the bottom; mouse handlers move it and record finalPoint in preview pixels.
 * Accept, No Appearance and closing the window each notify the passed mutex and dispose the frame,
 * so a thread waiting on that mutex can then read getLastPoint, getFinalPage and getAppearance,
 * and call close to release the document.
 */
package md.cts.pkcs11.util;

import com.itextpdf.text.BadElementException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 PDF preview window for choosing the signature position
 */
public final class DrawingPanel {

    private static final Logger logger = LoggerFactory.getLogger(DrawingPanel.class);

    /**
     * Loaded by openDoc and kept open for rendering pages and for getLastPoint until close runs.
     */
    private PDDocument document;

    /**
     * Zero-based index of the page on view; the page field, both arrow buttons and the combo box
     * all set it.
     */
    private int page = 0;

    private int totalPageDocument;

    private BufferedImage image;

    /**
     * Centre of the chosen rectangle in preview pixels, the value getLastPoint converts to page
     * coordinates.
     */
    private Point finalPoint;

    /**
     * Mirrors the checkbox; init reads it after showing the frame to choose between redrawing at
     * the kept finalPoint and resetting to the default position.
     */
    private boolean saveState;

    private JComboBox<String> comboBox;

    /**
     * Starts true and becomes false only through the No Appearance button.
     */
    private boolean appearance = true;

    private DrawPan drawPanel;

    /**
     * Size of the current preview image, refreshed each time initDocument renders a page.
     */
    private int imgW;
    private int imgH;

    /**
     * Rectangle size in preview pixels, fixed at 147 by 42 in initDocument.
     */
    private int sigW;
    private int sigH;

    /**
     * First point seen while dragging; later drag events redraw only when at least 5 pixels away
     * from it on either axis.
     */
    private Point globalPoint;

    /*
     * Close resource
     */
    public void close() {
        try {
            document.close();
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    /*
     * Load the PDF and set up the drawing panel
     */
    private void openDoc(String pdfPath) {
        File inputfile = new File(pdfPath);
        try {
            document = PDDocument.load(inputfile);
        } catch (IOException ex) {
            // On a load failure the error is logged and the method returns before any page is
            // rendered or the panel is built.
            logger.error("",ex);
            return;
        }

        totalPageDocument = document.getNumberOfPages();

        try {
            // Rendering must come first, because initComponents and drawPanel.init below read
            // image, imgW and imgH.
            initDocument(page);
        } catch (IOException | BadElementException ex) {
            logger.error("", ex);
        }

        drawPanel = new DrawPan();

        initComponents();
        // init image panel
        drawPanel.init(imgW, imgH, image);
        MyMouseAdapter mouseAdapter = new MyMouseAdapter();

        drawPanel.addMouseMotionListener(mouseAdapter);
        drawPanel.addMouseListener(mouseAdapter);
    }

    /*
     * Render the given page into the preview image
     */
    private void initDocument(int page) throws IOException, BadElementException {
        float height = document.getPage(page).getMediaBox().getHeight();
        float width = document.getPage(page).getMediaBox().getWidth();
        PDFRenderer pdfRenderer = new PDFRenderer(document);
        // Renders at 300 DPI, then scales the result down to three quarters of the media box size.
        BufferedImage desiredImage = pdfRenderer.renderImageWithDPI(page, 300, ImageType.RGB);

        // Width is rounded, multiplied by 0.75 and truncated: a 595 by 842 box gives a 446 by 631
        // image.
        BufferedImage newImage = new BufferedImage((int) (Math.round(width) * 0.75), (int) (Math.round(height) * 0.75), BufferedImage.TYPE_INT_RGB);
        Graphics g = newImage.createGraphics();
        g.drawImage(desiredImage, 0, 0, (int) (Math.round(width) * 0.75), (int) (Math.round(height) * 0.75), null);
        g.dispose();

        final int sigWidth = 147;
        final int sigHeight = 42;

        image = newImage;

        this.imgW = image.getWidth();
        this.imgH = image.getHeight();

        this.sigW = sigWidth;
        this.sigH = sigHeight;
    }

    /*
     * Get final point
     */
    public Point getLastPoint() {
        float pageHeight = document.getPage(page).getMediaBox().getHeight();
        // Scales preview pixels up by a quarter using integer division and flips y to the
        // bottom-up PDF axis. With the default point (175, 607) on a page 842 tall: x = 175 + 43 =
        // 218, y = 842 - (607 + 151) = 84.
        return new Point(finalPoint.x + (finalPoint.x / 4), Math.round(pageHeight) - (finalPoint.y + (finalPoint.y / 4)));
    }

    /*
     * Get final page
     */
    public int getFinalPage() {
        // Converts the zero-based page index to a one-based page number.
        return page + 1;
    }

    /*
     * Get appearance
     */
    public boolean getAppearance() {
        return appearance;
    }

    private void initComponents() {
        // The preferred size equals the preview image, so the scroll pane can scroll over the
        // whole page; the layout holds only gaps, no child components.
        drawPanel.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        GroupLayout p2Layout = new GroupLayout(drawPanel);
        drawPanel.setLayout(p2Layout);
        p2Layout.setHorizontalGroup(
                p2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 279, Short.MAX_VALUE)
        );
        p2Layout.setVerticalGroup(
                p2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 174, Short.MAX_VALUE)
        );
    }

    public void init(String pdfPath, Object mutex) {

        // Loads and renders page 0 before any widget is built, since the page field, buttons and
        // combo box read totalPageDocument and the preview.
        openDoc(pdfPath);

        final JFrame frame = new JFrame("Pdf Preview");
        frame.setAlwaysOnTop(true);
        DragListener dragListener = new DragListener();
        frame.addMouseListener(dragListener);
        frame.addMouseMotionListener(dragListener);

        frame.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                // NOOP
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                // NOOP
            }

            @Override
            public void componentShown(ComponentEvent e) {
                // NOOP
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                // NOOP
            }
        });
        // Setting Frame Icon
        frame.setIconImage(Toolkit.getDefaultToolkit().getImage(DrawingPanel.class.getResource("/applogo.png")));
        JScrollPane scrollPane = new JScrollPane(drawPanel);

        JPanel navigationPanel = new JPanel();
        JPanel buttonPanel = new JPanel();
        JButton buttonAccept = new JButton("Accept");
        JButton buttonNoSignatureImage = new JButton("No Appearance");
        JButton buttonDefault = new JButton("Default");
        JTextField selectPage = new JTextField();
        selectPage.setText("1");
        JLabel totalPage = new JLabel();
        JButton backButton = new JButton();
        JButton nextButton = new JButton();


        // init panel
        selectPage.setBorder(null);
        selectPage.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        selectPage.setPreferredSize(new Dimension(32, 20));
        selectPage.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                // A non-digit key has every occurrence of its character removed from the field. A
                // digit that makes the number exceed the page count, or leaves it 0, is removed the
                // same way.
                boolean isDigit = Character.isDigit(evt.getKeyChar());
                if (isDigit) {
                    if (Integer.parseInt(selectPage.getText()) > totalPageDocument || Integer.parseInt(selectPage.getText()) < 1) {
                        selectPage.setText(selectPage.getText().replace("" + evt.getKeyChar(), ""));
                    } else {
                        try {
                            // For a valid number in a 5-page document, typing 3 sets page to 2,
                            // renders that page again, redraws the rectangle at finalPoint and
                            // leaves both buttons enabled, since 2 > 0 and 3 < 5.
                            page = Integer.parseInt(selectPage.getText()) - 1;
                            initDocument(page);
                            drawPanel.drawToBackground(image, finalPoint.x, finalPoint.y, sigW, sigH);
                            backButton.setEnabled(page > 0);
                            nextButton.setEnabled(page + 1 < totalPageDocument);
                        } catch (IOException | BadElementException e) {
                            logger.error("init", e);
                        }
                    }
                } else {
                    selectPage.setText(selectPage.getText().replace("" + evt.getKeyChar(), ""));
                }
            }
        });

        backButton.setEnabled(false);
        backButton.setText("<");
        backButton.addActionListener(evt -> {
            // Steps one page back: from index 1 it moves to 0, shows "1" and disables back, while
            // next is enabled whenever a later page exists.
            if (page - 1 >= 0) {
                try {
                    page--;
                    initDocument(page);
                    drawPanel.drawToBackground(image, finalPoint.x, finalPoint.y, sigW, sigH);
                    selectPage.setText("" + (page + 1));
                    if (page == 0) {
                        backButton.setEnabled(false);
                    }
                    if (page + 1 < totalPageDocument) {
                        nextButton.setEnabled(true);
                    }
                } catch (IOException | BadElementException e) {
                    logger.error("init", e);
                }
            }
        });

        // A single-page document starts with next disabled; back starts disabled because page is
        // 0.
        if (totalPageDocument == 1) {
            nextButton.setEnabled(false);
        }
        nextButton.setText(">");
        nextButton.addActionListener(evt -> {
            // Steps forward while a later page exists; reaching the last page disables next, and
            // any forward step enables back.
            if (page + 1 < totalPageDocument) {
                try {
                    page++;
                    initDocument(page);
                    drawPanel.drawToBackground(image, finalPoint.x, finalPoint.y, sigW, sigH);
                    selectPage.setText("" + (page + 1));
                    if (page + 1 == totalPageDocument) {
                        nextButton.setEnabled(false);
                    }
                    if (page + 1 > 0) {
                        backButton.setEnabled(true);
                    }
                } catch (IOException | BadElementException e) {
                    logger.error("init", e);
                }
            }
        });
        totalPage.setHorizontalAlignment(JLabel.LEFT);
        totalPage.setText("/ " + totalPageDocument);

        JCheckBox checkBox = new JCheckBox("Save signature position");
        comboBox = new JComboBox<>();
        // Items are the zero-based labels "0" to n-1, so the selected index is used directly as
        // the page.
        for (int i = 0; i < totalPageDocument; i++) {
            comboBox.addItem(Integer.toString(i));
        }

        comboBox.addActionListener(evt -> {
            try {
                page = comboBox.getSelectedIndex();
                initDocument(page);
                drawPanel.drawToBackground(image, finalPoint.x, finalPoint.y, sigW, sigH);
            } catch (IOException | BadElementException e) {
                logger.error("init", e);
            }
        });

        // saveState stays true only while the box is ticked.
        checkBox.addItemListener(e -> saveState = e.getStateChange() == ItemEvent.SELECTED);

        buttonNoSignatureImage.addActionListener(e -> {
            appearance = false;

            try {
                // notify must run while holding the mutex's monitor, otherwise Object.notify
                // throws IllegalMonitorStateException.
                synchronized (mutex) {
                    mutex.notify();
                }
            } catch (Exception ex) {
                logger.error("",ex);
            }
            frame.dispose();
        });

        buttonAccept.addActionListener(e -> {
            // With no recorded position, Accept falls back to the default point, which for the
            // 42-pixel rectangle height is (175, imgH - 24), e.g. (175, 607) for a 631-pixel-high
            // preview.
            if (finalPoint == null) {
                finalPoint = new Point(175, imgH - sigH - 10 + 28);
            }

            try {
                synchronized (mutex) {
                    mutex.notify();
                }
            } catch (Exception ex) {
                logger.error("",ex);
            }
            frame.dispose();
        });

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    synchronized (mutex) {
                        // Closing the window resets finalPoint to the default position, discarding
                        // any dragged choice, before notifying.
                        finalPoint = new Point(175, imgH - sigH - 10 + 28);
                        mutex.notify();
                    }
                } catch (Exception ex) {
                    logger.error("mutex.notify",ex);
                }
                e.getWindow().dispose();
            }
        });

        navigationPanel.add(selectPage);
        navigationPanel.add(totalPage);
        navigationPanel.add(backButton);
        navigationPanel.add(nextButton);
        navigationPanel.add(checkBox);

        buttonPanel.add(buttonAccept);
        buttonPanel.add(buttonNoSignatureImage);

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(navigationPanel, BorderLayout.NORTH);
        frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
        frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        frame.pack();
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
        frame.getRootPane().setDefaultButton(buttonAccept); // Enter - default button
        // saveState is false for a new instance, so the rectangle is drawn at the default point,
        // which is then stored as finalPoint; only an instance whose box was ticked during an
        // earlier init keeps its previous point.
        if (saveState) {
            drawPanel.drawToBackground(image, finalPoint.x, finalPoint.y, sigW, sigH);
            checkBox.setSelected(saveState);
        } else {
            checkBox.setSelected(false);
            drawPanel.drawToBackground(image, 175, imgH - sigH - 10 + 28, sigW, sigH);
            finalPoint = new Point(175, imgH - sigH - 10 + 28);
        }
    }

    /**
     * Moves the preview rectangle with the mouse on the page panel: press and drag redraw it, and
     * release stores the release point as finalPoint.
     */
    private class MyMouseAdapter extends MouseAdapter {
        @Override
        public void mouseDragged(MouseEvent evt) {
            if (globalPoint != null) {
                // From a stored point of (100, 100), a drag to (103, 104) is ignored, while a drag
                // to (105, 100) redraws the rectangle.
                if (Math.abs(evt.getX() - globalPoint.x) >= 5 || Math.abs(evt.getY() - globalPoint.y) >= 5) {
                    drawPanel.drawToBackground(image, evt.getX(), evt.getY(), sigW, sigH);
                }
            } else {
                globalPoint = evt.getPoint();
                drawPanel.drawToBackground(image, globalPoint.x, globalPoint.y, sigW, sigH);
            }
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
            drawPanel.drawToBackground(image, evt.getX(), evt.getY(), sigW, sigH);
            // Only release records the choice; pressing or dragging alone leaves finalPoint
            // unchanged.
            finalPoint = new Point(evt.getX(), evt.getY());
        }

        @Override
        public void mousePressed(MouseEvent evt) {
            drawPanel.drawToBackground(image, evt.getX(), evt.getY(), sigW, sigH);
        }
    }

    /**
     * Moves the preview frame while the mouse drags it.
     */
    private static class DragListener extends MouseAdapter {
        /**
         * Press point in the component's own coordinates, set before any drag.
         */
        private Point start;

        @Override
        public void mousePressed(MouseEvent evt) {
            start = evt.getPoint();
        }

        @Override
        public void mouseDragged(MouseEvent evt) {
            java.awt.Component frame = evt.getComponent();
            Point location = frame.getLocation();
            // Shifts the component by how far the pointer moved from the press point, so the
            // grabbed spot stays under the cursor.
            frame.setLocation(location.x + evt.getX() - start.x, location.y + evt.getY() - start.y);
        }
    }

}

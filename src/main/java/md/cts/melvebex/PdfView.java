/*
 * Opens a PDF file in a modal dialog so the user can choose a page and a place for a visible
 * signature, then reports that choice. The constructor builds the dialog with a PdfDraw in the
 * centre and page controls and buttons below. It sizes the dialog to the page and blocks in
 * setVisible until the dialog closes, so the getters are meant for after the constructor returns.
 * Accept leaves appearance true; No Appearance and Escape set it false.
 */
package md.cts.melvebex;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public final class PdfView {
    private final JDialog dlg;
    private PdfDraw draw;
    /**
     * True unless the user chose No Appearance or pressed Escape; saveState mirrors the checkbox.
     */
    private boolean appearance = true;
    private boolean saveState;

    public PdfView(String fileName) throws IOException {
        Path path = Paths.get(fileName);
        // The stream is handed to PdfDraw, which loads the document from it.
        InputStream input = Files.newInputStream(path);

        // A null owner with APPLICATION_MODAL blocks the rest of the application, so
        // setVisible(true) below does not return until the dialog is hidden or disposed.
        dlg = new JDialog(null, path.getFileName().toString(), Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setAlwaysOnTop(true);
        dlg.setIconImage(Toolkit.getDefaultToolkit().getImage(PdfView.class.getResource("/applogo.png")));

        init(input);

        // pack comes before getInsets because the frame insets are only known once the dialog is
        // displayable.
        GraphicsConfiguration gc = dlg.getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();
        Insets insets = dlg.getToolkit().getScreenInsets(gc);
        dlg.pack();
        Insets dlgInset = dlg.getInsets();

        int x = bounds.x + insets.left;
        int y = bounds.y + insets.top;
        int w = bounds.width - (insets.left + insets.right + dlgInset.left + dlgInset.right);
        // The height is the usable screen height less the frame borders and 15 more pixels.
        int h = bounds.height - (insets.top + insets.bottom + dlgInset.top + dlgInset.bottom + 15);

        // The width keeps the page's aspect ratio and the dialog is centred; an A4 page (595x842)
        // at h 800 gives a scale near 0.95 and a width near 565.
        float scale = h / draw.h;
        float drawWidth = draw.w * scale;
        x += (int) ((w - drawWidth) / 2);
        w = (int) drawWidth;

        dlg.setBounds(x, y, w, h);
        dlg.setVisible(true);
    }
    
    public boolean getAppearance() {
        return appearance;
    }

    /**
     * Page units come from the first page's crop box, computed from the panel height at the time
     * of the call.
     */
    public Point getSigPoint() {
        return draw.getSigPoint();
    }
    
    /**
     * One-based page number.
     */
    public int getFinalPage() {
        return draw.getCurrentPage();
    }

    private void init(InputStream input) {
        // Escape closes the document and hides the dialog; like No Appearance, it signs without
        // the visible appearance.
        dlg.getRootPane().registerKeyboardAction((ActionEvent e) -> {
            appearance = false;
            draw.close();
            dlg.setVisible(false);
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        Container pane = dlg.getContentPane();

        // Created before initCom because initCom reads its page count and sets its listener.
        draw = new PdfDraw(input);
        pane.add(draw, BorderLayout.CENTER);
        
        initCom(pane);
    }

    private void initCom(Container pane) {
        // The page label, arrows and checkbox go at the bottom left, and Accept and No Appearance
        // in the centre.
        JPanel panel1 = new JPanel(new BorderLayout());
        pane.add(panel1, BorderLayout.PAGE_END);

        JPanel panel2 = new JPanel();
        panel1.add(panel2, BorderLayout.LINE_START);

        JPanel panel3 = new JPanel();
        panel1.add(panel3, BorderLayout.CENTER);

        JButton buttonAccept = new JButton("Accept");
        panel3.add(buttonAccept);

        JButton buttonNoSignatureImage = new JButton("No Appearance");
        panel3.add(buttonNoSignatureImage);

        JLabel totalPage = new JLabel();
        totalPage.setHorizontalAlignment(SwingConstants.LEFT);
        // Starts on page 1 to match PdfDraw's index 0; a document that failed to load shows "1 /
        // 0".
        totalPage.setText("1 / " + draw.getPageCount());
        panel2.add(totalPage);

        JButton backButton = new JButton();
        backButton.setText("<");
        panel2.add(backButton);

        JButton nextButton = new JButton();
        nextButton.setText(">");
        panel2.add(nextButton);
        
        JCheckBox checkBox = new JCheckBox("Save signature position");
        panel2.add(checkBox);
        
        // Wheel changes arrive here; the arrow buttons update the label themselves because
        // movePage does not run this listener.
        draw.setEventListener(() -> {
            totalPage.setText(draw.getCurrentPage() + " / " + draw.getPageCount());
        });
        backButton.addActionListener((ActionEvent ev) -> {
            draw.movePage(-1);
            totalPage.setText(draw.getCurrentPage() + " / " + draw.getPageCount());
        });

        nextButton.addActionListener((ActionEvent ev) -> {
            draw.movePage(1);
            totalPage.setText(draw.getCurrentPage() + " / " + draw.getPageCount());
        });
        buttonAccept.addActionListener((ActionEvent ev) -> {
            // dispose ends the modal wait and leaves appearance true.
            dlg.dispose();
        });
        buttonNoSignatureImage.addActionListener((ActionEvent ev) -> {
            appearance = false;
            dlg.dispose();
        });
        checkBox.addItemListener((ItemEvent e) -> {
            // Set on every toggle, so it always matches the box.
            saveState = e.getStateChange() == ItemEvent.SELECTED;
        });
    }
}

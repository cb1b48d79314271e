package md.cts.pkcs11.util;

import java.awt.GraphicsEnvironment;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the user that a PDF file is password protected and cannot be opened for signing.
 */
public class PdfProtectedDialog {

    private static final Logger logger = LoggerFactory.getLogger(PdfProtectedDialog.class);

    /**
     * Shows the message; without a screen it is only logged.
     */
    public void init() {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        String message = bundle.getString("pdf.protected.message");

        logger.warn(message);

        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        JOptionPane.showMessageDialog(null, message, bundle.getString("pdf.protected.title"), JOptionPane.WARNING_MESSAGE);
    }
}

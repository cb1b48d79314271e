package md.cts.pkcs11.util;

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
     * Logs the message and shows it in a warning window.
     */
    public void init() {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        String message = bundle.getString("pdf.protected.message");

        logger.warn(message);
        JOptionPane.showMessageDialog(null, message, bundle.getString("pdf.protected.title"), JOptionPane.WARNING_MESSAGE);
    }
}

package md.cts.moldsign.msccm;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.AbstractWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tab of the main screen: a form of labelled rows, a status line, and the running of workers.
 */
public abstract class TabPanel extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(TabPanel.class);

    protected final ResourceBundle resource = ResourceBundle.getBundle("translations");
    /** The outcome of the last operation. */
    protected final JLabel status = new JLabel(" ");
    private final JPanel form = new JPanel(new GridBagLayout());
    private int rows;

    protected TabPanel() {
        super(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(form, BorderLayout.NORTH);
        add(status, BorderLayout.SOUTH);
    }

    /**
     * Takes the file named on the command line for an operation of this tab.
     *
     * @param operation the operation, e.g. "-sign", trimmed and lower case
     * @param fileName the file
     */
    public abstract void setSelectedFile(String operation, String fileName);

    /** The translation of key, or key itself when the bundle has none. */
    protected String text(String key) {
        return resource.containsKey(key) ? resource.getString(key) : key;
    }

    /** Adds a row: the translated label (none for null) and the components side by side. */
    protected void addRow(String labelKey, JComponent... components) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = rows++;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(labelKey == null ? "" : text(labelKey)), c);
        JPanel line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
        for (JComponent component : components) {
            line.add(component);
            line.add(Box.createHorizontalStrut(5));
        }
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(line, c);
    }

    /** A button that lets the user choose a file (or a folder) into field. */
    protected JButton browseButton(JTextField field, boolean folders) {
        JButton button = new JButton(text("btn.browse"));
        button.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(field.getText());
            if (folders) {
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getPath());
            }
        });
        return button;
    }

    /** Fills combo with the known certificates, only those with a private key when asked. */
    protected void loadCertificates(JComboBox<CertificateModel> combo, boolean privateKey) {
        combo.removeAllItems();
        try {
            for (CertificateModel cm : GlobalCertificateProvider.get().getCertificates(privateKey)) {
                combo.addItem(cm);
            }
        } catch (RuntimeException ex) {
            logger.error("loadCertificates", ex);
        }
    }

    /** Shows a message (a translation key or a text) in the status line and to the user. */
    protected void showMessage(String key) {
        String message = text(key);
        status.setText(message);
        JOptionPane.showMessageDialog(this, message, text("application.name"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Asks the user a yes/no question given by its translation key. */
    protected boolean confirm(String key) {
        return JOptionPane.showConfirmDialog(this, text(key), text("application.name"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * Runs the worker on the default scheduler. When it ends, done gets its result on the event
     * thread, or the user gets the translated failure; then the returned future completes with the
     * result (null after a failure).
     */
    protected <T extends WorkerResult> CompletableFuture<T> run(AbstractWorker<T> worker, Class<T> type, Consumer<T> done) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Scheduler scheduler = SchedulerManager.getDefault();
        String sessionId = scheduler.scheduleWorker(worker);
        status.setText(text("msg.working"));
        Thread waiter = new Thread(() -> {
            T result = null;
            String error = null;
            try {
                result = scheduler.getResult(sessionId, type);
            } catch (OperationFailedException ex) {
                error = ex.getMessage();
            } catch (InvalidPinException ex) {
                error = "exception.pin.invalid";
            } catch (RuntimeException ex) {
                logger.error("run", ex);
                error = "exception.general.unknown_problem";
            } finally {
                scheduler.cleanupWorker(sessionId);
            }
            T r = result;
            String e = error;
            SwingUtilities.invokeLater(() -> {
                try {
                    if (e == null) {
                        done.accept(r);
                    } else {
                        showMessage(e);
                    }
                } finally {
                    future.complete(r);
                }
            });
        }, "Worker result " + sessionId);
        waiter.setDaemon(true);
        waiter.start();
        return future;
    }
}

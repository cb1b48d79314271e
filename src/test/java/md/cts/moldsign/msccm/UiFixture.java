package md.cts.moldsign.msccm;

import static org.junit.Assert.assertNotNull;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.testutil.TestPki;
import md.cts.testutil.TestStores;

/**
 * UI test helper: a signing certificate in the Windows-store stand-in (its CA a trusted root), the
 * main screen built as the program builds it, and the dialogs it shows answered with OK or Yes.
 */
public final class UiFixture {

    /** The messages of the dialogs answered so far. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    public static File dir;
    private static KeyStore personal;
    private static X509Certificate root;

    private UiFixture() {
    }

    /**
     * Starts the application services once as Main does. Other test classes in this JVM register
     * stores of their own, so the store is registered again.
     */
    public static synchronized void start() throws Exception {
        boolean first = dir == null;
        if (first) {
            dir = Files.createTempDirectory("ui").toFile();
            TestPki.Entity ca = TestPki.ca("CN=UI Test CA");
            TestPki.Entity signer = TestPki.user("CN=UI Signer", ca);
            personal = TestStores.personalStore();
            personal.setKeyEntry("signer", signer.keys.getPrivate(), TestStores.PASSWORD, new X509Certificate[]{signer.cert, ca.cert});
            root = ca.cert;
        }
        TestStores.windowsStore(dir, personal, root);
        if (first) {
            Main.start();
        }
    }

    /** Selects the store's signing certificate in combo. */
    public static void select(JComboBox<CertificateModel> combo) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).getSubjectDN().contains("UI Signer")) {
                combo.setSelectedIndex(i);
            }
        }
    }

    /** The main screen for these arguments, and its selected tab. */
    public static <T> T tab(Class<T> type, String... args) throws Exception {
        start();
        MainScreen screen = edt(() -> new MainScreen(args));
        JTabbedPane tabs = find(screen.getContentPane(), JTabbedPane.class);
        return type.cast(tabs.getSelectedComponent());
    }

    public static String status(TabPanel panel) {
        return panel.status.getText();
    }

    /** Runs call on the event thread and waits for it, answering the dialogs it shows. */
    public static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeLater(task);
        until(task::isDone);
        return task.get();
    }

    /** Waits for a started operation, answering the dialogs it shows. */
    public static <T> T await(Future<T> running) throws Exception {
        assertNotNull("no operation started, messages: " + messages, running);
        until(running::isDone);
        return running.get();
    }

    /**
     * Waits until done holds, answering each message or question dialog shown meanwhile with OK or
     * Yes, and keeping its message in messages.
     */
    public static void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException("messages: " + messages);
            }
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w instanceof JDialog && w.isShowing() ? find(w, JOptionPane.class) : null;
                    if (pane != null) {
                        messages.add(String.valueOf(pane.getMessage()));
                        pane.setValue(JOptionPane.YES_OPTION);
                    }
                }
            });
            Thread.sleep(20);
        }
    }

    public static String text(String key) {
        return ResourceBundle.getBundle("translations").getString(key);
    }

    public static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            T found = type.isInstance(c) ? type.cast(c) : c instanceof Container ? find((Container) c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static File file(String name, String content) throws Exception {
        start();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public static File pdf(String name) throws Exception {
        start();
        File f = new File(dir, name);
        Document document = new Document();
        try (FileOutputStream out = new FileOutputStream(f)) {
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph("A document to sign."));
            document.close();
        }
        return f;
    }
}

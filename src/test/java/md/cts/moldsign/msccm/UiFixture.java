package md.cts.moldsign.msccm;

import static org.junit.Assert.assertNotNull;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.MSCSPSecurityProvider;
import md.cts.cryptography.providers.MSCSPTrustedCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.testutil.TestPki;

/**
 * UI test helper: a signing certificate in the Windows-store stand-in (its CA a trusted root), the
 * messages the panels show, and the main screen built as the program builds it.
 */
public final class UiFixture {

    public static final List<String> messages = new CopyOnWriteArrayList<>();
    public static File dir;

    private UiFixture() {
    }

    /**
     * Starts the application services once as Main does; messages are collected, not shown. Other
     * test classes in this JVM register stores of their own, so the store is registered again.
     */
    public static synchronized void start() throws Exception {
        boolean first = dir == null;
        if (first) {
            dir = Files.createTempDirectory("ui").toFile();
            TestPki.Entity ca = TestPki.ca("CN=UI Test CA");
            TestPki.p12(new File(dir, "my.p12"), "signer", "secret".toCharArray(), TestPki.user("CN=UI Signer", ca), ca.cert);
            Files.write(new File(dir, "root.cer").toPath(), ca.cert.getEncoded());
        }
        System.setProperty("mscapi.my.file", new File(dir, "my.p12").getPath());
        System.setProperty("mscapi.my.password", "secret");
        System.setProperty("mscapi.root.file", new File(dir, "root.cer").getPath());
        TabPanel.messageHook = messages::add;
        if (first) {
            Main.start();
        }
        MSCSPSecurityProvider store = new MSCSPSecurityProvider();
        SecurityOperationsProviderManager.registerProvider(MSCSPSecurityProvider.providerId, store);
        GlobalCertificateProvider.get().registerCertificateProvider(store, false);
        GlobalCertificateProvider.get().registerCertificateProvider(new MSCSPTrustedCertificateProvider(), true);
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

    public static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Waits for a started operation. */
    public static <T> T await(Future<T> running) throws Exception {
        assertNotNull("no operation started, messages: " + messages, running);
        return running.get(3, TimeUnit.MINUTES);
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

package md.cts.moldsign.msccm.panels.tabs;

import static md.cts.moldsign.msccm.UiFixture.await;
import static md.cts.moldsign.msccm.UiFixture.edt;
import static md.cts.moldsign.msccm.UiFixture.file;
import static md.cts.moldsign.msccm.UiFixture.messages;
import static md.cts.moldsign.msccm.UiFixture.select;
import static md.cts.moldsign.msccm.UiFixture.tab;
import static md.cts.moldsign.msccm.UiFixture.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class EncryptionDecryptionPanelTest {

    /** Runs the panel's operation on file into target, and gives the bytes written. */
    private static byte[] run(EncryptionDecryptionPanel panel, String operation, File file, File target, String password) throws Exception {
        edt(() -> {
            panel.setSelectedFile(operation, file.getPath());
            panel.destination.setText(target.getPath());
            panel.password.setText(password);
            panel.repeat.setText(password);
            select(panel.certificates);
            return null;
        });
        await(edt(panel::start));
        return Files.readAllBytes(target.toPath());
    }

    @Test
    public void operationArgumentsPreselectTheMode() throws Exception {
        String[][] cases = {{"-encr_pass", "e", "p"}, {"-decr_pass", "d", "p"}, {"-encr_cert", "e", "c"}, {"-decr_cert", "d", "c"}};
        for (String[] c : cases) {
            EncryptionDecryptionPanel panel = tab(EncryptionDecryptionPanel.class, c[0], "in.txt");
            assertEquals("in.txt", panel.file.getText());
            assertEquals(c[0], "e".equals(c[1]), panel.encrypt.isSelected());
            assertEquals(c[0], "p".equals(c[2]), panel.withPassword.isSelected());
        }
    }

    @Test
    public void encryptsAndDecryptsWithPasswordAndCertificate() throws Exception {
        File plain = file("plain.txt", "confidential text");
        byte[] content = Files.readAllBytes(plain.toPath());
        EncryptionDecryptionPanel panel = tab(EncryptionDecryptionPanel.class, "-encr_pass", plain.getPath());
        File enc = new File(plain.getPath() + ".enc");
        assertFalse(new String(run(panel, "-encr_pass", plain, enc, "pw1")).contains("confidential"));
        assertArrayEquals(content, run(panel, "-decr_pass", enc, new File(enc.getPath() + ".out"), "pw1"));
        File p7m = new File(plain.getPath() + ".p7m");
        run(panel, "-encr_cert", plain, p7m, "");
        assertArrayEquals(content, run(panel, "-decr_cert", p7m, new File(p7m.getPath() + ".out"), ""));
    }

    @Test
    public void emptyPasswordOrMismatchStartsNothing() throws Exception {
        File plain = file("plain2.txt", "text");
        EncryptionDecryptionPanel panel = tab(EncryptionDecryptionPanel.class, "-encr_pass", plain.getPath());
        messages.clear();
        assertNull(edt(panel::start));
        edt(() -> {
            panel.password.setText("a");
            panel.repeat.setText("b");
            return null;
        });
        assertNull(edt(panel::start));
        assertEquals(text("encrypt.msg.no_password"), messages.get(0));
        assertEquals(text("encrypt.msg.password_mismatch"), messages.get(1));
    }
}

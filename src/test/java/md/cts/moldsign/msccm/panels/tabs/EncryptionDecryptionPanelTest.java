/*
 * Checks the encryption tab. Each of the four operation arguments selects the tab, fills in the
 * file, and sets the encrypt or decrypt choice and the password or certificate choice from the
 * argument. start refuses an empty password or a repeat that differs, showing one message for
 * each.
 */
package md.cts.moldsign.msccm.panels.tabs;

import static md.cts.moldsign.msccm.UiFixture.edt;
import static md.cts.moldsign.msccm.UiFixture.file;
import static md.cts.moldsign.msccm.UiFixture.messages;
import static md.cts.moldsign.msccm.UiFixture.tab;
import static md.cts.moldsign.msccm.UiFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class EncryptionDecryptionPanelTest {

    @Test
    public void operationArgumentsPreselectTheMode() throws Exception {
        // Each case is the argument, then "e" or "d" for encrypt or decrypt, then "p" or "c" for
        // password or certificate.
        String[][] cases = {{"-encr_pass", "e", "p"}, {"-decr_pass", "d", "p"}, {"-encr_cert", "e", "c"}, {"-decr_cert", "d", "c"}};
        for (String[] c : cases) {
            EncryptionDecryptionPanel panel = tab(EncryptionDecryptionPanel.class, c[0], "in.txt");
            assertEquals("in.txt", panel.file.getText());
            // The argument is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], "e".equals(c[1]), panel.encrypt.isSelected());
            assertEquals(c[0], "p".equals(c[2]), panel.withPassword.isSelected());
        }
    }

    @Test
    public void emptyPasswordOrMismatchStartsNothing() throws Exception {
        File plain = file("plain2.txt", "text");
        EncryptionDecryptionPanel panel = tab(EncryptionDecryptionPanel.class, "-encr_pass", plain.getPath());
        messages.clear();
        // Both password fields are still empty here, so the first refusal is the no-password
        // message.
        assertNull(edt(panel::start));
        edt(() -> {
            panel.password.setText("a");
            panel.repeat.setText("b");
            return null;
        });
        // "a" and "b" differ, so the second refusal is the mismatch message, and neither call
        // starts an operation.
        assertNull(edt(panel::start));
        assertEquals(text("encrypt.msg.no_password"), messages.get(0));
        assertEquals(text("encrypt.msg.password_mismatch"), messages.get(1));
    }
}

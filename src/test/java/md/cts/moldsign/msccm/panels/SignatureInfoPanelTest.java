/*
 * Exercises the signature information tab opened with "-verify". It lists the signatures of a
 * signed PDF or of an XML signature file, shows a verdict per row in column 3 plus a status line,
 * and lets a signature be re-verified, countersigned or deleted. Files are made with
 * SignMultipleFilesPanelTest.sign and the store certificate, so every verdict is expected to be
 * valid until the test alters the file. Each action returns a Future, which await runs to the end
 * while answering dialogs.
 */
package md.cts.moldsign.msccm.panels;

import static md.cts.moldsign.msccm.UiFixture.await;
import static md.cts.moldsign.msccm.UiFixture.edt;
import static md.cts.moldsign.msccm.UiFixture.file;
import static md.cts.moldsign.msccm.UiFixture.messages;
import static md.cts.moldsign.msccm.UiFixture.pdf;
import static md.cts.moldsign.msccm.UiFixture.select;
import static md.cts.moldsign.msccm.UiFixture.status;
import static md.cts.moldsign.msccm.UiFixture.tab;
import static md.cts.moldsign.msccm.UiFixture.text;
import static md.cts.moldsign.msccm.UiFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.IntStream;

import org.junit.Test;

public class SignatureInfoPanelTest {

    /** Opens the file as "-verify" does and waits until each row and the status line show a result. */
    private static SignatureInfoPanel verify(File f) throws Exception {
        messages.clear();
        SignatureInfoPanel panel = tab(SignatureInfoPanel.class, "-verify", f.getPath());
        assertEquals(f.getPath(), panel.file.getText());
        // Verification runs in the background, so the wait ends only when three things hold: the
        // status is no longer the working text, at least one row exists, and no row's verdict
        // column is still empty.
        until(() -> !text("msg.working").equals(status(panel)) && panel.rows.getRowCount() > 0
                && IntStream.range(0, panel.rows.getRowCount()).noneMatch(i -> "".equals(panel.rows.getValueAt(i, 3))));
        assertTrue(messages.toString(), messages.isEmpty());
        return panel;
    }

    @Test
    public void listsAndVerifiesPdfSignatures() throws Exception {
        File pdf = pdf("report.pdf");
        SignMultipleFilesPanelTest.sign("Detached", pdf);
        SignatureInfoPanel panel = verify(new File(pdf.getParent(), "report_signed.pdf"));
        assertEquals(1, panel.rows.getRowCount());
        assertTrue(String.valueOf(panel.rows.getValueAt(0, 1)).startsWith("UI Signer"));
        assertEquals(text("verify.valid"), panel.rows.getValueAt(0, 3));
        assertEquals(text("verify.msg.valid"), status(panel));
        // Re-verifying row 0 must leave the status at the valid message again.
        await(edt(() -> panel.verify(0)));
        assertEquals(text("verify.msg.valid"), status(panel));
    }

    @Test
    public void listsVerifiesCountersignsAndDeletesSignaturesOfSignatureFile() throws Exception {
        File txt = file("deal.txt", "terms");
        SignMultipleFilesPanelTest.sign("Detached", txt);
        // Signing the same text file twice in detached form adds a second signature to the one
        // deal.txt.xml, which is why two rows are listed.
        SignMultipleFilesPanelTest.sign("Detached", txt);
        File xml = new File(txt.getPath() + ".xml");
        SignatureInfoPanel panel = verify(xml);
        assertEquals(2, panel.rows.getRowCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(text("verify.valid"), panel.rows.getValueAt(i, 3));
        }
        edt(() -> {
            select(panel.certificates);
            return null;
        });
        // Countersigns the signature in row 0 with the certificate just chosen in the panel's
        // combo.
        await(edt(() -> panel.countersign(0)));
        // the countersignature is listed after the signature it countersigns, and checked
        assertEquals(3, panel.rows.getRowCount());
        String counterId = panel.signatures.get(0).getCounterSignatures().get(0).getId();
        // Column 0 holds the signature id. Row 1 carrying the countersignature's id shows that the
        // countersignature was inserted right after its parent, not appended after row 2.
        assertEquals(counterId, panel.rows.getValueAt(1, 0));
        assertTrue(String.valueOf(panel.rows.getValueAt(1, 1)).startsWith("UI Signer ("));
        for (int i = 0; i < 3; i++) {
            assertEquals(text("verify.valid"), panel.rows.getValueAt(i, 3));
        }

        String content = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // Finds the first ds:SignatureValue element after the first "CounterSignature" text, and
        // takes the index just past its closing '>', where the value begins.
        int valueStart = content.indexOf('>', content.indexOf("<ds:SignatureValue", content.indexOf("CounterSignature"))) + 1;
        char c = content.charAt(valueStart);
        // Flips that one character between 'A' and 'B', so the base64 value changes but keeps its
        // length. Only the countersignature's value is touched, so the two main signatures stay
        // valid.
        Files.write(xml.toPath(), (content.substring(0, valueStart) + (c == 'A' ? 'B' : 'A') + content.substring(valueStart + 1))
                .getBytes(StandardCharsets.UTF_8));
        await(edt(() -> panel.verify(1)));
        assertEquals(text("verify.invalid"), panel.rows.getValueAt(1, 3));

        // Deleting row 1 removes the countersignature alone. The row count falls back to 2, the
        // file loses every "CounterSignature", and both remaining signatures still verify.
        await(edt(() -> panel.delete(1)));
        assertEquals(2, panel.rows.getRowCount());
        assertFalse(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("CounterSignature"));
        for (int i = 0; i < 2; i++) {
            assertEquals(text("verify.valid"), panel.rows.getValueAt(i, 3));
        }
    }
}

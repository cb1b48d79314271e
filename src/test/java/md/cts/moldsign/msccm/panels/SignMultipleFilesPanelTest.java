/*
 * Drives the multi-file signing tab of the main screen. Command-line arguments fill its file list.
 * Signing a PDF and a non-PDF file produces a signed PDF copy and an XML signature file beside
 * them. An empty list or a missing certificate shows a message and starts nothing. The sign helper
 * is also used by SignatureInfoPanelTest to make signed files; every Swing change goes through
 * edt, and dialogs are answered and recorded in messages while the test waits.
 */
package md.cts.moldsign.msccm.panels;

import static md.cts.moldsign.msccm.UiFixture.await;
import static md.cts.moldsign.msccm.UiFixture.edt;
import static md.cts.moldsign.msccm.UiFixture.file;
import static md.cts.moldsign.msccm.UiFixture.messages;
import static md.cts.moldsign.msccm.UiFixture.pdf;
import static md.cts.moldsign.msccm.UiFixture.select;
import static md.cts.moldsign.msccm.UiFixture.tab;
import static md.cts.moldsign.msccm.UiFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class SignMultipleFilesPanelTest {

    /** Signs the files with the store certificate through the sign tab of a new main screen. */
    static SignMultipleFilesPanel sign(String type, File... files) throws Exception {
        // Only the first file comes from the "-sign" argument; the rest are added to the list
        // model on the event thread below.
        SignMultipleFilesPanel panel = tab(SignMultipleFilesPanel.class, "-sign", files[0].getPath());
        edt(() -> {
            for (int i = 1; i < files.length; i++) {
                panel.files.addElement(files[i].getPath());
            }
            // Index 0 is the detached form, and any other type name, such as "Enveloping", selects
            // index 1.
            panel.xadesType.setSelectedIndex("Detached".equals(type) ? 0 : 1);
            select(panel.certificates);
            return null;
        });
        // Cleared just before signing so the check below sees only the dialogs shown by this run,
        // not those shown while the screen was built.
        messages.clear();
        // sign returns the started operation's Future, and await answers dialogs until it
        // finishes; a null Future fails with the recorded messages.
        await(edt(panel::sign));
        assertTrue(messages.toString(), messages.isEmpty());
        return panel;
    }

    @Test
    public void linkFormOfSignArgumentIsUnwrapped() throws Exception {
        SignMultipleFilesPanel panel = tab(SignMultipleFilesPanel.class, "-sign", "moldsign://C:/docs/a.pdf/");
        assertEquals(1, panel.files.size());
        assertEquals("C:/docs/a.pdf", panel.files.get(0));
        // an operation without its file opens the program as without arguments
        assertEquals(0, tab(SignMultipleFilesPanel.class, "-sign").files.size());
    }

    @Test
    public void signsPdfAndOtherFileWithStoreCertificate() throws Exception {
        File pdf = pdf("contract.pdf");
        File txt = file("notes.txt", "notes");
        sign("Enveloping", pdf, txt);
        // The PDF is signed into a copy with "_signed" before its extension, while the text file
        // gets its signature in its full name plus ".xml".
        PdfReader reader = new PdfReader(new File(pdf.getParent(), "contract_signed.pdf").getPath());
        assertEquals(1, reader.getAcroFields().getSignatureNames().size());
        reader.close();
        String xml = new String(Files.readAllBytes(new File(txt.getPath() + ".xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("SignatureValue") && xml.contains("SignedProperties"));
    }

    @Test
    public void emptyFileListOrNoCertificateStartsNothing() throws Exception {
        SignMultipleFilesPanel panel = tab(SignMultipleFilesPanel.class);
        messages.clear();
        // With no file listed, sign shows msg.no_file and returns null. The second call has a file
        // but an empty certificate list, so the second dialog is msg.no_certificate.
        assertNull(edt(panel::sign));
        edt(() -> {
            panel.files.addElement("x.txt");
            panel.certificates.removeAllItems();
            return null;
        });
        assertNull(edt(panel::sign));
        assertEquals(text("msg.no_file"), messages.get(0));
        assertEquals(text("msg.no_certificate"), messages.get(1));
    }
}

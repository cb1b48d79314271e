/*
 * Checks the secure-delete tab opened with "-delete": the path is filled in, and delete refuses
 * until the confirmation box is ticked. Once it is ticked, the file is erased with the chosen
 * algorithm and the path field is cleared. An empty path is refused with the no-file message even
 * when confirmed.
 */
package md.cts.moldsign.msccm.panels.tabs;

import static md.cts.moldsign.msccm.UiFixture.await;
import static md.cts.moldsign.msccm.UiFixture.edt;
import static md.cts.moldsign.msccm.UiFixture.file;
import static md.cts.moldsign.msccm.UiFixture.messages;
import static md.cts.moldsign.msccm.UiFixture.tab;
import static md.cts.moldsign.msccm.UiFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SafeDeletePanelTest {

    @Test
    public void deleteArgumentSelectsTabAndDeletesTheFileOnceConfirmed() throws Exception {
        File f = file("secret.txt", "secret data");
        SafeDeletePanel panel = tab(SafeDeletePanel.class, "-delete", f.getPath());
        assertEquals(f.getPath(), panel.file.getText());

        messages.clear();
        // Without the confirmation box ticked, delete shows delete.msg.confirm, returns null and
        // leaves the file in place.
        assertNull(edt(panel::delete));
        assertEquals(text("delete.msg.confirm"), messages.get(0));
        assertTrue(f.exists());

        edt(() -> {
            // "DoD3" must match an item of the algorithm combo, or setSelectedItem leaves the
            // choice unchanged.
            panel.algorithm.setSelectedItem("DoD3");
            panel.confirmed.setSelected(true);
            return null;
        });
        await(edt(panel::delete));
        assertFalse(f.exists());
        // A finished delete empties the path field.
        assertEquals("", panel.file.getText());
    }

    @Test
    public void emptyFileStartsNothing() throws Exception {
        SafeDeletePanel panel = tab(SafeDeletePanel.class, "-delete", "");
        messages.clear();
        edt(() -> {
            panel.confirmed.setSelected(true);
            return null;
        });
        assertNull(edt(panel::delete));
        assertEquals(text("msg.no_file"), messages.get(0));
    }
}

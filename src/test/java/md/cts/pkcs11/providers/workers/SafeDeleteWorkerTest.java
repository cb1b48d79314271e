/*
 * Checks SafeDeleteWorker, built from a path, a method name and 0. A regular file is overwritten
 * and removed, and its path is returned. A path that does not exist, or a directory, fails with
 * "exception.delete.unsuccessful".
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SafeDeleteWorkerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void overwritesAndRemovesTheFile() throws Exception {
        File f = tmp.newFile("secret");
        Files.write(f.toPath(), "secret data".getBytes(StandardCharsets.UTF_8));
        // The result names the path of the deleted file.
        assertEquals(f.getPath(), new SafeDeleteWorker(f.getPath(), "DoD7", 0).call().getFile());
        assertFalse(f.exists());
    }

    @Test
    public void failsOnMissingFile() throws Exception {
        try {
            new SafeDeleteWorker(new File(tmp.getRoot(), "none").getPath(), "DoD3", 0).call();
            fail();
        } catch (OperationFailedException ex) {
            assertEquals("exception.delete.unsuccessful", ex.getMessage());
        }
    }

    @Test
    public void keepsWhatItCannotOverwrite() throws Exception {
        File dir = tmp.newFolder("folder");
        try {
            // A directory is refused rather than reported as deleted, and it stays in place.
            new SafeDeleteWorker(dir.getPath(), "DoD3", 0).call();
            fail("reported as deleted without an overwrite");
        } catch (OperationFailedException ex) {
            assertEquals("exception.delete.unsuccessful", ex.getMessage());
        }
        assertTrue(dir.exists());
    }
}

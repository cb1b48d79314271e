/*
 * Overwrites a file with a sequence of byte patterns from the chosen shredding algorithm, then
 * deletes it. call() checks that the file exists and picks the algorithm by exact name.
 * runAlgorithm then passes each pattern to rewriteOnce, which overwrites the whole file in chunks
 * of the pattern's length while holding a file lock. Deletion is tried up to ten times with pauses
 * in between. A missing file or a failed delete raises OperationFailedException, and success
 * returns the path.
 */
package md.cts.pkcs11.providers.workers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.LinkedList;

import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.DoD3Algorithm;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.DoD7Algorithm;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.PeterGutmannAlgorithm;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.PseudoRandomNumberAlgorithm;
import md.cts.pkcs11.providers.workers.safedeletealgorythms.ShreadAlgorythm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeDeleteWorker extends AbstractWorker<SafeDeleteResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(SafeDeleteWorker.class);
    private final String file;
    private final String algorithm;
    /**
     * Not final, because a zero value is replaced with 10 for the pseudo-random algorithm.
     */
    private int passes;

    public SafeDeleteWorker(String file, String algorithm, int passes) {
        this.file = file;
        this.algorithm = algorithm;
        this.passes = passes;
    }

    @Override
    public SafeDeleteResponseModel call() throws OperationFailedException, InvalidPinException {
        File f = new File(file);
        boolean deleted = false;
        if (f.exists()) {
            logger.info("Safe delete operationg started. File selected.");
            ShreadAlgorythm shredAlgorithm = null;
            if ("PeterGutmann".equals(algorithm)) {
                shredAlgorithm = new PeterGutmannAlgorithm();
            }
            if ("DoD3".equals(algorithm)) {
                shredAlgorithm = new DoD3Algorithm();
            }
            if ("DoD7".equals(algorithm)) {
                shredAlgorithm = new DoD7Algorithm();
            }
            if ("PseudoRandomNumber".equals(algorithm)) {
                // Zero passes means the default of 10 passes, and only for the pseudo-random
                // algorithm.
                if (this.passes == 0) {
                    passes = 10;
                }
                shredAlgorithm = new PseudoRandomNumberAlgorithm(passes);
            }
            // Each pattern in the list is one full overwrite pass, applied in list order.
            this.runAlgorithm(shredAlgorithm.getSeqList());
            // Each failed attempt is followed by a 500 ms sleep, so ten failures wait about 5
            // seconds in total. An interrupt restores the flag and stops retrying, which ends in
            // the failure below.
            for (int i = 0; i < 10; i++) {
                if (f.delete()) {
                    logger.info("File successfully deleted.");
                    deleted = true;
                    break;
                } else {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                        logger.error("sleep", ex);
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            if (!deleted) {
                logger.error("Cannot delete file {}", file);
                throw new OperationFailedException("exception.delete.unsuccessful", new Exception("Cannot delete file " + file));
            }
        } else {
            // A file that does not exist is reported with the same message key as a failed delete.
            throw new OperationFailedException("exception.delete.unsuccessful", new Exception("Cannot delete file"));
        }
        return new SafeDeleteResponseModel(file);
    }

    private void runAlgorithm(LinkedList<byte[]> patterns) throws OperationFailedException {
        Iterator<byte[]> iterator = patterns.iterator();
        while (iterator.hasNext()) {
            byte[] pattern = iterator.next();
            rewriteOnce(file, pattern);
        }
        // A mapped buffer is released only when it is garbage-collected, and a live mapping can
        // stop deletion on some platforms. Requesting GC here makes release more likely before the
        // delete attempts.
        System.gc();
    }

    /**
     * Opens the file read-write and takes an exclusive lock on it for the whole pass.
     */
    private void rewriteOnce(String file, byte[] bytes) throws OperationFailedException {
        RandomAccessFile rwFile = null;
        FileChannel rwChannel = null;
        FileLock lock = null;
        try {
            rwFile = new RandomAccessFile(file, "rw");
            rwChannel = rwFile.getChannel();
            lock = rwChannel.lock();
            int nbrBytes = bytes.length;

            MappedByteBuffer buffer;
            rwChannel.position(0);
            // The file is written in pattern-sized chunks from offset 0. Each chunk is mapped at
            // full pattern length, and mapping past the end extends the file. Example: a 10-byte
            // file with a 3-byte pattern is mapped at 0, 3, 6 and 9, and ends at 12 bytes. An
            // empty file is not written at all.
            while (rwChannel.position() < rwChannel.size()) {
                buffer = rwChannel.map(FileChannel.MapMode.READ_WRITE,
                        rwChannel.position(), nbrBytes);
                // Resets the buffer position to 0, so put writes the pattern from the start of the
                // mapped chunk.
                buffer.clear();

                buffer.put(bytes);
                // Forces the mapped bytes to storage before the position moves on, so each chunk
                // reaches the disk within the pass.
                buffer.force();
                rwChannel.write(buffer);
                rwChannel.force(false);
                rwChannel.position(rwChannel.position() + nbrBytes);
            }
        } catch (IOException ex) {
            logger.error("rewriteOnce", ex);
            throw new OperationFailedException("exception.delete.unsuccessful", ex);
        } finally {
            // Throwable is caught because lock, channel or file may still be null if opening
            // failed. Close problems are logged and do not hide an exception already thrown.
            try {
                lock.release();
            } catch (Throwable ex) {
                logger.info("Cannot close channel");
            }
            try {
                rwChannel.close();
            } catch (Throwable ex) {
                logger.info("Cannot close channel");
            }

            try {
                rwFile.close();
            } catch (Throwable ex) {
                logger.info("Cannot close rw file");
            }
        }
    }
}

package md.cts.pkcs11.providers.workers.safedeletealgorythms;

import java.security.SecureRandom;
import java.util.LinkedList;

/**
 * A safe delete algorithm: the patterns that overwrite a file, one per pass.
 */
public abstract class ShreadAlgorythm {

    private static final int PATTERN_SIZE = 3072;

    private final SecureRandom random = new SecureRandom();

    /**
     * @return the overwrite pattern of each pass, in order
     */
    public abstract LinkedList<byte[]> getSeqList();

    /**
     * @return a pattern block repeating the given bytes
     */
    protected byte[] pattern(int... bytes) {
        byte[] block = new byte[PATTERN_SIZE];
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) bytes[i % bytes.length];
        }
        return block;
    }

    /**
     * @return a pattern block of random bytes
     */
    protected byte[] random() {
        byte[] block = new byte[PATTERN_SIZE];
        random.nextBytes(block);
        return block;
    }
}

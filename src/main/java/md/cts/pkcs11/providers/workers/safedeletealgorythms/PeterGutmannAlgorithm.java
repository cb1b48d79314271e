/*
 * Produces 35 pass blocks: four random, then the 27 rows of PATTERNS in table order, then four
 * more random. The random blocks are drawn fresh on every call, while the fixed rows are rebuilt
 * identically each time.
 */
package md.cts.pkcs11.providers.workers.safedeletealgorythms;

import java.util.LinkedList;

/**
 * Peter Gutmann's 35 passes: four random, 27 fixed patterns, four random.
 */
public class PeterGutmannAlgorithm extends ShreadAlgorythm {

    /**
     * Each row is one pass, repeated across a 3072-byte block. Because 3072 is a multiple of 3, a
     * three-byte row ends on a whole repeat.
     */
    private static final int[][] PATTERNS = {
        {0x55}, {0xAA}, {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92}, {0x24, 0x92, 0x49},
        {0x00}, {0x11}, {0x22}, {0x33}, {0x44}, {0x55}, {0x66}, {0x77}, {0x88}, {0x99},
        {0xAA}, {0xBB}, {0xCC}, {0xDD}, {0xEE}, {0xFF},
        {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92}, {0x24, 0x92, 0x49},
        {0x6D, 0xB6, 0xDB}, {0xB6, 0xDB, 0x6D}, {0xDB, 0x6D, 0xB6}
    };

    @Override
    public LinkedList<byte[]> getSeqList() {
        LinkedList<byte[]> list = new LinkedList<>();
        for (int i = 0; i < 4; i++) {
            list.add(random());
        }
        for (int[] p : PATTERNS) {
            list.add(pattern(p));
        }
        for (int i = 0; i < 4; i++) {
            list.add(random());
        }
        return list;
    }
}

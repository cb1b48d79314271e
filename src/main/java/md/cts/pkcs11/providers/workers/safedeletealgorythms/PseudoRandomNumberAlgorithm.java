/*
 * Produces the given number of fresh random 3072-byte passes. If passes is zero or negative, the
 * loop never runs and the list is empty.
 */
package md.cts.pkcs11.providers.workers.safedeletealgorythms;

import java.util.LinkedList;

/**
 * The given number of random passes.
 */
public class PseudoRandomNumberAlgorithm extends ShreadAlgorythm {

    private final int passes;

    public PseudoRandomNumberAlgorithm(int passes) {
        this.passes = passes;
    }

    @Override
    public LinkedList<byte[]> getSeqList() {
        LinkedList<byte[]> list = new LinkedList<>();
        for (int i = 0; i < passes; i++) {
            list.add(random());
        }
        return list;
    }
}

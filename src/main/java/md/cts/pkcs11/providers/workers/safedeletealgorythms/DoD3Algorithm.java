/*
 * Produces three 3072-byte passes in order: all 0x00, all 0xFF, then fresh bytes from the base
 * class's SecureRandom.
 */
package md.cts.pkcs11.providers.workers.safedeletealgorythms;

import java.util.LinkedList;

/**
 * DoD 5220.22-M, three passes: zeros, ones, random.
 */
public class DoD3Algorithm extends ShreadAlgorythm {

    @Override
    public LinkedList<byte[]> getSeqList() {
        LinkedList<byte[]> list = new LinkedList<>();
        list.add(pattern(0x00));
        list.add(pattern(0xFF));
        list.add(random());
        return list;
    }
}

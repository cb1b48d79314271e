package md.cts.pkcs11.providers.workers.safedeletealgorythms;

import java.util.LinkedList;

/**
 * DoD 5220.22-M ECE, seven passes: the three DoD passes twice around a random pass.
 */
public class DoD7Algorithm extends ShreadAlgorythm {

    @Override
    public LinkedList<byte[]> getSeqList() {
        LinkedList<byte[]> list = new LinkedList<>(new DoD3Algorithm().getSeqList());
        list.add(random());
        list.addAll(new DoD3Algorithm().getSeqList());
        return list;
    }
}

/*
 * Stand-in for IAIK XAdES (iaik.xml.crypto.xades.timestamp.TimeStampProcessor), written from its
 * callers: whatever obtains a time-stamp token over some data.
 */
package iaik.xml.crypto.xades.timestamp;

import javax.xml.crypto.OctetStreamData;

public interface TimeStampProcessor {

    /**
     * @param message the data to time-stamp (e.g. a canonicalized SignatureValue)
     */
    TimeStampToken timeStamp(OctetStreamData message) throws TimeStampException;
}

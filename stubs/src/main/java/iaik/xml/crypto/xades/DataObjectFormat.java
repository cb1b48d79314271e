/*
 * Stand-in for IAIK XAdES (iaik.xml.crypto.xades.DataObjectFormat), written from its callers: the
 * XAdES DataObjectFormat of one signed data object (which reference, a description, the MIME type).
 * Written into the SignedProperties by QualifyingProperties.
 */
package iaik.xml.crypto.xades;

public class DataObjectFormat {

    private final String objectReference;
    private final String description;
    private final String mimeType;

    /**
     * @param objectReference "#" and the Id of the ds:Reference of the data object
     */
    public DataObjectFormat(String objectReference, String description, String mimeType) {
        this.objectReference = objectReference;
        this.description = description;
        this.mimeType = mimeType;
    }

    public String getObjectReference() {
        return objectReference;
    }

    public String getDescription() {
        return description;
    }

    public String getMimeType() {
        return mimeType;
    }
}

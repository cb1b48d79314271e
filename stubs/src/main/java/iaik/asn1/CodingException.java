/*
 * Stand-in for IAIK-JCE, written from its callers: an ASN.1 value could not be encoded or decoded.
 */
package iaik.asn1;

public class CodingException extends Exception {

    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}

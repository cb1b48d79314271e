/*
 * Stand-in for IAIK-JCE, written from its callers: an X.500 distinguished name as a Principal. The
 * DER work is handed to Bouncy Castle's X500Name.
 */
package iaik.asn1.structures;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class Name implements Principal {

    private final X500Name name;

    /** Decodes a DER-encoded Name. */
    public Name(byte[] encoded) throws CodingException {
        try {
            name = X500Name.getInstance(encoded);
        } catch (RuntimeException ex) {
            throw new CodingException("Invalid Name encoding", ex);
        }
    }

    /** The value of the first RDN of that type, or null when the name has none. */
    public String getRDN(ObjectID type) {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(type.getID());
        for (RDN rdn : name.getRDNs(oid)) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                if (oid.equals(atv.getType())) {
                    ASN1Encodable value = atv.getValue();
                    return value instanceof ASN1String ? ((ASN1String) value).getString()
                            : IETFUtils.valueToString(value);
                }
            }
        }
        return null;
    }

    /** The name as text, most specific RDN first, e.g. "CN=Alice,O=Org,C=MD". */
    @Override
    public String getName() {
        RDN[] rdns = name.getRDNs();
        RDN[] reversed = new RDN[rdns.length];
        for (int i = 0; i < rdns.length; i++) {
            reversed[i] = rdns[rdns.length - 1 - i];
        }
        return BCStyle.INSTANCE.toString(new X500Name(reversed));
    }

    /** The DER encoding. */
    public byte[] getEncoded() {
        try {
            return name.getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

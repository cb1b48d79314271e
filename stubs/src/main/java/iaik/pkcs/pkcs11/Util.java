// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public class Util {

    /**
     * The magnitude of a non-negative number without the sign byte that BigInteger adds.
     */
    public static byte[] unsignedBigIntergerToByteArray(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(value);
    }
}

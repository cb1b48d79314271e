// Stand-in for the IAIK PKCS#11 wrapper, written from its callers (soft card on the JDK).
package iaik.pkcs.pkcs11.objects;

public class RSAPrivateKey extends PrivateKey {

    private final ByteArrayAttribute modulus = add(new ByteArrayAttribute("CKA_MODULUS"));
    private final ByteArrayAttribute publicExponent = add(new ByteArrayAttribute("CKA_PUBLIC_EXPONENT"));
    private final ByteArrayAttribute privateExponent = add(new ByteArrayAttribute("CKA_PRIVATE_EXPONENT"));
    private final ByteArrayAttribute prime1 = add(new ByteArrayAttribute("CKA_PRIME_1"));
    private final ByteArrayAttribute prime2 = add(new ByteArrayAttribute("CKA_PRIME_2"));
    private final ByteArrayAttribute exponent1 = add(new ByteArrayAttribute("CKA_EXPONENT_1"));
    private final ByteArrayAttribute exponent2 = add(new ByteArrayAttribute("CKA_EXPONENT_2"));
    private final ByteArrayAttribute coefficient = add(new ByteArrayAttribute("CKA_COEFFICIENT"));

    public ByteArrayAttribute getModulus() {
        return modulus;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent;
    }

    public ByteArrayAttribute getPrivateExponent() {
        return privateExponent;
    }

    public ByteArrayAttribute getPrime1() {
        return prime1;
    }

    public ByteArrayAttribute getPrime2() {
        return prime2;
    }

    public ByteArrayAttribute getExponent1() {
        return exponent1;
    }

    public ByteArrayAttribute getExponent2() {
        return exponent2;
    }

    public ByteArrayAttribute getCoefficient() {
        return coefficient;
    }
}

/*
 * Pairs a signature value with the certificate of the key that produced it, as a signing worker's
 * result. The byte array is stored and returned as given, so a change made by one holder is seen
 * by the other.
 */
package md.cts.pkcs11.providers.workers.results;

import iaik.x509.X509Certificate;

import md.cts.moldsign.transferobjects.models.WorkerResult;

/**
 * A signature value and the certificate of the key that made it.
 */
public class SignatureResult implements WorkerResult {

    private final byte[] signature;
    private final X509Certificate certificate;

    public SignatureResult(byte[] signature, X509Certificate certificate) {
        this.signature = signature;
        this.certificate = certificate;
    }

    public byte[] getSignature() {
        return signature;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}

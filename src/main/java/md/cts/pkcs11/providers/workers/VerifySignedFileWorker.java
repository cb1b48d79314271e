/*
 * Verifies one signature, chosen by its Id, inside an XML signature file against digests of the
 * listed files. call() parses the file, reads the signature's digest algorithm, and sets the
 * matching algorithm on both the signature and the shared provider, registering the RSA signature
 * delegation under the provider's name. Only after that does it hash each file, so the digests use
 * the algorithm the signature declares. The boolean validation result is wrapped in the response
 * model.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.DigestMethod;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify signed file
 */
public class VerifySignedFileWorker extends SecurityOperationWorker<VerifySignedFileResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(VerifySignedFileWorker.class);
    /**
     * Path of the XML signature file; each call parses it anew into a fresh SignatureFile.
     */
    private final String signatureFile;
    private final List<String> files;
    private final String signatureId;

    public VerifySignedFileWorker(SecurityOperationProvider secProvider, String signatureFile, List<String> files, String signatureId) {
        super(secProvider);
        this.signatureFile = signatureFile;
        this.files = files;
        this.signatureId = signatureId;
    }

    @Override
    public VerifySignedFileResponseModel call() throws OperationFailedException, InvalidPinException {
        XSecProvider xSecProvider = secProvider.configureXsecProvider();
        Map<String, byte[]> hashes = new HashMap<String, byte[]>();
        logger.info("Verify file operation");
        SignatureFile sf = new SignatureFile(new File(signatureFile));
        SignatureInstance signature = sf.getSignatureByID(xSecProvider, signatureId);
        String algorithm = signature.getDigestAlgorithmFromFile();
        // Accepts either the plain name or the DigestMethod.SHA256 URI, case-insensitively; any
        // other value, for example "SHA-512", takes the SHA-1 branch.
        if (!(algorithm.equalsIgnoreCase("SHA-256") || algorithm.equalsIgnoreCase(DigestMethod.SHA256))) {
            signature.setSignAlgorithmName("SHA-1");
            // The provider's algorithm must be set here, before calculateDigest below, so the file
            // digests match the chosen branch.
            secProvider.setAlgorithm("SHA-1");
            XSecProvider.setDelegationProvider("Signature.SHA1withRSA", secProvider.getProvider().getName());
        } else {
            secProvider.setAlgorithm("SHA-256");
            signature.setSignAlgorithmName("SHA-256");
            XSecProvider.setDelegationProvider("Signature.SHA256withRSA", secProvider.getProvider().getName());
        }

        // A null list leaves the map empty, so validate receives no digests; keys are the paths
        // exactly as passed.
        if (files != null) {
            for (String file : files) {
                hashes.put(file, secProvider.calculateDigest(file));
            }
        }
        logger.info("Attempting to validate the signed file...");
        boolean valid = signature.validate(hashes);
        logger.info("Verify signed file operation finished successfully");
        return new VerifySignedFileResponseModel(valid);
    }

}

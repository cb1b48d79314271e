/*
 * Collects information about every top-level signature in an XML signature file and, when
 * available, the data of the object the signatures point to. call() parses the file, turns each
 * top-level signature into a model, and takes the object id from the first signature that reports
 * one. That id is then looked up in the same parsed document to fill the container's encoded data.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XAdESSignatureInfoWorker extends SecurityOperationWorker<XadesSignatureModelContainer> {

    private static final Logger logger = LoggerFactory.getLogger(XAdESSignatureInfoWorker.class);
    private final String signatureFile;

    public XAdESSignatureInfoWorker(SecurityOperationProvider secProvider, String signatureFile) {
        super(secProvider);
        this.signatureFile = signatureFile;
    }

    @Override
    public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException {
        logger.info("Get file info operation started.");
        XSecProvider xSecProvider = secProvider.configureXsecProvider();
        SignatureFile sf = new SignatureFile(new File(signatureFile));

        List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xSecProvider);
        List<XAdESSignatureModel> signatureInfos = new ArrayList<XAdESSignatureModel>(signatureInstances.size());
        String fileObjectId = null;

        for (SignatureInstance sigInstance : signatureInstances) {
            signatureInfos.add(sigInstance.getSignatureInformation());
            // Once an id is found, later signatures are no longer asked for one.
            if (fileObjectId == null) {
                fileObjectId = sigInstance.getObjectIDFromSignedFile();
            }
        }
        XadesSignatureModelContainer container = new XadesSignatureModelContainer(signatureInfos);
        // With no top-level signatures, or none reporting an id, the container carries only the
        // model list, possibly empty, and no encoded data.
        if (fileObjectId != null) {
            container.setEncodedData(sf.getDataForId(fileObjectId));
        }

        logger.info("Getting file info operation finished.");
        return container;
    }

}

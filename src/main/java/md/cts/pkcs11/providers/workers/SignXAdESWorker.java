/*
 * Produces an XAdES signature with a token or software key and writes it into a signature XML
 * file, either as a new signature over one or more files or as a counter-signature on an existing
 * one. The certificate is validated and the PKCS#11 login manager installed before the private
 * key, signing algorithm and XML security provider are prepared. One of three branches builds the
 * SignedInfo, the file objects and the data-object properties. Key info and qualifying properties
 * are then added, the signature is computed, an optional time-stamp and complete references are
 * appended, and the file is saved. The result lists the saved file's top-level signatures with its
 * path, and the token session pool is cleared on success and failure alike.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingProperties;

import java.io.File;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.EnterPinDialog;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sign XAdES worker.
 * it can be a SignXAdESWorker or a CounterSignatureWorker
 */
public class SignXAdESWorker extends SecurityOperationWorker<XadesSignatureModelContainer>
{
    private static final Logger logger = LoggerFactory.getLogger(SignXAdESWorker.class);

    private final SignFileInputModel input;

    public SignXAdESWorker(SignFileInputModel input)
    {
        // The provider is looked up by the certificate's provider id, so the key and the signing
        // operations come from the backend that holds this certificate.
        super(SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId()));
        this.input = input;
    }
	
	@Override
    public XadesSignatureModelContainer call() throws OperationFailedException, InvalidPinException
    {
        logger.info("Signing file  operation started...");
        //Ensures the certificate is valid
        GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), CertificateModel.VALID_FOR_SIGNING);
        logger.info("Certificate validated.");

        // A missing pin reaches the login manager as null, alongside a pin dialog built on the
        // requester.
        char[] pin = null;
        if (input.getPin() != null)
        {
            pin = input.getPin().toCharArray();
        }
        
        Provider p = secProvider.getProvider();

        // Only a PKCS#11 provider gets a login manager, and it is installed before the key is
        // fetched below, since that lookup is where a token login can be needed.
        if(p instanceof IAIKPkcs11){
            //TODO: still not clear if it is needed or not try with larger amount of tokens
            PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, new EnterPinDialog(input.getRequester()), sessionId);
            IAIKPkcs11 prov = (IAIKPkcs11) p;
            prov.setLoginManager(loginManager);
        }
        
        try
        {
            // The key is found by the certificate's label, so the label must match the key object
            // held by the provider.
            PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());

            X509Certificate x509Certificate = input.getCertificate().getCertificate();

            //Sets the algorithm to SHA-1 or SHA-256
            secProvider.setAlgorithm(input.getSignAlgorithm());

            //Configuring the xml security provider
            XSecProvider xsecProvider = secProvider.configureXsecProvider();
            // A null XML security provider fails with a message key before any file is read or
            // written.
            if (xsecProvider == null)
            {
                throw new OperationFailedException("exception.general.provider_initialization_exception",
                                                   new Exception("Cannot initialize provider"));
            }

            File sigFile;
            // new File(null) throws a NullPointerException; any such failure leaves sigFile null,
            // so a fresh signature document is started, as for a first signature on unsigned files
            // with no signature file given.
            try
            {
                sigFile = new File(input.getSignatureFile());
            }
            catch (Throwable ex)
            {
                sigFile = null;
            }

            SignatureFile sf;
            // An existing file is loaded so the new signature is added beside the ones it already
            // holds; a path that does not exist also starts an empty document.
            if (sigFile != null && sigFile.exists())
            {
                //The model the signature file
                sf = new SignatureFile(sigFile);
            }
            else
            {
                //creates the signatures file, if an attempt to sign a file from Unsigned state is made
                sf = new SignatureFile();
            }


            // Top-level signatures are read before the new one is created; this list decides
            // whether the re-signing branch below applies.
            List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xsecProvider);
            SignatureInstance signature = sf.createNewSignature(xsecProvider);
            //Set the signature algorithm name
            signature.setSignAlgorithmName(input.getSignAlgorithm());
            List<XMLStructure> xmlObjects = new ArrayList<>();
            SignatureInstance originalSignature = null;
            List<DataObjectFormat> ldof = new ArrayList<>();
            //Counter-signing signature
            SignedInfo si;
            // The counter-signature branch is taken whenever a non-blank signature reference is
            // given, ahead of any file list.
            if (input.getSignatureReference() != null && !input.getSignatureReference().trim().isEmpty())
            {
                originalSignature = sf.getSignatureByID(xsecProvider, input.getSignatureReference());

                if (originalSignature == null)
                {
                    throw new OperationFailedException("exception.signatures.not_valid",
                                                       new Exception("Original signature could not be found"));
                }

                // The counter-signature follows the original's digest algorithm, not the requested
                // one. Both the name "SHA-256" and the XML-DSig SHA-256 URI select SHA-256;
                // anything else, including a null result, selects SHA-1, so an original using the
                // SHA-1 URI gets a SHA1withRSA counter-signature.
                String digestAlgorithm = originalSignature.getDigestAlgorithmFromFile();

                if (!"SHA-256".equalsIgnoreCase(digestAlgorithm) && !DigestMethod.SHA256.equalsIgnoreCase(digestAlgorithm))
                {
                    signature.setSignAlgorithmName("SHA-1");
                    secProvider.setAlgorithm("SHA-1");
                    // Delegation makes the XML library compute this signature algorithm with
                    // secProvider's provider instead of its own default.
                    XSecProvider.setDelegationProvider("Signature.SHA1withRSA", secProvider.getProvider().getName());
                }
                else
                {
                    secProvider.setAlgorithm("SHA-256");
                    signature.setSignAlgorithmName("SHA-256");
                    XSecProvider.setDelegationProvider("Signature.SHA256withRSA", secProvider.getProvider().getName());
                }

                // The SignedInfo references the original signature, with the digest taken over the
                // bytes of its SignatureValue.
                si = signature.prepareSignInfo(originalSignature.getSignature(), secProvider.calculateDigest(originalSignature.getSignature().getSignatureValue().getValue()));
            }
            else if (!signatureInstances.isEmpty() && (input.getFilesToSign().size() == 1)
                     && (input.getFilesToSign().contains(input.getSignatureFile())))
            {
                //The signature file exists
                String encodedData = null;

                // Re-signing the signature file itself applies when that file already holds
                // signatures and is the only file to sign; the content comes from the object
                // embedded in that file, not from disk.
                String fileObjectId = null;

                // Only the first top-level signature is consulted, because the loop breaks right
                // after reading its object id, whether or not that id is null.
                for (SignatureInstance sigInstance : signatureInstances)
                {
                    //get the Id of the signed file object
                    if (fileObjectId == null)
                    {
                       fileObjectId = sigInstance.getObjectIDFromSignedFile();
                       break;
                    }
                }

                //Get the data from object from the corresponding Id
                if (fileObjectId != null)
                {
                    // A null id skips the lookup; a null id or null embedded data both end in the
                    // zero-size error below.
                    encodedData = sf.getDataForId(fileObjectId);
                }

                if (encodedData == null)
                {
                    throw new OperationFailedException("exception.certificate.zerosizefile", new Exception("File with null data"));
                }

                //Creates a map with file path and encoded data for the respective file
                Map<File, byte[]> filesAndHashes = new HashMap<>(input.getFilesToSign().size());
                for (String fileName : input.getFilesToSign())
                {
                    // A null name is rejected here, before new File would throw a
                    // NullPointerException.
                    if(fileName == null)
                    {
                        throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
                    }
                    File f = new File(fileName);
                    // Each entry holds the base64-decoded embedded content where the other branch
                    // stores a computed digest; with a single file name the map has one entry.
                    filesAndHashes.put(f, DatatypeConverter.parseBase64Binary(encodedData));
                }
                //Create the SignatureInfo with the corresponding digest, for each file
                si = signature.prepareSignInfoEnveloping(filesAndHashes);

                //The same according it is  enveloped or not
                //TODO set the mime type and encoding for further read ccs file (in UI the types are hardcoded)
                for (File file: filesAndHashes.keySet())
                {
                    // Each file is also added to the signature file as an XML object, which places
                    // its content inside the document.
                    xmlObjects.add(signature.addFileObject(sf, file));
                }

                //prepare the data object properties for all files
                for(String fileName : input.getFilesToSign())
                {
                    // One data-object property is built per requested file name and fed into the
                    // qualifying properties.
                    ldof.add(signature.prepareDataObjectProperties(fileName));
                }
            }
            else
            {
                //the file to be signed are some unsigned file(s), or
                //an attempt to sign an already signed file with another signature is being made (with sepparately signed files)
                //Creates a map with file path and digest for each file that is to be signed
                Map<File, byte[]> filesAndHashes = new HashMap<>(input.getFilesToSign().size());
                // Digests are computed from the files on disk with the algorithm set earlier;
                // since keys are File objects, a repeated name collapses into one entry, while
                // data-object properties below are still built per list entry.
                for (String fileName : input.getFilesToSign())
                {
                    if(fileName == null)
                    {
                        throw new OperationFailedException("exception.certificate.nonamefile", new Exception("File with null name"));
                    }
                    File f = new File(fileName);
                    filesAndHashes.put(f, secProvider.calculateDigest(fileName));
                }

                // A null type counts as detached: the SignedInfo only references the files, no
                // file objects are added and xmlObjects stays empty.
                if (input.getType() == null || "Detached".equalsIgnoreCase(input.getType()))
                {
                    //detached signature
                    si = signature.prepareSignInfo(filesAndHashes);
                }
                else
                {
                    //enveloped or enveloping
                    si = signature.prepareSignInfoEnveloping(filesAndHashes);

                    //The same according it is  enveloped or not
                    //TODO set the mime type and encoding for further read ccs file (in UI the types are hardcoded)
                    for (File file : filesAndHashes.keySet())
                    {
                        // For any other type each file's content is placed in the signature file
                        // as an object.
                        xmlObjects.add(signature.addFileObject(sf, file));
                    }
                }

                //prepare the data object properties for all files
                for(String fileName : input.getFilesToSign())
                {
                    ldof.add(signature.prepareDataObjectProperties(fileName));
                }
            }

            //Create keyInfo- with certificate
            KeyInfo ki = signature.prepareKeyInfo(x509Certificate);

            //Create qualifyingProperties
            QualifyingProperties qp = signature.prepareQualifyingProperties(x509Certificate, ldof);

            //Create signature context and sign data
            signature.prepareSignature(qp, xmlObjects, si, ki);

            logger.info("Signing the data");
            // A counter-signature is attached under the node holding the referenced signature,
            // while a normal signature goes into the document's container node; either way the
            // returned context is what the time-stamp and reference steps work on.
            DOMSignContext signatureContext;
            if (input.getSignatureReference() != null && !input.getSignatureReference().trim().isEmpty())
            {
                if (originalSignature == null) throw new Exception("originalSignature is null");

                signatureContext = originalSignature.addCounterSignature(key, signature.getSignature(), sf.getSignatureContainingNode(input.getSignatureReference()));
            }
            else
            {
                signatureContext = signature.sign(key, sf.getContainerNode());
            }

            logger.info("Data succesfully signed");
            // time stamping
            if ("XAdES-T".equals(input.getSignFormat()) || "XAdES-C".equals(input.getSignFormat()))
            {
                // Time-stamping runs for XAdES-T and XAdES-C and comes after signing, because the
                // signature time-stamp covers the computed signature value.
                logger.info("Attemting to contact time-stamp server");
                signature.addTimeStamp(signatureContext, x509Certificate);
                logger.info("Time-stamp added to signature.");
            }
            //Complete references are added to the signature
            if ("XAdES-C".equals(input.getSignFormat()))
            {
                // Complete references are added only for XAdES-C and after the time-stamp; any
                // other format, including null, skips both steps.
                signature.addCompleteReferences(signatureContext, input.getCertificate());
                logger.info("Added complete references to signature.(XAdES-C)");
            }

            logger.info("Saving the file to the destination file");
            File output;
            // Without a destination the signature file itself is overwritten.
            if (input.getDestinationFile() == null)
            {
                output = new File(input.getSignatureFile());
            }
            else
            {
                output = new File(input.getDestinationFile());
            }

            sf.writeToFile(output);

            logger.info("Destination file successfully saved");

            // The document is re-read so the result describes its top-level signatures as saved,
            // for example two existing signatures plus a new one give three models.
            List<SignatureInstance> sigInstances = sf.getTopLevelSignatures(xsecProvider);

            List<XAdESSignatureModel> sigModels = new ArrayList<>(sigInstances.size());

            for (SignatureInstance sigInstance : sigInstances)
            {
                sigModels.add(sigInstance.getSignatureInformation());
            }
            XadesSignatureModelContainer mc = new XadesSignatureModelContainer(sigModels);
            mc.setFileLocation(output.getPath());
            return mc;
        }
        catch (OperationFailedException ofex)
        {
            // Rethrown unchanged so its message key reaches the caller; any other throwable
            // becomes the generic unknown-problem error.
            throw ofex;
        }
        catch (Throwable ex)
        {
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        }
        finally
        {
            try
            {
                if(p instanceof IAIKPkcs11){
                    IAIKPkcs11 prov = (IAIKPkcs11) p;
                    // The token's pooled sessions are cleared in finally on success and on
                    // failure; an error here is only logged so it cannot replace the result or the
                    // original exception.
                    prov.getTokenManager().clearSessionPool(true);
                }
            }
            catch (Throwable throwable)
            {
                logger.warn("call",throwable);
            }
            logger.info("Signing operation finished.");
        }
    }
}

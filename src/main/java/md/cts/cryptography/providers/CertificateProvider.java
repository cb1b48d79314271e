package md.cts.cryptography.providers;

import java.util.Collection;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * A source of certificates: a certificate store or a card.
 */
public interface CertificateProvider {

    /**
     * The id written into the models this provider builds.
     */
    String getId();

    Collection<CertificateModel> getCertificates(boolean privateKeyExists);

    void refreshCertificates() throws OperationFailedException;
}

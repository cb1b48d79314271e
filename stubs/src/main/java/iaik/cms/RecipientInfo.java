/*
 * Stand-in for iaik.cms.RecipientInfo (IAIK-CMS), written from its callers; the CMS work is handed
 * to Bouncy Castle.
 */
package iaik.cms;

import java.security.cert.CertificateEncodingException;

import org.bouncycastle.cms.RecipientInfoGenerator;

/**
 * One recipient of an EnvelopedDataStream.
 */
public abstract class RecipientInfo {

    /**
     * @return the Bouncy Castle generator that writes this recipient's RecipientInfo
     */
    abstract RecipientInfoGenerator generator() throws CertificateEncodingException;
}

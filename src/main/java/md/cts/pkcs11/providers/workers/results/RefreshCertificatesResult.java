package md.cts.pkcs11.providers.workers.results;

import java.util.Map;

import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.util.ByteArrayWrapper;

/**
 * Carries the map of refreshed certificates as a worker result
 *
 */
public class RefreshCertificatesResult implements WorkerResult {
	/**
	 * The map is kept and returned as passed in, so the builder of this result and its readers
	 * share one instance.
	 */
	private final Map<ByteArrayWrapper, CertificateFull> result;

	public RefreshCertificatesResult(Map<ByteArrayWrapper, CertificateFull> result) {
		this.result = result;
	}

	/**
	 * @return the result
	 */
	public Map<ByteArrayWrapper, CertificateFull> getResult() {
		return result;
	}

}

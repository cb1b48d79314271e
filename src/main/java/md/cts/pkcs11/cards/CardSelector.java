package md.cts.pkcs11.cards;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import md.cts.cryptography.schedulers.Scheduler;
import md.cts.cryptography.schedulers.SchedulerManager;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.PKCS11InitializationException;
import md.cts.pkcs11.providers.workers.GetInfoWorker;
import md.cts.pkcs11.providers.workers.GetSlotsWorker;
import md.cts.pkcs11.providers.workers.PKCS11InitializeWorker;
import md.cts.pkcs11.providers.workers.results.GetInfoResult;
import md.cts.pkcs11.providers.workers.results.GetSlotsResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one PKCS #11 module identified by its library path. All module calls go through the
 * "PKCS11" scheduler.
 */
public class CardSelector {

	private static final Logger logger = LoggerFactory.getLogger(CardSelector.class);
	private final String moduleLibrary;
        
        private final Properties providerConfig = new Properties();

	private Module pkcs11Module;

	private Info info;

	private boolean initialized;

	/**
	 * Loading happens in the constructor, so a failure means no instance exists.
	 */
	public CardSelector(String nativeLibraryPath) throws PKCS11InitializationException {
		if (nativeLibraryPath == null) {
			throw new PKCS11InitializationException("The driver name needs to be specified");
		}
		this.moduleLibrary = nativeLibraryPath;
		this.initializeModule();
	}
  // Load the pkcs11 module, schedule its initialization worker and wait for the result,
  // fill the provider config and read the module info
	private void initializeModule() throws PKCS11InitializationException {
		logger.info("Loading driver: {}", moduleLibrary);
		try {
			pkcs11Module = Module.getInstance(moduleLibrary);
		} catch (IOException ex) {
			logger.error("", ex);
			throw new PKCS11InitializationException();
		}
		PKCS11InitializeWorker worker = new PKCS11InitializeWorker(pkcs11Module);

		Scheduler scheduler = SchedulerManager.get("PKCS11");
		String session = scheduler.scheduleWorker(worker);
		try {
			// wait for the initialization result
			scheduler.getResult(session, GetInfoResult.class);
                                                                
                        // The provider properties are filled only after initialization has
                        // succeeded.
                        providerConfig.setProperty("PKCS11_NATIVE_MODULE", moduleLibrary);
                        providerConfig.setProperty("MULTI_THREAD_INIT", "true");
                        providerConfig.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "false");
                        providerConfig.setProperty("USE_UTF8_ENCODING", "true");
                        providerConfig.setProperty("SESSION_POOL_MAX_SIZE", "10");
                       
		} catch (Throwable ex) {
			logger.error("Failed read pkcs11 module info", ex);
			throw new PKCS11InitializationException();
		}
                 // initialized becomes true only after the module info has been read. close resets
                 // it, and getAllReaders then initializes again.
                 logger.info("Reading module info");
		// read module info
		readModuleInfo();
		// store the initialization flag
		initialized = true;
	}

	private void readModuleInfo() throws PKCS11InitializationException {
		// create worker to read cryptoki info
		GetInfoWorker worker = new GetInfoWorker(pkcs11Module);
		// schedule it
		Scheduler scheduler = SchedulerManager.get("PKCS11");
		String session = scheduler.scheduleWorker(worker);
		try {
			// get the cryptoki info
			GetInfoResult getInfoResult = scheduler.getResult(session, GetInfoResult.class);
			info = getInfoResult.getInfo();
		} catch (Throwable ex) {
			logger.error("Failed read pkcs11 module info", ex);
			throw new PKCS11InitializationException();
		}
	}

	public Set<CardReader> getAllReaders() {
		// Defaults to an empty array, so a failed slot query still yields an empty set.
		Slot[] slots = new Slot[0];
		if (!initialized) {
			try {
				initializeModule();
			} catch (PKCS11InitializationException ex) {
				logger.error("Failed to initialize module " + moduleLibrary, ex);
				// Initialization failure gives an empty set, never null.
				return new HashSet<>();
			}
		}
		// create worker
		GetSlotsWorker worker = new GetSlotsWorker(pkcs11Module);
		// schedule it
		Scheduler scheduler = SchedulerManager.get("PKCS11");
		String session = scheduler.scheduleWorker(worker);
		try {
			// get the slots result
			GetSlotsResult getSlotsResult = scheduler.getResult(session, GetSlotsResult.class);
			slots = getSlotsResult.getSlots();
		} catch (OperationFailedException | InvalidPinException | ClassCastException ex) {
			logger.error("", ex);
		}

		// A new CardReader is made for each slot on every call; readers are not reused between
		// calls.
		Set<CardReader> currentReaders = new HashSet<>(slots.length);
		for (Slot s : slots) {
			// instantiate a new card reader for each slot
			CardReader reader = new CardReader(s, this);

			// add the new reader to the list of current readers
			currentReaders.add(reader);
		}
		return currentReaders;
	}

	public String getDriverVersion() {
		// info is set during construction, so these getters can rely on it being present.
		return this.info.getLibraryVersion().toString().trim();
	}

	public String getDriverDescription() {
		return this.info.getLibraryDescription().trim();
	}

	public String getCryptokiVersion() {
		return this.info.getCryptokiVersion().toString().trim();
	}

       
        public Properties getProviderConfig() {
                // Returns the live Properties object, not a copy.
                return providerConfig;
        }
        
	/**
	 * Get module file path. This is used to identify the selector in map
	 * collection.
	 *
	 * @return the module library path
	 */
	public String getId() {
		return moduleLibrary;
	}

	/**
	 * Release resources that were used
	 */
	public void close() {
		// release resources when session no longer needed
		try {
			// PKCS #11 finalize takes a reserved argument that must be null.
			pkcs11Module.finalize(null);
			// mark the module as not initialized
			initialized = false;
		} catch (TokenException ex) {
			// On failure initialized stays true.
			logger.warn("Error closing driver '{}'", info != null ? info.getLibraryDescription() : "");

			logger.error("", ex);
		}
	}

    
}

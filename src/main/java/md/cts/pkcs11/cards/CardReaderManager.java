package md.cts.pkcs11.cards;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import md.cts.pkcs11.cards.exceptions.PKCS11InitializationException;
import md.cts.pkcs11.cards.observers.CardActionObserver;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.cards.subjects.CardActionSubject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class to access installed card readers and perform operations on them.
 * It will initialize PKCS #11 modules, register all present instances of card
 * readers, manipulate the access to them (checks for card present) and
 * register and notify the observers.
 *
 */
public final class CardReaderManager implements CardActionSubject {

    private static final Logger logger = LoggerFactory.getLogger(CardReaderManager.class);

    private static CardReaderManager instance = null;

    /**
     * The collection of card readers currently installed.
     */
    private final Map<String, CardReader> readers = Collections.synchronizedMap(new HashMap<String, CardReader>());

    /**
     * Card selectors of the loaded PKCS #11 modules, keyed by driver name.
     */
    private final Map<String, CardSelector> selectors = Collections.synchronizedMap(new HashMap<String, CardSelector>());

    /**
     * List of threads that currently monitor for removal of card in any of the
     * card readers.
     */
    private final Set<CardRemoveMonitorThread> cardRemoveThreads = Collections.synchronizedSet(new HashSet<CardRemoveMonitorThread>());

    /**
     * Collection containing the names of all the drivers.
     */
    private final Set<String> drivers = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Collection of all observers listening for card action events.
     */
    private final Set<CardActionObserver> cardActionObs = Collections.synchronizedSet(new HashSet<CardActionObserver>());

    /**
     * Thread which only monitors for the insert of PKCS #11 cards.
     */
    private CardSelectorMonitor observerThread;

    /**
     * Flag whether card remove monitoring could start.
     *
     */
    private boolean monitorsAllowed = true;

    // private constructor, the instance is obtained through getInstance()
    private CardReaderManager() {

    }

    /**
     * Use this to get the instance of the CardReaderManager, instead of using
     * the constructor.
     *
     * @return the instance of the card reader manager.
     */
    public static CardReaderManager getInstance() {
        if (instance == null) {
            instance = new CardReaderManager();
        }
        return instance;
    }

    /**
     * Remove the card from a specific card reader. This will happen when a
     * canal can no longer succesfully perform any operation to the card present
     * in the reader. The card notifies observers only after it was registered
     * at readers collection, e.g. successfully.
     *
     * @param cr the card reader to remove.
     */
    public void removeCard(CardReader cr) {

        // Removal and the REMOVED notification happen under the readers lock, so registerCards on
        // another thread cannot run between them. Observers are called while that lock is held.
        synchronized (readers) {
            // remove the reader
            readers.remove(cr.getId());
            logger.info("Card removed from reader {}", cr.getName());
            // notify observers
            notifyCardActionObservers(new CardReaderEvent(cr, CardReaderEvent.Action.REMOVED));
        }
    }

    /**
     * Reload all the drivers that are currently stored in the drivers list and
     * are not present in the selectors map.
     */
    public void reloadMissingDrivers() {
        // Lock order here is selectors, then drivers, as in loadDriver and refreshCardReaders.
        // loadDriver adds a name that is already in drivers, which leaves the set unchanged, so
        // this iteration is not disturbed.
        synchronized (selectors) {
            synchronized (drivers) {
                // check all drivers
                for (String driver : drivers) {
                    // when driver not present, reload it
                    if (!selectors.containsKey(driver)) {
                        loadDriver(driver);
                    }
                }
            }
        }
    }

    /**
     * Register any newly inserted cards.
     *
     * @param currentReadersCopy the card readers to register.
     * @return true if a readable card was found and its remove monitoring was
     * started, false otherwise
     */
    private boolean registerCards(Set<CardReader> currentReadersCopy) {
        System.out.println("tuka");
        // Only readers whose card is present and readable at this moment are stored. An empty
        // reader, or one with an unreadable card, stays out of readers and shows up as new again
        // on the next refresh.
        synchronized (readers) {
            // whether any readable card was registered and monitored
            boolean anyCardOk = false;
            // get all the inserted cards
            for (CardReader cr : currentReadersCopy) {
                if (cr.checkCardPresent()) {
                    logger.info("Card inserted in reader {}, readable: {}", cr.getName(), cr.getReadable() == null ? "unknown" : Boolean.toString(cr.getReadable()));
                    // only readable cards are announced and monitored
                    if (cr.getReadable() != null && cr.getReadable()) {
                        // Readers are keyed by getId; a reader with the same id replaces the
                        // earlier entry.
                        readers.put(cr.getId(), cr);
                        notifyCardActionObservers(new CardReaderEvent(cr, CardReaderEvent.Action.INSERTED));
                        // start card remove monitoring if not stopped meanwhile.
                        if (monitorsAllowed) {
                            // start a thread which monitors for card removal
                            CardRemoveMonitorThread t = monitorCardRemove(cr);
                            // The thread is added to the set before it starts. A card that is
                            // already gone then removes its own thread from the set, not the other
                            // way round.
                            synchronized (cardRemoveThreads) {
                                cardRemoveThreads.add(t);
                            }
                            // start monitoring for card remove
                            t.start();
                            // True only when a remove monitor was actually started. If monitoring
                            // is disallowed, a readable card is announced but the method still
                            // returns false.
                            anyCardOk = true;
                        }
                    }
                }
            }
            return anyCardOk;
        }
    }

    /**
     * Create a Thread which monitors for card removal.
     *
     * @param cr the card to monitor.
     * @return the thread monitoring the card.
     */
    private CardRemoveMonitorThread monitorCardRemove(CardReader cr) {
        // The thread name carries the reader id, e.g. "Card Remove Thread 3" for id 3.
        return new CardRemoveMonitorThread(cr, "Card Remove Thread " + cr.getId());
    }

    /**
     * Refresh the current readers of every loaded driver. Register any newly
     * inserted reader/card and, once a readable card is found, release all the
     * other drivers.
     */
    public void refreshCardReaders() {
        synchronized (selectors) {
            // HashMap key order is unspecified, so when several drivers see a card, which one is
            // kept is not fixed.
            for (String csName : selectors.keySet()) {
                CardSelector cs = selectors.get(csName);
                Set<CardReader> currentReaders = getCurrentCardReaders(cs);
                // A null reader set ends the whole refresh, so later selectors are not checked in
                // this round.
                if (currentReaders == null) {
                    return;
                }
                synchronized (readers) {
                    // make a copy of the readers
                    final Set<CardReader> readersCopy = new HashSet<CardReader>(readers.values());
                    // copy the current readers
                    final Set<CardReader> currentReadersCopy = new HashSet<CardReader>(currentReaders);

                    // get all the inserted cards
                    currentReadersCopy.removeAll(readersCopy);
                    if (!currentReadersCopy.isEmpty()) {
                        // register inserted cards and return true if any readable
                        // card is now monitored
                        final boolean success = registerCards(currentReadersCopy);
                        if (success) {
                            // release all drivers except this one
                            releaseDrivers(csName);
                            // a card was found, so there is no need to analyze
                            // the subsequent security device modules
                            return;
                        }
                    }
                }
            }
        }
    }

    private Set<CardReader> getCurrentCardReaders(CardSelector cs) {
        return cs.getAllReaders();
    }

    /**
     * Will release all drivers except the one given to it.
     *
     * @param except the driver to stay loaded.
     */
    private void releaseDrivers(String except) {
        // Released drivers stay in drivers, which is what lets reloadMissingDrivers load them
        // again later.
        synchronized (drivers) {
            for (String driver : drivers) {
                if (!Objects.equals(driver, except)) {
                    releaseDriver(driver);
                }
            }
        }

    }

    /**
     * If driver name already present, return the CardSelector corresponding to
     * it. Otherwise initialize the PKCS#11 module from the driver, register
     * the cards present in its slots and return the CardSelector.
     *
     * @param driverName the driver to start.
     * @return {@link CardSelector} instance managing the given driver, or null
     * if the driver could not be loaded.
     */
    public CardSelector loadDriver(String driverName) {
        // The containsKey check and the put share one lock, so two threads cannot load the same
        // driver twice.
        synchronized (selectors) {
            // return card selector if driver already installed
            if (selectors.containsKey(driverName)) {
                return selectors.get(driverName);
            }

            // initialize the card selector. It will initialize the module.
            CardSelector selector;
            try {
                selector = new CardSelector(driverName);
            } catch (PKCS11InitializationException ex) {
                logger.error("Driver could not be loaded" + driverName, ex);
                // A failed driver is not added to drivers, so reloadMissingDrivers will not retry
                // it.
                return null;
            }

            // register the inserted cards
            Set<CardReader> cardReaders = selector.getAllReaders();
            if (cardReaders != null) {
                // Cards are registered before the selector is stored, and the result is ignored,
                // so no other drivers are released here.
                registerCards(cardReaders);
            }

            selectors.put(driverName, selector);
            // save the driver names
            synchronized (drivers) {
                drivers.add(driverName);
            }

            return selector;
        }
    }

    /**
     * Destroy the card selector. Notify observers about the removal of each
     * reader it manages and close the driver. After this it will remove the
     * driver name from the drivers list.
     *
     * @param driverName the name of the driver to destroy.
     */
    public void removeDriver(String driverName) {
        synchronized (selectors) {
            // Unlike releaseDriver, this also drops the name from drivers, so the driver is not
            // reloaded.
            CardSelector selector = selectors.remove(driverName);
            if (selector != null) {
                Set<CardReader> cardReaders = selector.getAllReaders();
                if (cardReaders != null) {
                    for (CardReader cr : cardReaders) {
                        // A REMOVED event is sent for every slot the selector reports now, whether
                        // or not a card in it was registered.
                        notifyCardActionObservers(new CardReaderEvent(cr, CardReaderEvent.Action.REMOVED));
                    }
                }
                // Observers are notified before the module is finalized.
                selector.close();

                synchronized (drivers) {
                    drivers.remove(driverName);
                }

            }
        }
    }

    /**
     * Will close selector corresponding to the driver name and notify
     * observers about the removal of the readers connected to it. It will
     * not unregister the driver name from list.
     *
     * @param driverName the name of the driver to release.
     */
    private void releaseDriver(String driverName) {
        synchronized (selectors) {
            CardSelector selector = selectors.remove(driverName);
            if (selector != null) {
                Set<CardReader> cardReaders = selector.getAllReaders();
                if (cardReaders != null) {
                    for (CardReader cr : cardReaders) {
                        notifyCardActionObservers(new CardReaderEvent(cr, CardReaderEvent.Action.REMOVED));
                    }
                }
                selector.close();
            }
        }
    }

    @Override
    public void registerCardActionObserver(CardActionObserver observer) {
        synchronized (cardActionObs) {
            cardActionObs.add(observer);
        }
    }

    @Override
    public void removeCardActionObserver(CardActionObserver observer) {
        synchronized (cardActionObs) {
            cardActionObs.remove(observer);
        }
    }

    @Override
    public void notifyCardActionObservers(CardReaderEvent cre) {
        // Observers run while the set is locked. A callback that registers or removes an observer
        // changes the set during iteration.
        synchronized (cardActionObs) {
            for (CardActionObserver cao : cardActionObs) {
                cao.onCardAction(cre);
            }
        }
    }

    // start monitors for inserted tokens and removed cards
    public void startListeners() {
        // allow card remove monitoring to start.
        monitorsAllowed = true;

        // Each call starts a new monitor and replaces the reference to the previous one.
        observerThread = new CardSelectorMonitor("Card reader monitor");
        observerThread.start();
    }

    /**
     * Only valid after startListeners; before that observerThread is null.
     */
    public void stopListening() {
        // will stop the listener
        observerThread.stopRunning();
    }

    /**
     * Monitors a specific card reader to check if the card is still present. If
     * the card is no longer present into the reader, it will remove it from the
     * class collection of readers and notify all observers.
     *
     */
    private class CardRemoveMonitorThread extends Thread {

        CardReader cr;
        private boolean shouldRun = true;

        public CardRemoveMonitorThread(CardReader cr, String name) {
            super(name);
            this.cr = cr;
        }

        @Override
        public synchronized void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            while (shouldRun) {
                // check if card was removed
                if (!cr.checkCardPresent()) {
                    // make sure thread will no longer continue
                    shouldRun = false;

                    // remove the card and notify observers
                    removeCard(cr);
                    // remove this thread from the monitoring threads
                    synchronized (cardRemoveThreads) {
                        cardRemoveThreads.remove(this);
                    }
                }
                try {
                    wait(1000);
                } catch (InterruptedException interruptedException) {
                    // An interrupt is only logged. The loop keeps going unless shouldRun was
                    // cleared.
                    logger.error("", interruptedException);
                }
            }

        }

        /**
         * Not synchronized: the caller holds cardRemoveThreads, which run takes while it holds
         * this thread's lock.
         */
        public void stopRunning() {
            shouldRun = false;
            //interrupt from waiting for 1000ms
            interrupt();
        }
    }

    /**
     *
     * Thread which only monitors for the insert of PKCS #11 cards.
     */
    private class CardSelectorMonitor extends Thread {

        private boolean shouldRun = true;

        public CardSelectorMonitor(String name) {
            super(name);
        }

        @Override
        public synchronized void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            while (shouldRun) {
                // make sure we don't have any card reader being monitored for remove
                // checking inserted cards has priority only when no card remove 
                // is checked. The set is not locked during the refresh, which takes selectors
                // before this set, as loadDriver does.
                if (cardRemoveThreads.isEmpty()) {
                    // refresh the card readers
                    refreshCardReaders();
                }
                try {
                    // wait 1 second
                    wait(1000);
                } catch (InterruptedException interruptedException) {
                    logger.error("", interruptedException);
                }
            }
        }

        public synchronized void stopRunning() {
            shouldRun = false;
            //interrupt from waiting for 1000ms
            interrupt();
            // stop all threads
            synchronized (cardRemoveThreads) {
                // Stopped threads are not taken out of the set here; a thread leaves the set only
                // when its card is found missing.
                for (CardRemoveMonitorThread crThread : cardRemoveThreads) {
                    crThread.stopRunning();
                }
            }
        }
    }

}

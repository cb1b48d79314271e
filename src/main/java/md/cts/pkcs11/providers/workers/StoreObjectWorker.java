/*
 * Writes a PKCS#11 object onto the token in the card reader: a session is opened, the user logs in
 * with the given pin, the object is created and the session is closed whether or not creation
 * worked. Session failures are wrapped as OperationFailedException, and a wrong pin is passed on
 * as InvalidPinException after closing the session.
 */
package md.cts.pkcs11.providers.workers;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import md.cts.pkcs11.cards.CardReader;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.cards.exceptions.SessionInitializationException;
import md.cts.pkcs11.providers.workers.results.StoreObjectResult;

/**
 * Worker for storing objects on tokens.
 */
public class StoreObjectWorker extends PKCS11Worker<StoreObjectResult>
{

    private final char[] pin;
    private final iaik.pkcs.pkcs11.objects.Object object;

    public StoreObjectWorker(CardReader reader, iaik.pkcs.pkcs11.objects.Object object, char[] pin)
    {
        super(reader);
        this.object = object;
        this.pin = pin;
    }

    @Override
    public StoreObjectResult call() throws InvalidPinException, OperationFailedException
    {
        // Raises the calling thread's priority to the maximum; it is not restored afterwards.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        Session session = null;
        try
        {
            session = openSession(true);
            // Login runs in the same try as opening, so a failure in either closes the session
            // before the exception leaves.
            login(session, false, pin);
        }
        catch(SessionInitializationException ex)
        {
            closeSession(session);
            throw new OperationFailedException(ex);
        }
        catch(InvalidPinException ex)
        {
            closeSession(session);
            throw ex;
        }

        try
        {
            session.createObject(object);
        }
        catch (TokenException ex)
        {
            throw new OperationFailedException(ex);
        }
        finally
        {
            // The session is closed in finally, so a TokenException from createObject still
            // releases it.
            closeSession(session);
        }

        // The result carries a one-byte array; nothing read from the token is returned.
        return new StoreObjectResult(new byte[1]);
    }
}

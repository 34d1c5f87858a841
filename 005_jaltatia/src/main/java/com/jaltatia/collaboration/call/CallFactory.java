package com.jaltatia.collaboration.call;

import com.jaltatia.commons.lang.ArgAssert;

/**
 * The CallFactory provides methods to create or acquire instances of the
 * {@link Call} interface implementations.
 *
 */
public final class CallFactory {

    /**
     * The singleton instance of the call factory delegate.
     */
    private static volatile CallFactoryInterface instance;

    /**
     * Hide the default constructor to provide the facility of a static factory class.
     */
    private CallFactory() {
    };

    /**
     * Sets the delegate instance; once set, later calls are ignored.
     *
     * @param inst
     *            (CallFactoryInterface) {@link CallFactoryInterface} implementaion
     */
    synchronized static void setInstance(CallFactoryInterface inst) {
        // Only the first delegate set is kept, so the backend cannot be swapped later. A null
        // argument leaves the field unset, so a later call can still install a delegate.
        if (instance != null) {
            return;
        }
        instance = inst;
    }

    /**
     * Other package classes in this bundle can access the instance of delegate.
     *
     * @return (CallFactoryInterface) {@link CallFactoryInterface} implementaion
     */
    static CallFactoryInterface getInstance() {
        return instance;
    }

    /**
     * Returns a stored {@link Call} instance based on the given call ID.
     *
     * @param id
     *            (String) call ID
     *
     * @return (Call) call object
     */
    public static Call getCall(String id) {
        // If no delegate has been set, getInstance() returns null and this line throws a
        // NullPointerException.
        return getInstance().getCall(id);
    }

    /**
     * Creates a call from a given {@link Participant} to a provided
     * address.
     *
     * @param callingParty
     *            (Participant) calling party object
     *
     * @param target
     *            (String) address
     *
     * @return (Call) call object
     *
     * @see Call
     */
    public static Call create(Participant callingParty, String target) {
        ArgAssert.assertNotNull(callingParty, "callingParty");
        // The target only has to be non-empty here, while both addresses in the other create
        // overload must be non-blank.
        ArgAssert.assertNotEmpty(target, "target");

        // Arguments are checked before the delegate is reached.
        return getInstance().create(callingParty, target);
    }

    /**
     * Creates and returns a call from the given address to a provided target
     * address on behalf of the given identity.
     *
     * @param from
     *            (String) calling address
     * @param to
     *            (String) target address
     * @param onBehalfOf
     *            (Identity) identity the call is made on behalf of
     *
     * @return (Call) call object
     *
     * @see Identity
     * @see Call
     */
    public static Call create(String from, String to, Identity onBehalfOf) {
        ArgAssert.assertNotBlank(from, "from");
        ArgAssert.assertNotBlank(to, "to");
        ArgAssert.assertNotNull(onBehalfOf);

        return getInstance().create(from, to, onBehalfOf);
    }

}

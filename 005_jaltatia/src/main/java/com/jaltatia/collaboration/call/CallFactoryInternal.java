package com.jaltatia.collaboration.call;

import com.jaltatia.commons.lang.ArgAssert;

/**
 * This enum represents the Singleton CallFactory internal object, which anyone can use to create media joinable calls
 */
public enum CallFactoryInternal implements CallFactoryInterface {

    /**
     * Enum singleton: INSTANCE is the only instance of this factory.
     */
    INSTANCE;

    /**
     * {@inheritDoc}
     */
    @Override
    public Call getCall(String callId) {
        // This factory supports only media-joinable calls. The plain lookup and creation methods
        // always throw, and callers are sent to CallFactory.
        throw new UnsupportedOperationException("Use CallFactory class instead");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Call create(Participant callingParticipant, String target) {
        throw new UnsupportedOperationException("Use CallFactory class instead");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Call create(String from, String to, Identity onBehalfOf) {
        throw new UnsupportedOperationException("Use CallFactory class instead");
    }

    /**
     * Creates a call by specifying callingParty, target, relatedCall.
     */
    @Override
    public Call createMediaJoinableCall(Participant callingParty, String target, Call relatedCall) {
        // Validate arguments
        ArgAssert.assertNotNull(callingParty, "callingParty");
        ArgAssert.assertNotEmpty(target, "target");
        ArgAssert.assertNotNull(relatedCall, "relatedCall");

        // Validation happens here, and the work is done by the delegate registered through
        // CallFactory.setInstance. With no delegate registered, this throws a
        // NullPointerException.
        return CallFactory.getInstance().createMediaJoinableCall(callingParty, target, relatedCall);
    }

    /**
     * Creates a call by specifying from, to, onBehalfOf, relatedCall.
     */
    @Override
    public Call createMediaJoinableCall(String from, String to, Identity onBehalfOf, Call relatedCall) {
        // Validate arguments
        ArgAssert.assertNotBlank(from, "from");
        ArgAssert.assertNotBlank(to, "to");
        ArgAssert.assertNotNull(onBehalfOf, "onBehalfOf");
        ArgAssert.assertNotNull(relatedCall, "relatedCall");

        return CallFactory.getInstance().createMediaJoinableCall(from, to, onBehalfOf, relatedCall);
    }

}

/*
 * Contract for the class that EventingFactoryInternal loads and forwards to, adding internal
 * event, listener and service creation.
 */
package com.jaltatia.collaboration.eventing.internal;

import com.jaltatia.collaboration.eventing.EventingFactoryDelegate;

public interface EventingFactoryInternalDelegate extends EventingFactoryDelegate
{
    EventExtended createEventExtended(String family, String name);

    String findEventListener();

    EventingServiceInternal createEventingServiceInternal();

    @Override
    String junit();
}

package com.jaltatia.collaboration.platformlistener.sample;

import com.jaltatia.collaboration.platformlistener.PlatformListenerAbstract;

/**
 * Clients wishing to listen on events from the IEE can
 * extend {@link PlatformListenerAbstract} in order to implement only the
 * {@link com.jaltatia.collaboration.platformlistener.PlatformListener}
 * methods that they are interested in.
 */
public class SamplePlatformListener extends PlatformListenerAbstract {
}

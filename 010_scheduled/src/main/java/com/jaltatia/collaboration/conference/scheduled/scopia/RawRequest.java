package com.jaltatia.collaboration.conference.scheduled.scopia;

/**
 * Marker interface for raw requests sent directly to the conference server.
 */
interface RawRequest {

}

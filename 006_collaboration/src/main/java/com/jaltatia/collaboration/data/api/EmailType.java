package com.jaltatia.collaboration.data.api;

/**
 * Enum to represent the e-mail types.
 */
public enum EmailType
{

    /** The ms exchange. */
    MICROSOFT_EXCHANGE,
    /** The other email type. */
    OTHER_EMAIL

}

package com.jaltatia.collaboration.call.media;

import java.util.UUID;

/**
 * A Singleton factory to create instances of various interfaces in the
 * {@link com.jaltatia.collaboration.call.media} package for use with
 * {@link com.jaltatia.collaboration.call.media.MediaService}.
 */
public final class MediaFactory
{
    private static volatile MediaFactoryInterface instance;

    private MediaFactory()
    {
        // Do not allow direct instantiation
    }

    /**
     * The first caller wins and later calls are silently ignored, so the implementation cannot be
     * swapped once set. Synchronized so two concurrent first calls cannot both see null.
     */
    static synchronized void setInstance(MediaFactoryInterface inst)
    {
        if (instance != null)
        {
            return; // Do not allow to set multiple times
        }
        
        instance = inst;
    }

    static MediaFactoryInterface getInstance()
    {
        // Null until setInstance has run.
        return instance;
    }

    /**
     * Create a {@link com.jaltatia.collaboration.call.media.DigitOptions} implementation.
     *
     * @return Object implementing the {@link com.jaltatia.collaboration.call.media.DigitOptions} interface.
     */
    public static DigitOptions createDigitOptions()
    {
        // The create methods throw NullPointerException if called before setInstance supplies an
        // implementation.
        return getInstance().createDigitOptions();
    }

    /**
     * Create a {@link com.jaltatia.collaboration.call.media.PlayItem} implementation.
     *
     * @return Object implementing the {@link com.jaltatia.collaboration.call.media.PlayItem} interface.
     */
    public static PlayItem createPlayItem()
    {
        return getInstance().createPlayItem();
    }

    /**
     * Create a {@link com.jaltatia.collaboration.call.media.RecordItem} implementation.
     *
     * @return Object implementing the {@link com.jaltatia.collaboration.call.media.RecordItem} interface.
     */
    public static RecordItem createRecordItem()
    {
        return getInstance().createRecordItem();
    }

    /**
     * Create a {@link com.jaltatia.collaboration.call.media.MediaService} implementation.
     *
     * @return Object implementing the {@link com.jaltatia.collaboration.call.media.MediaService} interface.
     */
    public static MediaService createMediaService()
    {
        return getInstance().createMediaService();
    }

    /**
     * Unique identifier (UUID) creation function.
     *           
     * @return a new random java UUID
     */
    static UUID createUUID()
    {
        return UUID.randomUUID();
    }

}

package com.jaltatia.collaboration.call.media;

/**
 * Interface for implementation of the methods in {@link MediaFactory}.
 */
interface MediaFactoryInterface
{
    /**
     * Create a {@link com.jaltatia.collaboration.call.media.MediaService} implementation.
     *
     * @return Object implementing the {@link com.jaltatia.collaboration.call.media.MediaService} interface.
     */
    MediaService createMediaService();

    /**
     * Create a {@link com.jaltatia.collaboration.call.media.PlayItem} implementation.
     *
     * @return Object implementing the {@link com.jaltatia.collaboration.call.media.PlayItem} interface.
     */
    PlayItem createPlayItem();

    /**
     * Create a {@link com.jaltatia.collaboration.call.media.DigitOptions} implementation.
     *
     * @return Object implementing the {@link com.jaltatia.collaboration.call.media.DigitOptions} interface.
     */
    DigitOptions createDigitOptions();

    /**
     * Create a {@link com.jaltatia.collaboration.call.media.RecordItem} implementation.
     *
     * @return Object implementing the {@link com.jaltatia.collaboration.call.media.RecordItem} interface.
     */
    RecordItem createRecordItem();
}

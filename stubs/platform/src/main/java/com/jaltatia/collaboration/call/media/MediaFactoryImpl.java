/*
 * Stand-in for the platform's media service (a media server driven over MSML): no audio is played
 * or recorded. Plays complete at once; digits the network reports with dtmf are collected by the
 * DigitOptions rules (count, termination key, timeout); recordings end on their termination key or
 * stop; MSML requests are answered 200. Results reach the MediaListener/MsmlListener on another
 * thread, as the platform's do.
 */
package com.jaltatia.collaboration.call.media;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.Participant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class MediaFactoryImpl implements MediaFactoryInterface, MediaServiceInternal {

    private static final MediaFactoryImpl INSTANCE = new MediaFactoryImpl();
    private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "media-events");
        t.setDaemon(true);
        return t;
    });
    private static final Map<Participant, StringBuilder> DIGITS = new ConcurrentHashMap<Participant, StringBuilder>();
    private static final Map<Participant, Pending> PENDING = new ConcurrentHashMap<Participant, Pending>();

    /** A collect or record waiting for digits. */
    private static final class Pending {
        final UUID id;
        final MediaListener listener;
        final DigitOptions digitOptions;
        final RecordItem recordItem;

        Pending(UUID id, MediaListener listener, DigitOptions digitOptions, RecordItem recordItem) {
            this.id = id;
            this.listener = listener;
            this.digitOptions = digitOptions;
            this.recordItem = recordItem;
        }
    }

    public static void start() {
        MediaFactory.setInstance(INSTANCE);
    }

    /** The network reports DTMF digits pressed by a participant. */
    public static synchronized void dtmf(Participant participant, String digits) {
        DIGITS.computeIfAbsent(participant, p -> new StringBuilder()).append(digits);
        Pending pending = PENDING.get(participant);
        if (pending == null) {
            return;
        }
        StringBuilder buffer = DIGITS.get(participant);
        if (pending.recordItem != null) {
            int key = buffer.indexOf(pending.recordItem.getTerminationKey());
            if (key >= 0) {
                buffer.delete(0, key + 1);
                finishRecord(participant, pending, RecordOperationCause.TERMINATION_KEY_PRESSED);
            }
            return;
        }
        String terminationKey = pending.digitOptions.getTerminationKey();
        int key = terminationKey == null ? -1 : buffer.indexOf(terminationKey);
        int wanted = pending.digitOptions.getNumberOfDigits();
        if (key >= 0 && key < wanted) {
            finishCollect(participant, pending, buffer.substring(0, key), DigitCollectorOperationCause.TERMINATION_KEY);
            buffer.delete(0, key + terminationKey.length());
        } else if (buffer.length() >= wanted) {
            finishCollect(participant, pending, buffer.substring(0, wanted), DigitCollectorOperationCause.NUMBER_OF_DIGITS);
            buffer.delete(0, wanted);
        }
    }

    private static void finishCollect(Participant p, Pending pending, String digits, DigitCollectorOperationCause cause) {
        if (PENDING.remove(p, pending)) {
            EVENTS.execute(() -> pending.listener.digitsCollected(pending.id, digits, cause));
        }
    }

    private static void finishRecord(Participant p, Pending pending, RecordOperationCause cause) {
        if (PENDING.remove(p, pending)) {
            EVENTS.execute(() -> pending.listener.recordCompleted(pending.id, cause));
        }
    }

    public MediaService createMediaService() {
        return this;
    }

    public PlayItem createPlayItem() {
        return new PlayItem() {
            private List<String> source = new ArrayList<String>();
            private int duration = DEFAULT_MAX_DURATION;
            private int iterateCount = DEFAULT_ITERATION_COUNT;
            private boolean interruptible = DEFAULT_INTERRUPTIBLE;
            private String language = DEFAULT_LANGUAGE;

            public PlayItem setSource(String... s) throws java.net.URISyntaxException {
                for (String uri : s) {
                    new java.net.URI(uri);
                }
                source = new ArrayList<String>(Arrays.asList(s));
                return this;
            }

            public int getDuration() {
                return duration;
            }

            public PlayItem setDuration(int milliseconds) {
                duration = milliseconds;
                return this;
            }

            public int getIterateCount() {
                return iterateCount;
            }

            public PlayItem setIterateCount(int count) {
                iterateCount = count;
                return this;
            }

            public List<String> getSource() {
                return source;
            }

            public boolean isInterruptible() {
                return interruptible;
            }

            public PlayItem setInterruptible(boolean b) {
                interruptible = b;
                return this;
            }

            public String getLanguage() {
                return language;
            }

            public PlayItem setLanguage(String l) {
                language = l;
                return this;
            }
        };
    }

    public DigitOptions createDigitOptions() {
        return new DigitOptions() {
            private int numberOfDigits = DEFAULT_NUMBER_OF_DIGITS;
            private String terminationKey = DEFAULT_TERMINATION_KEY;
            private int timeout = DEFAULT_TIMEOUT_MILLISECONDS;
            private boolean flushBuffer = DEFAULT_IS_FLUSH_BUFFER;

            public int getNumberOfDigits() {
                return numberOfDigits;
            }

            public DigitOptions setNumberOfDigits(int n) {
                numberOfDigits = n;
                return this;
            }

            public String getTerminationKey() {
                return terminationKey;
            }

            public DigitOptions setTerminationKey(String key) {
                terminationKey = key;
                return this;
            }

            public int getTimeout() {
                return timeout;
            }

            public DigitOptions setTimeout(int ms) {
                timeout = ms;
                return this;
            }

            public boolean isFlushBuffer() {
                return flushBuffer;
            }

            public DigitOptions setFlushBuffer(boolean b) {
                flushBuffer = b;
                return this;
            }
        };
    }

    public RecordItem createRecordItem() {
        return new RecordItem() {
            private int maxDuration = DEFAULT_MAX_DURATION_MILLISECONDS;
            private String fileUri;
            private String terminationKey = "#";

            public int getMaxDuration() {
                return maxDuration;
            }

            public RecordItem setMaxDuration(int ms) {
                maxDuration = ms;
                return this;
            }

            public String getFileUri() {
                return fileUri;
            }

            public RecordItem setFileUri(String uri) {
                fileUri = uri;
                return this;
            }

            public String getTerminationKey() {
                return terminationKey;
            }

            public RecordItem setTerminationKey(String key) {
                terminationKey = key;
                return this;
            }
        };
    }

    public UUID play(Call call, PlayItem playItem, MediaListener listener) {
        return played(call != null && !playItem.getSource().isEmpty(), listener);
    }

    public UUID play(Participant participant, PlayItem playItem, MediaListener listener) {
        return play(participant.getCall(), playItem, listener);
    }

    private UUID played(boolean ok, MediaListener listener) {
        UUID id = MediaFactory.createUUID();
        EVENTS.execute(() -> listener.playCompleted(id, ok ? PlayOperationCause.COMPLETE : PlayOperationCause.FAILED));
        return id;
    }

    public UUID collect(Participant participant, DigitOptions digitOptions, MediaListener listener) {
        UUID id = MediaFactory.createUUID();
        Pending pending = new Pending(id, listener, digitOptions, null);
        synchronized (MediaFactoryImpl.class) {
            if (digitOptions.isFlushBuffer()) {
                DIGITS.remove(participant);
            }
            PENDING.put(participant, pending);
        }
        EVENTS.schedule(() -> {
            synchronized (MediaFactoryImpl.class) {
                StringBuilder buffer = DIGITS.computeIfAbsent(participant, p -> new StringBuilder());
                finishCollect(participant, pending, buffer.toString(), DigitCollectorOperationCause.TIMEOUT);
                buffer.setLength(0);
            }
        }, digitOptions.getTimeout(), TimeUnit.MILLISECONDS);
        dtmf(participant, "");
        return id;
    }

    public UUID promptAndCollect(Participant participant, PlayItem playItem, DigitOptions digitOptions, MediaListener listener) {
        play(participant, playItem, listener);
        return collect(participant, digitOptions, listener);
    }

    public void stop(Participant participant, UUID requestId) {
        Pending pending = PENDING.get(participant);
        if (pending != null && pending.id.equals(requestId)) {
            if (pending.recordItem != null) {
                finishRecord(participant, pending, RecordOperationCause.STOPPED);
            } else {
                finishCollect(participant, pending, "", DigitCollectorOperationCause.STOPPED);
            }
        }
    }

    public void stop(Call call, UUID requestId) {
        for (Participant p : call.getActiveParties()) {
            stop(p, requestId);
        }
    }

    public UUID sendDigits(Participant participant, String digits, MediaListener listener) {
        UUID id = MediaFactory.createUUID();
        boolean ok = participant.getCall() != null && digits.matches("[0-9*#A-Da-d]+");
        EVENTS.execute(() -> listener.sendDigitsCompleted(id, ok ? SendDigitsOperationCause.COMPLETE : SendDigitsOperationCause.FAILED));
        return id;
    }

    public UUID record(Participant participant, RecordItem recordItem, MediaListener listener) {
        UUID id = MediaFactory.createUUID();
        Pending pending = new Pending(id, listener, null, recordItem);
        PENDING.put(participant, pending);
        EVENTS.schedule(() -> finishRecord(participant, pending, RecordOperationCause.STOPPED),
                recordItem.getMaxDuration(), TimeUnit.MILLISECONDS);
        return id;
    }

    public UUID sendMsml(Participant participant, String msml, MsmlListener listener) {
        return msml(MsmlHelper.INSTANCE.getMsmlId(participant), listener);
    }

    public UUID sendMsml(Call call, String msml, MsmlListener listener) {
        return msml(MsmlHelper.INSTANCE.getMsmlId(call), listener);
    }

    private UUID msml(String msmlId, MsmlListener listener) {
        UUID id = MediaFactory.createUUID();
        EVENTS.execute(() -> listener.msmlResponse(200, "OK", msmlId, "<msml version=\"1.1\"><result response=\"200\"/></msml>"));
        return id;
    }
}

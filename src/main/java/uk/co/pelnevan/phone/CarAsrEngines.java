/*
 * Picks and implements the speech-recognition engines for a car app. It uses a car-microphone
 * engine when the phone runs API 33 or later and the car host offers car app API level 5, and
 * otherwise one that uses the phone's own microphone. The car-microphone path opens a pipe, probes
 * whether the recognizer accepts the pipe's read end as external audio, starts recognition on it,
 * takes audio focus and opens the car recorder. A pump thread then copies PCM chunks into the pipe
 * and reports levels. Closing the write end lets the recognizer finalise, while cancel tears
 * everything down without a transcript. Recognizer work runs on the main looper, and engine state
 * is guarded by one lock shared with the pump thread.
 */
package uk.co.pelnevan.phone;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.car.app.CarContext;
import androidx.car.app.media.CarAudioRecord;
import androidx.car.app.versioning.CarAppApiLevels;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

final class CarAsrEngines {
    /**
     * Holds only static factories and nested types, so it is never instantiated.
     */
    private CarAsrEngines() {}

    /** Receives the outcome of a recognition-support probe. */
    interface ProbeCallback {
        void onResult(boolean supported);
    }

    /**
     * Wraps the recognizer so the car-mic engine can probe, start, finish and cancel it. In the
     * shown implementation every call runs on the main looper, inline when already there, and
     * outcomes come back through callbacks rather than return values.
     */
    interface AsrTransport {
        /**
         * Reports whether the recogniser accepts this external PCM handle.
         */
        void probe(Object audioSource, ProbeCallback callback);

        /** {@code audioSource} is the {@link ParcelFileDescriptor} read end of an internal pipe. */
        void start(Object audioSource, Phon8CarAssistant.AsrListener listener);

        /**
         * Asks the recognizer to stop listening and produce a final result from the audio it has
         * already received.
         */
        void finish();

        /**
         * Tears the recognizer down without asking for a transcript; probe and start work still
         * pending after it is dropped.
         */
        void cancel();
    }

    /**
     * Supplies raw PCM to the pump thread. open() must come before read(), and a read returning
     * zero or less ends the pump. close() is reached from several teardown paths, so repeated
     * calls must be tolerated.
     */
    interface PcmSource {
        void open() throws Exception;

        int read(byte[] buffer, int offset, int length) throws Exception;

        void close();
    }

    /**
     * Holds audio focus for one session. acquire() may call the FocusLost handler synchronously
     * when focus is refused, and again later when another app takes focus.
     */
    interface FocusLease {
        void acquire(FocusLost lost);

        void release();

        interface FocusLost {
            void onLost();
        }
    }

    /** A pipe carrying car-mic PCM to the recogniser, read as a file descriptor. */
    interface PcmPipe {
        /**
         * Returns the read end untyped; the car-mic engine passes it straight to the transport's
         * probe and start.
         */
        Object readHandle();

        OutputStream sink() throws java.io.IOException;

        void close();
    }

    /**
     * Uses the running platform's API level.
     */
    static Phon8CarAssistant.AsrEngine choose(Context context, CarContext carContext) {
        return choose(context, carContext, Build.VERSION.SDK_INT);
    }

    /**
     * Takes sdkInt as a parameter so the choice can be made for any level. Returns null when there
     * is no context or no recognition service. The car microphone needs both API 33 on the phone
     * and car app API level 5 on the host; otherwise the phone's microphone is used. Example:
     * sdkInt 32 with a level-5 host gives a DeviceMicAsrEngine.
     */
    static Phon8CarAssistant.AsrEngine choose(
            Context context, CarContext carContext, int sdkInt) {
        // The engines keep the application context, not the caller's context.
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext == null || !SpeechRecognizer.isRecognitionAvailable(appContext)) {
            return null;
        }
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU && carContext != null
                && carContext.getCarAppApiLevel() >= CarAppApiLevels.LEVEL_5) {
            // A pipe factory is passed rather than a pipe, so the pipe is only created when
            // start() runs.
            return new CarMicAsrEngine(new CarAudioPcmSource(carContext), ParcelFdPipe::create,
                    new SpeechRecognizerTransport(appContext),
                    new AndroidFocusLease(appContext));
        }
        return new DeviceMicAsrEngine(appContext);
    }

    /**
     * Wraps an OS pipe: the recognizer reads from the read end's descriptor, and the pump writes
     * PCM into the write end.
     */
    static final class ParcelFdPipe implements PcmPipe {
        private final ParcelFileDescriptor readEnd;
        private final ParcelFileDescriptor writeEnd;

        /**
         * createPipe returns the read end at index 0 and the write end at index 1.
         */
        private ParcelFdPipe(ParcelFileDescriptor[] ends) {
            readEnd = ends[0];
            writeEnd = ends[1];
        }

        static ParcelFdPipe create() throws java.io.IOException {
            return new ParcelFdPipe(ParcelFileDescriptor.createPipe());
        }

        @Override
        public Object readHandle() {
            return readEnd;
        }

        /**
         * Each call wraps the same write end in a new stream. Closing that stream closes the write
         * end, which gives the reader end of stream.
         */
        @Override
        public OutputStream sink() {
            return new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd);
        }

        /**
         * Both ends are closed independently and errors are swallowed, so this still completes
         * after the sink has already closed the write end.
         */
        @Override
        public void close() {
            try {
                readEnd.close();
            } catch (Throwable ignored) {
            }
            try {
                writeEnd.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Adapts the car host's recorder to PcmSource; a recorder exists only between open() and
     * close().
     */
    static final class CarAudioPcmSource implements PcmSource {
        private final CarContext carContext;
        private CarAudioRecord recorder;

        CarAudioPcmSource(CarContext carContext) {
            this.carContext = carContext;
        }

        @Override
        public void open() {
            // A new recorder is created on every open, so a closed source can be opened again.
            recorder = CarAudioRecord.create(carContext);
            recorder.startRecording();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            // Reads through a local copy of the field. After close() the field is null and -1 is
            // returned, which ends the pump loop.
            CarAudioRecord active = recorder;
            return active == null ? -1 : active.read(buffer, offset, length);
        }

        /**
         * Calls after the first do nothing, because the field is already null.
         */
        @Override
        public void close() {
            CarAudioRecord active = recorder;
            if (active != null) {
                active.stopRecording();
            }
            recorder = null;
        }
    }

    /**
     * Drives the platform SpeechRecognizer with the pipe's read end as external audio. Its work
     * runs through mainExecutor on the main looper. cancelled is volatile because cancel() sets it
     * on the caller's thread before queuing teardown. A recognizer moves from probing to
     * supportedRecognizer to recognizer, and a replaced recognizer waits in retiring until its
     * successor is ready.
     */
    static final class SpeechRecognizerTransport implements AsrTransport {
        private final Context context;
        private final ComponentName service;
        private final Executor mainExecutor;
        private final List<SpeechRecognizer> retiring = new ArrayList<>();
        private SpeechRecognizer recognizer;
        private SpeechRecognizer probing;
        private SpeechRecognizer supportedRecognizer;
        /**
         * Bumped whenever the current recognizer changes or is torn down. Each listener keeps the
         * value it was created with, and live() drops callbacks whose value no longer matches.
         */
        private long recognitionGeneration;
        /**
         * recognitionReady is set by onReadyForSpeech, and finish() only calls stopListening after
         * it. finishRequested remembers a finish that arrived earlier, so onReadyForSpeech can
         * stop listening at that point.
         */
        private boolean recognitionReady;
        private boolean finishRequested;
        private volatile boolean cancelled;

        SpeechRecognizerTransport(Context context) {
            this(context, null);
        }

        /**
         * Uses the given recognition service, or the default one when
         * {@code service} is null.
         */
        SpeechRecognizerTransport(Context context, ComponentName service) {
            this.context = context;
            this.service = service;
            // Runs commands inline when already on the main looper and posts them otherwise. A
            // call from the main thread therefore completes before returning, while calls from
            // other threads run later in posting order.
            Handler handler = new Handler(Looper.getMainLooper());
            mainExecutor = command -> {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    command.run();
                } else {
                    handler.post(command);
                }
            };
        }

        private SpeechRecognizer createRecognizer() {
            return service == null
                    ? SpeechRecognizer.createSpeechRecognizer(context)
                    : SpeechRecognizer.createSpeechRecognizer(context, service);
        }

        /**
         * Checks support asynchronously and reports through the callback on the main looper. The
         * callback never fires once cancelled, or when a later probe supersedes this one, so
         * callers cannot rely on always getting an answer.
         */
        @Override
        public void probe(Object audioSource, ProbeCallback callback) {
            mainExecutor.execute(() -> {
                if (cancelled) return;
                // A value that is not a descriptor, or a descriptor that is not valid, fails the
                // probe at once without creating a recognizer.
                if (!validAudioSource(audioSource)) {
                    callback.onResult(false);
                    return;
                }
                // Each probe replaces any earlier probe and any recognizer
                // already found supported.
                SpeechRecognizer stale = probing;
                probing = null;
                if (stale != null) {
                    try { stale.destroy(); } catch (Throwable ignored) {}
                }
                SpeechRecognizer throwaway = supportedRecognizer;
                supportedRecognizer = null;
                if (throwaway != null) {
                    try { throwaway.destroy(); } catch (Throwable ignored) {}
                }
                try {
                    SpeechRecognizer recognizer = createRecognizer();
                    probing = recognizer;
                    // Guards against both onSupportResult and onError reaching finishProbe; only
                    // the first one is acted on.
                    AtomicBoolean done = new AtomicBoolean();
                    recognizer.checkRecognitionSupport(
                            listenIntent(audioSource), mainExecutor,
                            new RecognitionSupportCallback() {
                                @Override
                                public void onSupportResult(RecognitionSupport support) {
                                    // Any support result counts as supported; its contents are not
                                    // inspected.
                                    finishProbe(true, callback);
                                }

                                @Override
                                public void onError(int error) {
                                    finishProbe(false, callback);
                                }

                                private void finishProbe(boolean supported,
                                                         ProbeCallback callback) {
                                    // A cancelled or superseded probe reports nothing. Its
                                    // recognizer has already been destroyed by the later probe or
                                    // by cancel's teardown.
                                    if (cancelled || probing != recognizer
                                            || !done.compareAndSet(false, true)) return;
                                    probing = null;
                                    if (supported) {
                                        // Kept alive so start() can reuse the recognizer that
                                        // passed the check instead of creating another.
                                        supportedRecognizer = recognizer;
                                    } else {
                                        try { recognizer.destroy(); } catch (Throwable ignored) {}
                                    }
                                    callback.onResult(supported);
                                }
                            });
                } catch (Throwable ignored) {
                    // Either createRecognizer or checkRecognitionSupport threw. Whatever was
                    // created is destroyed, and the probe reports unsupported.
                    SpeechRecognizer failed = probing;
                    probing = null;
                    if (failed != null) {
                        try { failed.destroy(); } catch (Throwable ignored2) {}
                    }
                    if (!cancelled) callback.onResult(false);
                }
            });
        }

        /**
         * Returns false when the value is not a ParcelFileDescriptor, when its FileDescriptor is
         * not valid, or when the check throws a RuntimeException.
         */
        private boolean validAudioSource(Object audioSource) {
            if (!(audioSource instanceof ParcelFileDescriptor)) return false;
            try {
                return ((ParcelFileDescriptor) audioSource).getFileDescriptor().valid();
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        /**
         * Builds the request used by both probe and start: free-form model, partial results and a
         * single result. With a descriptor, it also declares the external audio as 16-bit PCM at
         * 16000 Hz, mono, which tells the recognizer how to read the bytes written into the pipe.
         */
        private android.content.Intent listenIntent(Object audioSource) {
            android.content.Intent intent = new android.content.Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                    .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                            context.getPackageName());
            if (audioSource instanceof ParcelFileDescriptor) {
                intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE,
                                (ParcelFileDescriptor) audioSource)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                                AudioFormat.ENCODING_PCM_16BIT)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE,
                                CarAudioRecord.AUDIO_CONTENT_SAMPLING_RATE)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
            }
            return intent;
        }

        /**
         * Starts a recognition on the main looper, reporting partials, a final result or an error
         * to the listener. The first final result or error tears the recognizer down, and after
         * that its callbacks are dropped.
         */
        @Override
        public void start(Object audioSource, Phon8CarAssistant.AsrListener listener) {
            mainExecutor.execute(() -> {
                if (cancelled) return;
                if (!validAudioSource(audioSource)) {
                    listener.onError("audio", "A valid car audio stream is required.");
                    return;
                }
                try {
                    // Retire the previous recognizer; it is destroyed once the
                    // new one is ready for speech.
                    SpeechRecognizer previous = recognizer;
                    if (previous != null) {
                        recognizer = null;
                        // Bumping here makes late callbacks from the previous recognizer fail
                        // live() even before the new recognizer is set.
                        recognitionGeneration++;
                        // Kept in retiring rather than destroyed now; destroyRetired() runs on
                        // onReadyForSpeech or during teardown.
                        retiring.add(previous);
                        previous.cancel();
                    }
                    // Reuse the recognizer the probe found supported, if any.
                    SpeechRecognizer started = supportedRecognizer == null
                            ? createRecognizer()
                            : supportedRecognizer;
                    recognizer = started;
                    // Cleared so that a later probe or teardown does not destroy the recognizer
                    // now in use.
                    supportedRecognizer = null;
                    recognitionGeneration++;
                    // Captured per session so this listener's callbacks can be told apart from
                    // those of any later session, even when the recognizer object is the same.
                    long generation = recognitionGeneration;
                    // Reset so that a finish() meant for the previous session does not stop this
                    // one.
                    recognitionReady = false;
                    finishRequested = false;
                    started.setRecognitionListener(new RecognitionListener() {
                        @Override
                        public void onReadyForSpeech(Bundle params) {
                            if (!live(started, generation)) return;
                            recognitionReady = true;
                            // If an old recognizer cannot be destroyed, the new session is torn
                            // down too and reported as an error.
                            try {
                                destroyRetired();
                            } catch (RuntimeException ignored) {
                                destroy();
                                listener.onError("error",
                                        "The previous speech session could not be closed.");
                                return;
                            }
                            // Completes a finish() that arrived before the recognizer was ready.
                            if (finishRequested) {
                                try {
                                    started.stopListening();
                                } catch (RuntimeException ignored) {
                                }
                            }
                        }

                        @Override
                        public void onPartialResults(Bundle results) {
                            ArrayList<String> heard = results.getStringArrayList(
                                    SpeechRecognizer.RESULTS_RECOGNITION);
                            if (live(started, generation) && heard != null && !heard.isEmpty()) {
                                listener.onPartial(heard.get(0));
                            }
                        }

                        @Override
                        public void onResults(Bundle results) {
                            ArrayList<String> heard = results.getStringArrayList(
                                    SpeechRecognizer.RESULTS_RECOGNITION);
                            if (!live(started, generation)) return;
                            // Torn down before reporting, so the listener sees a transport with no
                            // current recognizer. Passing false skips cancel(), since recognition
                            // has already ended.
                            destroyRecognizer(started, false);
                            // A missing or empty result list yields an empty transcript.
                            listener.onFinal(heard == null || heard.isEmpty()
                                    ? "" : heard.get(0));
                        }

                        @Override
                        public void onError(int error) {
                            if (!live(started, generation)) return;
                            Log.w("Phon8Asr", "External-input recognizer error: " + error);
                            destroyRecognizer(started, false);
                            // Maps platform error codes to the listener's codes. No match and
                            // speech timeout both become no-speech, ERROR_AUDIO becomes audio, and
                            // every other code becomes error.
                            if (error == SpeechRecognizer.ERROR_NO_MATCH
                                    || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                                listener.onError("no-speech", "No speech was heard.");
                            } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                                listener.onError("not-allowed", "Microphone permission was denied.");
                            } else if (error == SpeechRecognizer.ERROR_AUDIO) {
                                listener.onError("audio", "The car audio stream could not be read.");
                            } else {
                                listener.onError("error", "Speech recognition failed.");
                            }
                        }

                        @Override
                        public void onBeginningOfSpeech() {
                        }

                        @Override
                        public void onRmsChanged(float rmsdB) {
                        }

                        @Override
                        public void onBufferReceived(byte[] buffer) {
                        }

                        @Override
                        public void onEndOfSpeech() {
                        }

                        @Override
                        public void onEvent(int eventType, Bundle params) {
                        }
                    });
                    // The field equals started at this point.
                    recognizer.startListening(listenIntent(audioSource));
                } catch (Throwable failure) {
                    // Any startup failure, including one during listener setup, quietly tears down
                    // every recognizer and then reports, unless a cancel has already been
                    // requested.
                    Log.w("Phon8Asr", "External-input recognizer startup failed", failure);
                    destroy();
                    if (!cancelled) {
                        listener.onError("error", "Speech recognition could not start.");
                    }
                }
            });
        }

        /**
         * Runs on the main looper. stopListening is only called once the recognizer is ready;
         * before that, the request waits in finishRequested for onReadyForSpeech.
         */
        @Override
        public void finish() {
            mainExecutor.execute(() -> {
                finishRequested = true;
                try {
                    if (!cancelled && recognitionReady && recognizer != null) {
                        recognizer.stopListening();
                    }
                } catch (Throwable ignored) {
                }
            });
        }

        @Override
        public void cancel() {
            // Set immediately on the calling thread so queued probe, start and callback work sees
            // it; teardown then runs on the main looper. Called on the main thread, a failure from
            // destroyStrict reaches this caller; from another thread it is thrown inside the
            // posted task.
            cancelled = true;
            mainExecutor.execute(this::destroyStrict);
        }

        /**
         * Destroys the probe recognizer, the kept supported one, the retired ones and the current
         * one, in that order. Each step is attempted even if an earlier one throws, and only the
         * first RuntimeException is rethrown at the end.
         */
        private void destroyStrict() {
            RuntimeException cleanupFailure = null;
            SpeechRecognizer probe = probing;
            probing = null;
            if (probe != null) {
                try {
                    probe.destroy();
                } catch (RuntimeException failure) {
                    cleanupFailure = failure;
                }
            }
            SpeechRecognizer throwaway = supportedRecognizer;
            supportedRecognizer = null;
            if (throwaway != null) {
                try {
                    throwaway.destroy();
                } catch (RuntimeException failure) {
                    if (cleanupFailure == null) {
                        cleanupFailure = failure;
                    }
                }
            }
            try {
                destroyRetired();
            } catch (RuntimeException failure) {
                if (cleanupFailure == null) {
                    cleanupFailure = failure;
                }
            }
            SpeechRecognizer active = recognizer;
            recognizer = null;
            recognitionReady = false;
            finishRequested = false;
            // Bumped so that callbacks from the torn-down recognizer fail live().
            recognitionGeneration++;
            // The active recognizer gets cancel() and then destroy(), and each is attempted even
            // if the other fails.
            if (active != null) {
                try {
                    active.cancel();
                } catch (RuntimeException failure) {
                    if (cleanupFailure == null) {
                        cleanupFailure = failure;
                    }
                }
            }
            if (active != null) {
                try {
                    active.destroy();
                } catch (RuntimeException failure) {
                    if (cleanupFailure == null) {
                        cleanupFailure = failure;
                    }
                }
            }
            if (cleanupFailure != null) {
                throw cleanupFailure;
            }
        }

        /**
         * Quiet counterpart of destroyStrict, used when startup fails or an old session cannot be
         * closed. It swallows errors, and the current recognizer is cancelled before being
         * destroyed.
         */
        private void destroy() {
            try {
                if (probing != null) probing.destroy();
            } catch (Throwable ignored) {
            }
            probing = null;
            try {
                if (supportedRecognizer != null) supportedRecognizer.destroy();
            } catch (Throwable ignored) {
            }
            supportedRecognizer = null;
            try {
                destroyRetired();
            } catch (RuntimeException ignored) {
            }
            destroyRecognizer(recognizer, true);
        }

        /**
         * A callback is live only if the transport is not cancelled and both its recognizer and
         * its generation are still current. Example: a start captures generation 4, and a later
         * start bumps the counter to 5 and then 6. The old listener's onResults then sees 6, not
         * 4, and returns.
         */
        private boolean live(SpeechRecognizer started, long generation) {
            return !cancelled
                    && recognizer == started
                    && recognitionGeneration == generation;
        }

        /**
         * Acts only if started is still the current recognizer, so a stale callback cannot destroy
         * a newer one. Clearing the field and bumping the generation first makes the recognizer's
         * own later callbacks be ignored. Retired recognizers are destroyed last, and a failure
         * there propagates.
         */
        private void destroyRecognizer(SpeechRecognizer started,
                                       boolean cancelFirst) {
            if (started == null || recognizer != started) return;
            recognizer = null;
            recognitionReady = false;
            finishRequested = false;
            recognitionGeneration++;
            if (cancelFirst) {
                try {
                    started.cancel();
                } catch (Throwable ignored) {
                }
            }
            try {
                started.destroy();
            } catch (Throwable ignored) {
            }
            destroyRetired();
        }

        /**
         * Destroys every retired recognizer even when one throws, always empties the list, then
         * rethrows the first failure.
         */
        private void destroyRetired() {
            RuntimeException cleanupFailure = null;
            for (SpeechRecognizer old : retiring) {
                try {
                    old.destroy();
                } catch (RuntimeException failure) {
                    if (cleanupFailure == null) {
                        cleanupFailure = failure;
                    }
                }
            }
            retiring.clear();
            if (cleanupFailure != null) {
                throw cleanupFailure;
            }
        }
    }

    /**
     * Requests transient focus on the voice-call stream for the session. Any kind of loss,
     * including a duckable one, is reported as lost.
     */
    static final class AndroidFocusLease implements FocusLease {
        private final Context context;
        private AudioManager.OnAudioFocusChangeListener afListener;

        AndroidFocusLease(Context context) {
            this.context = context;
        }

        @Override
        public void acquire(FocusLost lost) {
            // Without an AudioManager, focus counts as lost at once.
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                lost.onLost();
                return;
            }
            // Stored because abandonAudioFocus needs the same listener instance to release this
            // request.
            afListener = focusChange -> {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    lost.onLost();
                }
            };
            int result = audio.requestAudioFocus(
                    afListener, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // Any result other than granted reports loss synchronously, before acquire() returns.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                lost.onLost();
            }
        }

        @Override
        public void release() {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Without a prior acquire, or after a successful release, there is no listener and
            // nothing is abandoned.
            if (audio != null && afListener != null) {
                int result = audio.abandonAudioFocus(afListener);
                // A failed release throws before the field is cleared, leaving the listener stored
                // so a later release() can try again.
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    throw new IllegalStateException("Car audio focus could not be released.");
                }
            }
            afListener = null;
        }
    }

    /**
     * Runs one car-microphone session and is single-use: start() returns early once a listener has
     * been set. Its state is guarded by lock, which is shared by the pump thread, the transport's
     * callbacks and callers of stop and cancel. terminated means a final result or error has been
     * claimed, and cancelled means no transcript is wanted.
     */
    static final class CarMicAsrEngine implements Phon8CarAssistant.AsrEngine {
        private final PcmSource source;
        private final PipeFactory pipeFactory;
        private final AsrTransport transport;
        private final FocusLease focus;
        private final Object lock = new Object();
        private Phon8CarAssistant.AsrListener listener;
        private OutputStream sink;
        private PcmPipe pipe;
        private Thread pump;
        /**
         * started means the source is open and the pump is about to run. finishing means stop() or
         * the pump's end of stream has already closed the input and asked for the final result, so
         * this must not happen twice.
         */
        private boolean started;
        private boolean finishing;
        private volatile boolean cancelled;
        private boolean terminated;
        /**
         * The first teardown failure, kept so that every later cancel() rethrows it.
         */
        private RuntimeException teardownFailure;

        interface PipeFactory {
            PcmPipe create() throws java.io.IOException;
        }

        CarMicAsrEngine(PcmSource source, PipeFactory pipeFactory,
                        AsrTransport transport,
                        FocusLease focus) {
            this.source = source;
            this.pipeFactory = pipeFactory;
            this.transport = transport;
            this.focus = focus;
        }

        @Override
        public boolean usesCarMicrophone() {
            return true;
        }

        @Override
        public String micLabel() {
            return "Car microphone";
        }

        @Override
        public void start(Phon8CarAssistant.AsrListener listener) {
            PcmPipe nextPipe = null;
            // Claiming the listener under the lock makes a second start, or a start after cancel,
            // do nothing.
            synchronized (lock) {
                if (cancelled || this.listener != null) return;
                this.listener = listener;
            }
            OutputStream nextSink;
            // The pipe is created outside the lock. If cancel() runs meanwhile, the check below
            // closes the new pipe instead of storing it.
            try {
                nextPipe = pipeFactory.create();
                nextSink = nextPipe.sink();
            } catch (Throwable failure) {
                // nextSink is not yet assigned here, so only the pipe is closed.
                closeQuietly(nextPipe, null);
                failStart("car-mic", "The car microphone could not be opened.");
                return;
            }
            synchronized (lock) {
                if (cancelled) {
                    closeQuietly(nextPipe, nextSink);
                    return;
                }
                pipe = nextPipe;
                sink = nextSink;
            }
            PcmPipe probedPipe = nextPipe;
            // The pipe is new for each session, so each session probes its
            // read handle before starting recognition.
            transport.probe(probedPipe.readHandle(), supported -> {
                synchronized (lock) {
                    if (cancelled || terminated) return;
                    if (finishing) {
                        // stop() came while the probe was in flight: end the
                        // session with an empty transcript.
                        cancelled = true;
                        terminated = true;
                        tearDownLocked();
                        listener.onFinal("");
                        return;
                    }
                    // An unsupported recognizer ends the session with an error, and nothing else
                    // is opened.
                    if (!supported) {
                        terminated = true;
                        tearDownLocked();
                        listener.onError("car-mic-unsupported",
                                "This car's recognizer cannot use the car microphone.");
                        return;
                    }
                }
                try {
                    // The transport gets a guarded listener, so its results are dropped after
                    // cancel or termination and a final result or error is delivered at most once.
                    transport.start(probedPipe.readHandle(), guarded(listener));
                } catch (Throwable failure) {
                    failStart("car-mic", "The car microphone could not be opened.");
                    return;
                }
                synchronized (lock) {
                    if (cancelled || terminated) return;
                    try {
                        // When focus is refused, acquire() calls onFocusLost synchronously on this
                        // thread, where the lock is reentrant. That marks the session cancelled
                        // and terminated, so the check after it returns without opening the
                        // source.
                        focus.acquire(this::onFocusLost);
                    } catch (Throwable failure) {
                        failStart("focus", "Audio focus could not be acquired.");
                        return;
                    }
                    if (cancelled || terminated) return;
                    try {
                        source.open();
                    } catch (Throwable failure) {
                        failStart("car-mic", "The car microphone is not available.");
                        return;
                    }
                    // If the session ended while the source was opening, the recorder is closed
                    // again.
                    if (cancelled || terminated) {
                        source.close();
                        return;
                    }
                    // From here on, stop() closes the stream instead of ending the session with an
                    // empty transcript.
                    started = true;
                }
                startPump();
            });
        }

        /**
         * Closes the sink before the pipe and ignores all errors; either argument may be null.
         */
        private static void closeQuietly(PcmPipe pipe, OutputStream sink) {
            if (sink != null) {
                try {
                    sink.close();
                } catch (Throwable ignored) {
                }
            }
            if (pipe != null) {
                try {
                    pipe.close();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Copies PCM from the source into the pipe on a dedicated thread, 512 bytes (256 samples)
         * at a time, and reports each chunk's level. The loop ends on end of stream, a read or
         * write failure, cancel, or a sink already closed by stop().
         */
        private void startPump() {
            // One buffer is reused for every chunk; level() reads it before the next read
            // overwrites it.
            byte[] buffer = new byte[CarAudioRecord.AUDIO_CONTENT_BUFFER_SIZE];
            pump = new Thread(() -> {
                boolean finishTransport = false;
                while (true) {
                    int read = -1;
                    try {
                        read = source.read(buffer, 0, buffer.length);
                    } catch (Throwable failure) {
                        break;
                    }
                    if (read <= 0 || cancelled) {
                        break;
                    }
                    OutputStream activeSink;
                    try {
                        synchronized (lock) {
                            // The sink is read under the lock because stop() and teardown close it
                            // and null it from other threads.
                            activeSink = cancelled ? null : sink;
                        }
                        if (activeSink == null) {
                            break;
                        }
                        activeSink.write(buffer, 0, read);
                    } catch (Throwable failure) {
                        break;
                    }
                    // Levels go straight to the session listener, not through guarded().
                    Phon8CarAssistant.AsrListener activeListener = listener;
                    if (activeListener != null) {
                        activeListener.onLevel(level(buffer, read));
                    }
                }
                // If nothing else has ended the session, the pump does what stop() does. It closes
                // the write end so the recognizer sees end of stream, closes the source and
                // releases focus, then asks the transport to finish outside the lock.
                synchronized (lock) {
                    if (!cancelled && !terminated && !finishing) {
                        finishing = true;
                        closeSinkLocked();
                        source.close();
                        focus.release();
                        finishTransport = true;
                    }
                }
                if (finishTransport) {
                    transport.finish();
                }
            }, "phon8-car-mic");
            pump.start();
        }

        /**
         * Wraps the listener given to the transport. Partials and levels pass only while the
         * session is live. The first final result or error marks the session terminated and
         * releases the pipe, source and focus before reaching the delegate.
         */
        private Phon8CarAssistant.AsrListener guarded(Phon8CarAssistant.AsrListener delegate) {
            return new Phon8CarAssistant.AsrListener() {
                @Override
                public void onLevel(double level) {
                    if (live()) delegate.onLevel(level);
                }

                @Override
                public void onPartial(String transcript) {
                    if (live()) delegate.onPartial(transcript);
                }

                @Override
                public void onFinal(String transcript) {
                    synchronized (lock) {
                        if (terminated) return;
                        terminated = true;
                    }
                    release();
                    delegate.onFinal(transcript);
                }

                @Override
                public void onError(String error, String message) {
                    synchronized (lock) {
                        if (terminated) return;
                        terminated = true;
                    }
                    release();
                    delegate.onError(error, message);
                }

                private boolean live() {
                    synchronized (lock) {
                        return !cancelled && !terminated;
                    }
                }
            };
        }

        // Start failure (pipe, transport, source or focus): tear down, and
        // report unless the session already terminated.
        private void failStart(String error, String message) {
            Phon8CarAssistant.AsrListener failed;
            synchronized (lock) {
                // Already terminated, so the listener has been told elsewhere; resources are still
                // torn down but nothing is reported.
                if (terminated) {
                    tearDownLocked();
                    return;
                }
                terminated = true;
                failed = listener;
            }
            tearDown();
            if (failed != null) failed.onError(error, message);
        }

        /**
         * Runs either synchronously from acquire() or later from the focus listener, and a loss
         * after the session has ended is ignored. Marking cancelled stops the pump and drops later
         * transport callbacks.
         */
        private void onFocusLost() {
            Phon8CarAssistant.AsrListener failed;
            synchronized (lock) {
                if (terminated || cancelled) return;
                terminated = true;
                cancelled = true;
                failed = listener;
            }
            tearDown();
            if (failed != null) {
                failed.onError("focus", "Audio focus was lost to another app.");
            }
        }

        // Closes everything the session opened and cancels the transport.
        private void tearDown() {
            synchronized (lock) {
                tearDownLocked();
            }
        }

        /**
         * Each resource is closed even when an earlier one throws. The first RuntimeException is
         * stored in teardownFailure for cancel() to rethrow, and is also thrown to the caller.
         */
        private void tearDownLocked() {
            RuntimeException cleanupFailure = null;
            try {
                closePipeLocked();
            } catch (RuntimeException failure) {
                cleanupFailure = failure;
            }
            try {
                source.close();
            } catch (RuntimeException failure) {
                if (cleanupFailure == null) {
                    cleanupFailure = failure;
                }
            }
            try {
                focus.release();
            } catch (RuntimeException failure) {
                if (cleanupFailure == null) {
                    cleanupFailure = failure;
                }
            }
            try {
                // Cancelling the transport discards any recognition in progress, so no transcript
                // follows a teardown.
                transport.cancel();
            } catch (RuntimeException failure) {
                if (cleanupFailure == null) {
                    cleanupFailure = failure;
                }
            }
            if (cleanupFailure != null) {
                teardownFailure = cleanupFailure;
                throw cleanupFailure;
            }
        }

        /**
         * Closing the write end lets the recognizer reading the other end see end of stream.
         * Clearing the field makes the pump's next write find no sink and stop.
         */
        private void closeSinkLocked() {
            OutputStream active = sink;
            if (active != null) {
                try {
                    active.close();
                } catch (Throwable ignored) {
                }
                sink = null;
            }
        }

        /**
         * Closes the sink first, then both pipe ends; unlike sink errors, errors from pipe.close()
         * are not caught here.
         */
        private void closePipeLocked() {
            closeSinkLocked();
            PcmPipe active = pipe;
            if (active != null) {
                active.close();
                pipe = null;
            }
        }

        /**
         * Frees the session's resources after a final result or error. The transport is not
         * cancelled, because the call comes from the transport's own final result or error.
         */
        private void release() {
            synchronized (lock) {
                closePipeLocked();
                source.close();
                focus.release();
            }
        }

        // Stop: end the stream so the recogniser finalises. If the
        // source never started, there is no recogniser to finalise and the
        // session ends with an empty transcript.
        @Override
        public void stop() {
            Phon8CarAssistant.AsrListener immediateFinal = null;
            synchronized (lock) {
                if (cancelled || terminated || finishing) return;
                finishing = true;
                // Before the source has been opened, setting cancelled makes the pending probe
                // callback return early, and the empty transcript is delivered here instead.
                if (!started) {
                    cancelled = true;
                    terminated = true;
                    tearDownLocked();
                    immediateFinal = listener;
                } else {
                    // Closing the source makes the pump's next read end the
                    // stream.
                    closeSinkLocked();
                    source.close();
                    focus.release();
                }
            }
            if (immediateFinal != null) {
                immediateFinal.onFinal("");
                return;
            }
            // Covers a cancel that ran between releasing the lock and this check.
            if (cancelled) return;
            transport.finish();
        }

        // Hard cancel: never asks the recogniser for a transcript. A second
        // cancel is a no-op unless an earlier teardown failed.
        @Override
        public void cancel() {
            synchronized (lock) {
                RuntimeException failure = teardownFailure;
                if (failure != null) {
                    throw failure;
                }
                if (terminated && cancelled) return;
                // terminated blocks guarded callbacks, cancelled stops the pump and the probe
                // callback, and the listener receives nothing.
                cancelled = true;
                terminated = true;
            }
            tearDown();
        }

        // RMS of the captured PCM16 mic chunk, normalised 0..1 with a small
        // gain so normal speech fills the meter.
        static double level(byte[] data, int length) {
            if (length < 2) return 0.0;
            double sum = 0.0;
            // Samples are 16-bit little-endian, and an odd final byte is skipped. Example: length
            // 3 gives samples = 1, and the loop runs once, at i = 0.
            int samples = length / 2;
            for (int i = 0; i + 1 < length; i += 2) {
                // The shift sign-extends the high byte, which gives the signed sample; bytes 0x00
                // then 0x10 yield 4096.
                short sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                sum += sample * sample;
            }
            double rms = Math.sqrt(sum / samples);
            // Example: every sample at 4096 gives rms 4096, and 4096 / 32768 = 0.125, times 8 =
            // 1.0. Samples of 2048 give 0.5, and anything louder is capped at 1.0.
            return Math.min(1.0, (rms / 32768.0) * 8.0);
        }

    }

    /**
     * Runs recognition with the recognizer's own microphone, doing all recognizer work on the main
     * looper. Unlike the car engine, start() resets cancelled and creates a new recognizer each
     * time it is called.
     */
    static final class DeviceMicAsrEngine implements Phon8CarAssistant.AsrEngine {
        private final Context context;
        private SpeechRecognizer recognizer;
        private Phon8CarAssistant.AsrListener listener;
        private boolean cancelled;
        /**
         * The first cleanup failure; once it is set, every later cleanup() rethrows it without
         * touching the recognizer.
         */
        private RuntimeException cleanupFailure;

        DeviceMicAsrEngine(Context context) {
            this.context = context;
        }

        @Override
        public boolean usesCarMicrophone() {
            return false;
        }

        @Override
        public String micLabel() {
            return "Device microphone";
        }

        @Override
        public void start(Phon8CarAssistant.AsrListener listener) {
            this.listener = listener;
            // cancelled is reset on the calling thread before the main-looper task runs, so a
            // cancel() made in between still stops that task.
            cancelled = false;
            main(() -> {
                if (cancelled) return;
                try {
                    // A recognizer left from an earlier start is released first, and its late
                    // results and errors are ignored, so they neither report nor clean up this one.
                    if (recognizer != null) cleanup();
                    SpeechRecognizer created = SpeechRecognizer.createSpeechRecognizer(context);
                    recognizer = created;
                    recognizer.setRecognitionListener(new RecognitionListener() {
                        @Override
                        public void onRmsChanged(float rmsdB) {
                            if (DeviceMicAsrEngine.this.listener != null) {
                                // Maps the recognizer's RMS dB to the range 0..1: -2 dB or less
                                // gives 0, 3 dB gives 0.5, and 8 dB or more gives 1.
                                DeviceMicAsrEngine.this.listener.onLevel(
                                        Math.max(0.0f, Math.min(1.0f, (rmsdB + 2.0f) / 10.0f)));
                            }
                        }

                        @Override
                        public void onPartialResults(Bundle results) {
                            ArrayList<String> heard = results.getStringArrayList(
                                    SpeechRecognizer.RESULTS_RECOGNITION);
                            if (DeviceMicAsrEngine.this.listener != null
                                    && heard != null && !heard.isEmpty()) {
                                DeviceMicAsrEngine.this.listener.onPartial(heard.get(0));
                            }
                        }

                        @Override
                        public void onResults(Bundle results) {
                            if (recognizer != created) return;
                            ArrayList<String> heard = results.getStringArrayList(
                                    SpeechRecognizer.RESULTS_RECOGNITION);
                            // The final transcript is suppressed after cancel, but the recognizer
                            // is cleaned up either way.
                            if (!cancelled && DeviceMicAsrEngine.this.listener != null) {
                                DeviceMicAsrEngine.this.listener.onFinal(
                                        heard == null || heard.isEmpty() ? "" : heard.get(0));
                            }
                            cleanup();
                        }

                        @Override
                        public void onError(int error) {
                            if (recognizer != created) return;
                            if (!cancelled && DeviceMicAsrEngine.this.listener != null) {
                                // Same mapping as the car path, except that ERROR_AUDIO falls into
                                // the generic error.
                                if (error == SpeechRecognizer.ERROR_NO_MATCH
                                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                                    DeviceMicAsrEngine.this.listener.onError(
                                            "no-speech", "No speech was heard.");
                                } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                                    DeviceMicAsrEngine.this.listener.onError(
                                            "not-allowed", "Microphone permission was denied.");
                                } else {
                                    DeviceMicAsrEngine.this.listener.onError(
                                            "error", "Speech recognition failed.");
                                }
                            }
                            cleanup();
                        }

                        @Override
                        public void onReadyForSpeech(Bundle params) {
                        }

                        @Override
                        public void onBeginningOfSpeech() {
                        }

                        @Override
                        public void onBufferReceived(byte[] buffer) {
                        }

                        @Override
                        public void onEndOfSpeech() {
                        }

                        @Override
                        public void onEvent(int eventType, Bundle params) {
                        }
                    });
                    recognizer.startListening(new android.content.Intent(
                            RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                                    context.getPackageName()));
                } catch (Exception failure) {
                    // A failed startup releases whatever recognizer was created before reporting.
                    cleanup();
                    if (this.listener != null) {
                        this.listener.onError("error", "Speech recognition could not start.");
                    }
                }
            });
        }

        @Override
        public void stop() {
            // stopListening asks the recognizer to finish with the audio heard so far; the
            // transcript then arrives through onResults.
            main(() -> {
                try {
                    if (recognizer != null) {
                        recognizer.stopListening();
                    }
                } catch (Exception ignored) {
                }
            });
        }

        @Override
        public void cancel() {
            // Set on the caller's thread so that a final result or error already queued is not
            // reported; the recognizer is then cancelled and destroyed on the main looper.
            cancelled = true;
            main(this::cleanup);
        }

        /**
         * Cancels and then destroys the current recognizer, attempting both, and records and
         * rethrows the first failure.
         */
        private void cleanup() {
            if (cleanupFailure != null) {
                throw cleanupFailure;
            }
            SpeechRecognizer active = recognizer;
            recognizer = null;
            RuntimeException failure = null;
            if (active != null) {
                try {
                    active.cancel();
                } catch (RuntimeException cancelFailure) {
                    failure = cancelFailure;
                }
            }
            if (active != null) {
                try {
                    active.destroy();
                } catch (RuntimeException destroyFailure) {
                    if (failure == null) {
                        failure = destroyFailure;
                    }
                }
            }
            if (failure != null) {
                cleanupFailure = failure;
                throw failure;
            }
        }

        /**
         * Runs the action inline on the main thread; otherwise it posts the action to the main
         * looper through a new Handler.
         */
        private void main(Runnable action) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
            } else {
                new Handler(Looper.getMainLooper()).post(action);
            }
        }
    }
}

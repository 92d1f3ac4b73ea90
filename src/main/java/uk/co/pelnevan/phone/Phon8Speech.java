/*
 * Runs one process-wide text-to-speech engine on behalf of many owners. Requests are admitted into
 * a FIFO queue and started once the engine, which is created asynchronously, reports ready. All
 * mutable static state is guarded by the class lock, and engine and init callbacks re-enter under
 * that same lock. An epoch counter invalidates everything queued before a global stop or shutdown,
 * and a per-owner generation does the same for a single owner. Each start cuts off the previous
 * utterance, takes audio focus and settles its Accepted callback once. A stop the engine does not
 * confirm keeps speaking true until a later stop or start succeeds.
 */
package uk.co.pelnevan.phone;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class Phon8Speech {
  interface Accepted { void onResult(boolean accepted); }

  // Owner tokens carry a generation, so stopping or destroying an owner makes its
  // pending requests settle false instead of hanging.
  static final class Owner { private long generation; private boolean destroyed; }

  static final class OwnerToken {
    final Owner owner;
    final long generation;
    /**
     * Snapshots the generation at creation; ownerLive compares it with the current value, so any
     * stop(owner) after this point leaves the token permanently dead.
     */
    OwnerToken(Owner owner) { this.owner = owner; this.generation = owner.generation; }
  }

  /**
   * Taken under the class lock so that reading the generation cannot interleave with stop(owner)
   * raising it.
   */
  static synchronized OwnerToken token(Owner owner) { return new OwnerToken(owner); }

  private static final String UTTERANCE_PREFIX = "phon8_speech_";

  interface TtsBackend {
    interface Listener {
      void onStart(String utteranceId);
      void onDone(String utteranceId);
      void onError(String utteranceId);
    }

    void setLanguage(Locale language);

    void setAudioAttributes(AudioAttributes attributes);

    void setListener(Listener listener);

    int speak(String text, int queueMode, String utteranceId);

    void stop();

    /**
     * Backends that cannot report whether a stop worked are treated as always stopping quietly.
     */
    default boolean stopQuietly() { stop(); return true; }

    void shutdown();
  }

  interface BackendInit {
    void onReady(TtsBackend backend);

    void onFailed();
  }

  interface BackendFactory {
    void create(Context context, BackendInit init);
  }

  interface Gate {
    // False rejects this item only; the shared queue keeps flowing.
    boolean allow();
  }

  /**
   * One admitted request, stamped with the epoch current at admission; start and
   * settleSupersededStarts drop it if the epoch has moved on.
   */
  private static final class QueuedStart {
    final long epoch;
    final OwnerToken owner;
    final String text;
    final String utteranceId;
    final Gate gate;
    private final Accepted accepted;
    private boolean settled;

    QueuedStart(long epoch, OwnerToken owner, String text, Gate gate, Accepted accepted) {
      this.epoch = epoch;
      this.owner = owner;
      this.text = text;
      // utteranceSeq is shared by the whole class and is only advanced inside speakOwned under the
      // class lock, so ids stay distinct until resetForTest zeroes it; for example, the third
      // request gets phon8_speech_3.
      this.utteranceId = UTTERANCE_PREFIX + (++utteranceSeq);
      this.gate = gate;
      this.accepted = accepted;
    }

    /**
     * Every exit from start and both reject helpers calls this, so the flag turns any second call
     * into a no-op.
     */
    void settle(boolean result) {
      if (settled) return;
      settled = true;
      if (accepted != null) accepted.onResult(result);
    }
  }

  /**
   * Set only once an engine has been installed as backend; pump drains the queue only while it is
   * true.
   */
  private static final AtomicBoolean ready = new AtomicBoolean(false);

  // True while an utterance is active, or while an unverified stop may still be audible.
  private static final AtomicBoolean speaking = new AtomicBoolean(false);

  /**
   * FIFO of admitted requests, always touched under the class lock: speakOwned adds to it, and
   * drainQueue and the reject helpers remove from it.
   */
  private static final List<QueuedStart> queuedStarts = new ArrayList<>();
  private static Context appContext;
  private static AudioManager audioManager;
  private static TtsBackend backend;
  private static Focus focusOverride;
  /**
   * Raised by the global stop, shutdown and resetForTest; a queued item or in-flight init stamped
   * with an older value is rejected.
   */
  private static long epoch;
  private static int initSeq;
  /**
   * Id of the engine creation in flight, or 0 when none; an init callback whose id no longer
   * matches is discarded.
   */
  private static int activeInit;
  /**
   * Owner of the head item when init began, so stopping that owner abandons the in-flight init.
   */
  private static Owner activeInitOwner;
  private static String activeUtteranceId;
  private static Owner activeOwner;
  /**
   * Result of the most recent stopActive; quietForCall and stop(Owner) report it back to their
   * callers.
   */
  private static boolean lastStopQuiet = true;
  /**
   * Set when a stop was not confirmed; unquietOwner records whose speech that was, so that owner's
   * own stop retries it.
   */
  private static boolean unquiet;
  private static Owner unquietOwner;
  private static int utteranceSeq;
  private static AudioFocusRequest focusRequest;

  private static final BackendFactory DEFAULT_FACTORY = (context, init) -> {
    AndroidTtsBackend backend = new AndroidTtsBackend();
    // Held in an array so the init callback can reach the engine being constructed.
    TextToSpeech[] engine = new TextToSpeech[1];
    engine[0] = new TextToSpeech(context, status -> {
      if (status != TextToSpeech.SUCCESS) {
        // On failure the partly built engine is shut down before reporting, so a failed init
        // leaves no engine running.
        TextToSpeech failed = engine[0];
        if (failed != null) failed.shutdown();
        init.onFailed();
        return;
      }
      // Engine creation is asynchronous: Stop/shutdown can win the race.
      backend.attach(engine[0]);
      init.onReady(backend);
    });
  };
  private static BackendFactory factory = DEFAULT_FACTORY;

  /**
   * Caches the first AudioManager found; later contexts reuse it.
   */
  private static synchronized AudioManager audio(Context context) {
    if (audioManager == null)
      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audioManager;
  }

  interface Focus { boolean request(); void abandon(); }

  private static final Focus SYSTEM_FOCUS = new Focus() {
    @Override public boolean request() { return systemRequestFocus(); }
    @Override public void abandon() { systemAbandonFocus(); }
  };

  private static boolean systemRequestFocus() {
    AudioManager am = audioManager;
    // With no AudioManager, focus counts as granted, so a missing service never blocks speech.
    if (am == null) return true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // One request object is built and reused, so abandonAudioFocusRequest releases the same
      // request that was granted.
      if (focusRequest == null)
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(c -> {
              // A full or transient focus loss stops all speech through the global stop, which
              // also rejects every queued start; a loss that only asks to duck is ignored.
              if (c == AudioManager.AUDIOFOCUS_LOSS || c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                stop();
            }, new Handler(Looper.getMainLooper())).build();
      return am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    // Before API 26 the stream-based call is used with no change listener, so losing focus does
    // not stop speech there.
    return am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  private static void systemAbandonFocus() {
    AudioManager am = audioManager;
    if (am == null) return;
    try {
      // Exceptions are swallowed so that releasing focus never breaks a stop or error path.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null)
        am.abandonAudioFocusRequest(focusRequest);
      else am.abandonAudioFocus(null);
    } catch (Exception ignored) {}
  }

  // Overridable so tests can run without system audio focus.
  private static Focus focus() {
    return focusOverride == null ? SYSTEM_FOCUS : focusOverride;
  }

  private Phon8Speech() {}

  static synchronized void speak(Context context, String text, Gate gate, Accepted accepted) {
    speakOwned(context, text, null, gate, accepted);
  }

  /**
   * Blank text, a dead owner token or an active call fail the request synchronously before
   * anything is queued. An admitted request is queued, and pump then either drains it now or
   * starts engine creation, so accepted may fire later.
   */
  static synchronized void speakOwned(Context context, String text, OwnerToken owner, Gate gate, Accepted accepted) {
    if (text == null || text.trim().isEmpty()) {
      if (accepted != null) accepted.onResult(false);
      return;
    }
    // Requests from a stopped or destroyed owner settle immediately.
    if (!ownerLive(owner)) {
      if (accepted != null) accepted.onResult(false);
      return;
    }
    // Speech must never start while a call owns the audio route.
    if (NativeCallAudio.isOwned()) {
      if (accepted != null) accepted.onResult(false);
      return;
    }
    // Keeps the application context rather than the caller's; a null context keeps the previously
    // stored one.
    Context next = context == null ? null : context.getApplicationContext();
    if (next != null) {
      appContext = next;
      audio(next);
    }
    queuedStarts.add(new QueuedStart(epoch, owner, text, gate, accepted));
    pump();
  }

  /**
   * A null token is unowned and always live; for example, a token taken at generation 2 dies once
   * stop(owner) raises the generation to 3.
   */
  private static boolean ownerLive(OwnerToken token) {
    return token == null || (!token.owner.destroyed && token.generation == token.owner.generation);
  }

  /**
   * Runs only from drainQueue with the class lock held, and re-checks every admission condition
   * because the item may have waited through an init.
   */
  private static void start(QueuedStart item) {
    if (backend == null || item.epoch != epoch || !ownerLive(item.owner)
        || NativeCallAudio.isOwned()) {
      item.settle(false);
      return;
    }
    try {
      if (item.gate != null && !item.gate.allow()) {
        // The gate rejected this item; it never reaches the backend.
        item.settle(false);
        return;
      }
      // Records whose speech is being cut off: the active owner, or, when nothing is active but an
      // earlier stop was unconfirmed, that earlier owner.
      Owner cancelledOwner = (activeUtteranceId == null && unquiet) ? unquietOwner : activeOwner;
      activeUtteranceId = null;
      activeOwner = null;
      speaking.set(false);
      // Every start first silences whatever is playing, and only a confirmed stop lets the new
      // utterance go ahead.
      if (!backend.stopQuietly()) {
        // Do not start a replacement if Android has not reported a safe stop.
        // Keep an owner-only recovery hook for user Stop / engine shutdown.
        unquiet = true;
        unquietOwner = cancelledOwner;
        speaking.set(true);
        item.settle(false);
        return;
      }
      unquiet = false;
      unquietOwner = null;
      // A refused focus request fails the item before anything is spoken; the backend has already
      // been stopped above.
      if (!focus().request()) {
        focus().abandon();
        item.settle(false);
        return;
      }
      // The focus request may have stopped speech or this owner; re-check the live
      // identity and epoch immediately before backend.speak publishes audio.
      if (item.epoch != epoch || !ownerLive(item.owner)) {
        focus().abandon();
        item.settle(false);
        return;
      }
      // QUEUE_FLUSH drops anything the engine still holds, and the utterance id lets
      // onUtteranceStart and onUtteranceEnd match later callbacks to this item.
      boolean accepted = backend.speak(item.text, TextToSpeech.QUEUE_FLUSH,
          item.utteranceId) == TextToSpeech.SUCCESS;
      if (accepted) {
        activeUtteranceId = item.utteranceId;
        activeOwner = item.owner == null ? null : item.owner.owner;
        speaking.set(true);
      } else {
        focus().abandon();
      }
      item.settle(accepted);
    } catch (Exception e) {
      activeUtteranceId = null;
      activeOwner = null;
      speaking.set(false);
      focus().abandon();
      item.settle(false);
    }
  }

  static void speak(Context context, String text) {
    speak(context, text, null, null);
  }

  /**
   * Does nothing when the queue is empty. With no engine and no init in flight it starts exactly
   * one creation; otherwise it drains only if the engine is ready. While an init is running, new
   * requests simply wait in the queue.
   */
  private static void pump() {
    if (queuedStarts.isEmpty()) return;
    if (backend == null && activeInit == 0) {
      // Each init takes a fresh id, so a late callback from an abandoned init (say id 1, after
      // stop cleared activeInit and a new init took id 2) is recognised and discarded.
      int currentInit = ++initSeq;
      activeInit = currentInit;
      OwnerToken initOwner = queuedStarts.get(0).owner;
      activeInitOwner = initOwner == null ? null : initOwner.owner;
      // The epoch at the moment init starts; if a global stop or shutdown moves it, the finished
      // engine is thrown away.
      long initEpoch = epoch;
      try {
        factory.create(appContext, new BackendInit() {
          public void onReady(TtsBackend created) {
            synchronized (Phon8Speech.class) {
              // An init that was cleared or replaced shuts its engine down, so no unused engine is
              // left running.
              if (activeInit != currentInit) {
                created.shutdown();
                return;
              }
              activeInit = 0;
              activeInitOwner = null;
              if (epoch != initEpoch) {
                // stop()/shutdown superseded this init; drop the
                // stale engine, never start from it.
                created.shutdown();
                // Only items from the old epoch or from dead owners are rejected; newer items
                // remain and get a fresh init through pump.
                settleSupersededStarts();
                if (!queuedStarts.isEmpty()) pump();
                return;
              }
              backend = created;
              ready.set(true);
              try {
                backend.setListener(new TtsBackend.Listener() {
                  public void onStart(String utteranceId) {
                    Phon8Speech.onUtteranceStart(utteranceId);
                  }

                  public void onDone(String utteranceId) {
                    Phon8Speech.onUtteranceEnd(utteranceId);
                  }

                  public void onError(String utteranceId) {
                    Phon8Speech.onUtteranceEnd(utteranceId);
                  }
                });
                // Language and attributes are best effort; a failure here still leaves the engine
                // in use.
                try {
                  backend.setLanguage(Locale.getDefault());
                  backend.setAudioAttributes(new AudioAttributes.Builder()
                      .setUsage(AudioAttributes.USAGE_MEDIA)
                      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                } catch (Exception ignored) {}
                drainQueue();
              } catch (RuntimeException failure) {
                backend = null;
                ready.set(false);
                try { created.shutdown(); } catch (RuntimeException ignored) {}
                rejectQueuedStarts(null, true);
              }
            }
          }

          public void onFailed() {
            synchronized (Phon8Speech.class) {
              // A failure from a stale init is ignored, since the current init or engine state
              // belongs to a newer attempt.
              if (activeInit != currentInit) return;
              activeInit = 0;
              activeInitOwner = null;
              ready.set(false);
              // If the epoch moved, the failure belongs to a superseded init, and any newer items
              // that survive get a fresh init.
              if (epoch != initEpoch) {
                settleSupersededStarts();
                pump();
                return;
              }
              rejectQueuedStarts(null, true);
            }
          }
        });
      } catch (Exception e) {
        if (activeInit == currentInit) {
          activeInit = 0;
          activeInitOwner = null;
          rejectQueuedStarts(null, true);
        }
      }
      return;
    }
    if (ready.get() && backend != null) drainQueue();
  }

  /**
   * Each item leaves the queue before start runs, so start settles it and no reject helper called
   * during that start can reach it again.
   */
  private static void drainQueue() {
    while (!queuedStarts.isEmpty()) start(queuedStarts.remove(0));
  }

  /**
   * Items are collected first and settled after the loop, so an Accepted callback that queues more
   * work cannot disturb the iteration.
   */
  private static void settleSupersededStarts() {
    if (queuedStarts.isEmpty()) return;
    List<QueuedStart> rejected = new ArrayList<>();
    for (Iterator<QueuedStart> it = queuedStarts.iterator(); it.hasNext();) {
      QueuedStart item = it.next();
      if (item.epoch != epoch || !ownerLive(item.owner)) {
        rejected.add(item);
        it.remove();
      }
    }
    for (QueuedStart item : rejected) item.settle(false);
  }

  /**
   * Only the current utterance can mark speech active; callbacks for flushed ids are ignored.
   */
  private static void onUtteranceStart(String utteranceId) {
    synchronized (Phon8Speech.class) {
      if (utteranceId != null && utteranceId.equals(activeUtteranceId)) speaking.set(true);
    }
  }

  /**
   * Done and error both end the utterance and release focus, but only for the current id, so a
   * late callback from a flushed utterance cannot clear a newer one.
   */
  private static void onUtteranceEnd(String utteranceId) {
    synchronized (Phon8Speech.class) {
      if (utteranceId == null || !utteranceId.equals(activeUtteranceId)) return;
      activeUtteranceId = null;
      activeOwner = null;
      speaking.set(false);
      focus().abandon();
    }
  }

  // Stops all speech and rejects every queued start.
  static synchronized void stop() {
    // Raising the epoch also invalidates an in-flight init and anything queued meanwhile; with
    // activeInit cleared, the next pump starts a fresh init.
    epoch++;
    activeInit = 0;
    activeInitOwner = null;
    stopActive();
    rejectQueuedStarts(null, true);
  }

  // Stop backend speech before a call and return whether Android reported success
  // for the interruption. The unquiet flag remains until a later stop or speech start
  // verifies the backend has recovered.
  static synchronized boolean quietForCall() {
    // stopActive, called inside stop, has just set lastStopQuiet, so the value describes this very
    // stop.
    stop();
    return lastStopQuiet;
  }

  // Per-owner stop: cancel only when this owner produced the current utterance or
  // its unverified stop, and reject only this owner's queued starts.
  static synchronized boolean stop(Owner owner) {
    // Raising the generation kills every token this owner has issued, including requests not yet
    // posted to the queue.
    owner.generation++;
    boolean quiet = true;
    // Another owner's active speech keeps playing; only this owner's utterance, or its unconfirmed
    // stop, is stopped.
    if ((activeOwner == owner && activeUtteranceId != null) || (unquiet && unquietOwner == owner)) {
      stopActive();
      quiet = lastStopQuiet;
    }
    // An init started for this owner is abandoned, and its later callback is ignored because
    // activeInit no longer matches.
    if (activeInit != 0 && activeInitOwner == owner) {
      activeInit = 0;
      activeInitOwner = null;
    }
    rejectQueuedStarts(owner, false);
    // Other owners' items may have been waiting on the abandoned init, so pump starts a new one
    // for them.
    pump();
    return quiet;
  }

  // A destroyed owner can never be admitted to speak again.
  static synchronized void destroy(Owner owner) {
    // stop(owner) also raises the generation, so destroy covers queued, in-flight and future
    // requests alike.
    owner.destroyed = true;
    stop(owner);
  }

  /**
   * Clears the active utterance, asks the engine to stop and releases focus, recording in
   * lastStopQuiet whether both succeeded; with no backend the stop counts as quiet. For example,
   * stopQuietly returning false leaves unquiet and speaking true, attributed to the owner that was
   * cut off.
   */
  private static void stopActive() {
    Owner cancelledOwner = (activeUtteranceId == null && unquiet) ? unquietOwner : activeOwner;
    activeUtteranceId = null;
    activeOwner = null;
    speaking.set(false);
    lastStopQuiet = true;
    try {
      if (backend != null) lastStopQuiet = backend.stopQuietly();
    } catch (Exception ignored) {
      lastStopQuiet = false;
    }
    try {
      focus().abandon();
    } catch (Exception ignored) {
      lastStopQuiet = false;
    }
    // An unverified stop is not safe. Keep this original speaker visible until a
    // later successful stop explicitly clears it.
    unquiet = !lastStopQuiet;
    unquietOwner = lastStopQuiet ? null : cancelledOwner;
    speaking.set(unquiet);
  }

  /**
   * all rejects every item; otherwise only items whose token belongs to owner are rejected, so
   * unowned items survive a per-owner stop.
   */
  private static void rejectQueuedStarts(Owner owner, boolean all) {
    List<QueuedStart> rejected = new ArrayList<>();
    for (Iterator<QueuedStart> it = queuedStarts.iterator(); it.hasNext();) {
      QueuedStart item = it.next();
      if (all || (item.owner != null && item.owner.owner == owner)) {
        rejected.add(item);
        it.remove();
      }
    }
    for (QueuedStart item : rejected) item.settle(false);
  }

  /**
   * Also true after an unconfirmed stop, not only while an utterance is playing.
   */
  static synchronized boolean isSpeaking() {
    return speaking.get();
  }

  // True once the TTS engine has initialised successfully.
  static synchronized boolean isReady() {
    return ready.get();
  }

  /**
   * Unlike stop, this releases the engine and the application context, so the next speak begins a
   * fresh init.
   */
  static synchronized void shutdown() {
    epoch++;
    ready.set(false);
    activeInit = 0;
    activeInitOwner = null;
    stopActive();
    try {
      if (backend != null) backend.shutdown();
    } catch (Exception ignored) {}
    backend = null;
    appContext = null;
    rejectQueuedStarts(null, true);
  }

  /**
   * Returns every static field to its initial state, except epoch and initSeq, which move on so
   * that late callbacks are dropped; clearing activeInit makes a late init callback shut its
   * engine down.
   */
  static synchronized void resetForTest() {
    epoch++;
    backend = null;
    factory = DEFAULT_FACTORY;
    focusOverride = null;
    initSeq++;
    activeInit = 0;
    activeInitOwner = null;
    ready.set(false);
    speaking.set(false);
    activeUtteranceId = null;
    activeOwner = null;
    lastStopQuiet = true;
    unquiet = false;
    unquietOwner = null;
    utteranceSeq = 0;
    appContext = null;
    audioManager = null;
    focusRequest = null;
    queuedStarts.clear();
  }

  static synchronized void setBackendFactoryForTest(BackendFactory value) {
    factory = value;
  }

  static synchronized void setFocusForTest(Focus value) {
    focusOverride = value;
  }

  /**
   * Adapts the platform TextToSpeech to TtsBackend; attach must run before any other method, and
   * DEFAULT_FACTORY calls it before onReady.
   */
  private static final class AndroidTtsBackend implements TtsBackend {
    private TextToSpeech engine;

    void attach(TextToSpeech engine) {
      this.engine = engine;
    }

    @Override
    public void setLanguage(Locale language) {
      engine.setLanguage(language);
    }

    @Override
    public void setAudioAttributes(AudioAttributes attributes) {
      engine.setAudioAttributes(attributes);
    }

    @Override
    public void setListener(Listener listener) {
      engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        public void onStart(String utteranceId) {
          listener.onStart(utteranceId);
        }

        public void onDone(String utteranceId) {
          listener.onDone(utteranceId);
        }

        public void onError(String utteranceId) {
          listener.onError(utteranceId);
        }

        // Both error overloads route to onError, so either form ends the utterance.
        @Deprecated
        public void onError(String utteranceId, int errorCode) {
          listener.onError(utteranceId);
        }
      });
    }

    @Override
    public int speak(String text, int queueMode, String utteranceId) {
      // An empty Bundle passes no extra engine parameters.
      Bundle params = new Bundle();
      return engine.speak(text, queueMode, params, utteranceId);
    }

    @Override
    public void stop() {
      engine.stop();
    }

    @Override
    public boolean stopQuietly() {
      // Unlike stop, this reports whether the engine returned SUCCESS, which feeds lastStopQuiet
      // and unquiet.
      return engine.stop() == TextToSpeech.SUCCESS;
    }

    @Override
    public void shutdown() {
      engine.shutdown();
    }
  }
}

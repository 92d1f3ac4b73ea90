/*
 * Runs the Phon8Voice plugin's speech recognition, one listen attempt at a time. listen refuses
 * while another attempt is running or recognition is unavailable, asks for the microphone through
 * MicPermission when it is not granted, then creates a new Session for the attempt and starts it
 * on the UI thread. The session's partial results, final result and errors go to the web layer as
 * listenPartial, listenResult and listenError events carrying the attempt's operation id, and the
 * listen call is settled once. stop with an id asks that attempt to finish, so its final result
 * still arrives; stop with null destroys whatever is running, releasing the microphone. shutdown
 * destroys the session and rejects what is pending. Callbacks of an ended attempt are ignored.
 */
package uk.co.pelnevan.phone;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

final class NativeListenOps {
  interface MicPermission {
    boolean isGranted();

    void request(Object data, PermissionResult result);
  }

  interface PermissionResult {
    void onResult(boolean granted);
  }

  interface Settlement {
    void resolve(Map<String, Object> value);

    void reject(String message);
  }

  interface Session {
    void start();

    void stop();

    void destroy();
  }

  interface SessionListener {
    void onPartial(String transcript);

    void onResult(String transcript);

    void onError(String code, String message);
  }

  private final BooleanSupplier available;
  private final MicPermission microphone;
  private final Function<SessionListener, Session> sessions;
  private final Consumer<Runnable> ui;
  private final BiConsumer<String, Map<String, Object>> events;
  // The running attempt, from listen until it settles; null when nothing runs.
  private Attempt current;
  private boolean destroyed;

  NativeListenOps(
      BooleanSupplier available,
      MicPermission microphone,
      Function<SessionListener, Session> sessions,
      Consumer<Runnable> ui,
      BiConsumer<String, Map<String, Object>> events) {
    this.available = available;
    this.microphone = microphone;
    this.sessions = sessions;
    this.ui = ui;
    this.events = events;
  }

  void listen(String operationId, Settlement settlement, Object data) {
    Attempt attempt;
    synchronized (this) {
      if (destroyed) {
        settlement.reject("Speech plugin destroyed.");
        return;
      }
      if (current != null) {
        settlement.reject("Speech recognition is already listening.");
        return;
      }
      if (!available.getAsBoolean()) {
        settlement.reject("Speech recognition is not available.");
        return;
      }
      attempt = current = new Attempt(operationId, settlement);
    }
    if (microphone.isGranted()) {
      begin(attempt);
      return;
    }
    microphone.request(data, granted -> {
      if (granted) begin(attempt);
      else attempt.onError("not-allowed", "Microphone permission was denied.");
    });
  }

  // The session is created and started on the UI thread, unless the attempt ended meanwhile.
  private void begin(Attempt attempt) {
    ui.accept(() -> {
      Session session;
      synchronized (this) {
        if (current != attempt) return;
        try {
          session = attempt.session = sessions.apply(attempt);
        } catch (RuntimeException failure) {
          session = null;
        }
      }
      if (session == null) {
        attempt.onError("error", "Speech recognition could not start.");
        return;
      }
      try {
        session.start();
      } catch (RuntimeException failure) {
        attempt.onError("error", "Speech recognition could not start.");
      }
    });
  }

  void stop(String operationId, Runnable done, Consumer<String> failed) {
    ui.accept(() -> {
      Attempt attempt;
      Session session;
      synchronized (this) {
        attempt = current;
        if (attempt == null || (operationId != null && !operationId.equals(attempt.operationId))) {
          attempt = null;
          session = null;
        } else {
          session = attempt.session;
          // With an id and a started session, the attempt stays current so its result arrives.
          if (operationId == null || session == null) current = null;
        }
      }
      if (attempt == null) {
        done.run();
        return;
      }
      boolean stopped = true;
      try {
        if (operationId != null && session != null) session.stop();
        else if (session != null) session.destroy();
      } catch (RuntimeException failure) {
        stopped = false;
      }
      // An attempt taken out of current is settled here, since no result can follow.
      if (operationId == null || session == null) attempt.end("aborted", "Speech recognition was cancelled.");
      if (stopped) done.run();
      else failed.accept("Speech recognition could not be safely stopped.");
    });
  }

  void shutdown() {
    Attempt attempt;
    synchronized (this) {
      destroyed = true;
      attempt = current;
      current = null;
    }
    if (attempt == null) return;
    try {
      if (attempt.session != null) attempt.session.destroy();
    } finally {
      attempt.settlement.reject("Speech plugin destroyed.");
    }
  }

  // One listen call: it hears its own session's callbacks and acts only while it is current.
  private final class Attempt implements SessionListener {
    final String operationId;
    final Settlement settlement;
    Session session;

    Attempt(String operationId, Settlement settlement) {
      this.operationId = operationId;
      this.settlement = settlement;
    }

    public void onPartial(String transcript) {
      synchronized (NativeListenOps.this) {
        if (current != this) return;
      }
      events.accept("listenPartial", transcript(transcript));
    }

    public void onResult(String transcript) {
      if (!finish()) return;
      Map<String, Object> value = transcript(transcript);
      events.accept("listenResult", value);
      settlement.resolve(value);
      if (session != null) session.destroy();
    }

    public void onError(String code, String message) {
      if (!finish()) return;
      end(code, message);
      if (session != null) session.destroy();
    }

    // Clears this attempt if it is still current; false means it had already ended.
    private boolean finish() {
      synchronized (NativeListenOps.this) {
        if (current != this) return false;
        current = null;
        return true;
      }
    }

    void end(String code, String message) {
      Map<String, Object> value = new LinkedHashMap<>();
      value.put("operationId", operationId);
      value.put("code", code);
      value.put("message", message);
      events.accept("listenError", value);
      settlement.reject(message);
    }

    private Map<String, Object> transcript(String transcript) {
      Map<String, Object> value = new LinkedHashMap<>();
      value.put("operationId", operationId);
      value.put("transcript", transcript);
      return value;
    }
  }
}

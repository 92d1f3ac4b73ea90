/*
 * Bridges a web page to native speech recognition, speech output, call-audio ownership and
 * auto-read settings as a Capacitor plugin. load() builds the listen and speak dispatchers once, and
 * every plugin method that uses them calls ensureOps() so they exist even if a method runs first.
 * Listening goes through NativeListenOps, which asks for the microphone through the adapter here,
 * creates a SpeechSession per attempt and sends events back through emitEvent. Permission requests
 * are serialized through pendingPermission and queuedPermission, because only one Capacitor request
 * can be in flight at a time. When call audio is claimed, the registered quieter stops listening
 * and then speaking on the UI thread.
 */
package uk.co.pelnevan.phone;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Map;

@CapacitorPlugin(
  name = "Phon8Voice",
  permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
  }
)
public class Phon8VoicePlugin extends Plugin {
  // Stays null until load() runs, and ensureOps() uses that null to decide whether to build
  // everything.
  private NativeListenOps listenOps;
  // Kept so handleOnDestroy can unregister the same instance from NativeCallAudio.
  private NativeCallAudio.Quieter audioQuieter;
  // Non-null only while the web side has claimed call audio through setCallAudioOwned(true).
  private NativeCallAudio.Lease webAudioLease;
  // A fixed identity, so every lease this plugin reserves is under the same owner object.
  private final Object webAudioOwner = new Object();
  private Phon8SpeakOps speechOps;
  // The request Capacitor is handling now; afterMicrophone hands its grant state to this result.
  private PendingPermission pendingPermission;
  // Holds one request that arrived while another was pending; it is issued once the pending one
  // settles.
  private PendingPermission queuedPermission;

  @Override
  public void load() {
    // Makes load() idempotent, since ensureOps() may call it again after the platform has already
    // done so.
    if (listenOps != null) return;
    speechOps = new Phon8SpeakOps(action -> getActivity().runOnUiThread(action));
    // NativeListenOps is given an availability check that is false while call audio is owned or no
    // recognizer exists, the microphone adapter, a session factory, a UI-thread runner and the
    // event emitter.
    listenOps = new NativeListenOps(
      () -> !NativeCallAudio.isOwned() && SpeechRecognizer.isRecognitionAvailable(getContext()),
      new NativeListenOps.MicPermission() {
        public boolean isGranted() {
          return getPermissionState("microphone") == PermissionState.GRANTED;
        }

        public void request(Object data, NativeListenOps.PermissionResult result) {
          // The opaque data is the PluginCall passed to listenOps.listen, so it can be cast back
          // here for Capacitor's permission API.
          PluginCall call = (PluginCall) data;
          if (pendingPermission != null) {
            queuedPermission = new PendingPermission(result, call);
            return;
          }
          issuePermission(result, call);
        }
      },
      SpeechSession::new,
      action -> getActivity().runOnUiThread(action),
      this::emitEvent
    );
    // When call audio is claimed, stop listening first, then stop speaking.
    NativeCallAudio.add(
      audioQuieter = completion ->
        getActivity().runOnUiThread(
          () ->
            listenOps.stop(
              null,
              () ->
                speechOps.stop(
                  completion::ready,
                  completion::failed
                ),
              completion::failed
            )
        )
    );
  }

  // The pending entry is recorded before requesting, because Capacitor delivers the result to
  // afterMicrophone by method name.
  private void issuePermission(NativeListenOps.PermissionResult result, PluginCall call) {
    pendingPermission = new PendingPermission(result, call);
    requestPermissionForAlias("microphone", call, "afterMicrophone");
  }

  @PluginMethod
  public void isSupported(PluginCall call) {
    boolean recognition = SpeechRecognizer.isRecognitionAvailable(getContext());
    Intent ttsProbe = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
    // Synthesis counts as available when at least one installed service answers the text-to-speech
    // service intent.
    boolean synthesis = !getContext().getPackageManager().queryIntentServices(ttsProbe, 0).isEmpty();
    call.resolve(
      new JSObject()
        .put("speechRecognition", recognition)
        .put("speechSynthesis", synthesis)
        .put("operationIdEvents", true)
        .put("callAudioOwnership", true)
    );
  }

  @PluginMethod
  public void listen(PluginCall call) {
    ensureOps();
    // Rejected up front with a specific message, although the availability check given to
    // NativeListenOps would also refuse while call audio is owned.
    if (NativeCallAudio.isOwned()) {
      call.reject("Finish the current call first.");
      return;
    }
    String operationId = call.getString("operationId");
    // The id is optional: with no key, null is passed on, but a key holding null or only
    // whitespace, e.g. "  ", is rejected.
    if (call.getData().has("operationId") && (operationId == null || operationId.trim().isEmpty())) {
      call.reject("A non-empty voice operation id is required.");
      return;
    }
    listenOps.listen(
      operationId,
      new NativeListenOps.Settlement() {
        public void resolve(Map<String, Object> value) {
          call.resolve(toJs(value));
        }

        public void reject(String message) {
          call.reject(message);
        }
      },
      call
    );
  }

  @PermissionCallback
  private void afterMicrophone(PluginCall call) {
    // The pending slot is cleared before the result runs, so a request made afterwards is issued
    // rather than queued behind a finished one.
    PendingPermission pending = pendingPermission;
    pendingPermission = null;
    if (pending != null) pending.result.onResult(getPermissionState("microphone") == PermissionState.GRANTED);
    PendingPermission next = queuedPermission;
    if (next != null) {
      queuedPermission = null;
      issuePermission(next.result, next.call);
    }
  }

  @PluginMethod
  public void stopListen(PluginCall call) {
    ensureOps();
    String operationId = call.getString("operationId");
    if (call.getData().has("operationId") && (operationId == null || operationId.trim().isEmpty())) {
      call.reject("A non-empty voice operation id is required.");
      return;
    }
    // The same id rule as listen applies, so a missing key stops with a null id.
    listenOps.stop(operationId, () -> call.resolve(), message -> call.reject(message));
  }

  @PluginMethod
  public void speak(PluginCall call) {
    // The empty default makes a missing text key the same as blank text, which is rejected before
    // any dispatcher is built.
    String text = call.getString("text", "");
    if (text.trim().isEmpty()) {
      call.reject("Nothing to speak.");
      return;
    }
    ensureOps();
    // The call resolves as soon as speech starts, not when it finishes.
    speechOps.speak(getContext(), text, new Phon8SpeakSettlements.Reply() {
      public void started() {
        call.resolve(new JSObject().put("started", true));
      }

      public void failed(String message) {
        call.reject(message);
      }
    });
  }

  @PluginMethod
  public void stopSpeak(PluginCall call) {
    ensureOps();
    speechOps.stop(() -> call.resolve(), message -> call.reject(message));
  }

  @PluginMethod
  public void setCallAudioOwned(PluginCall call) {
    // Read as a boxed Boolean so a missing key shows up as null instead of defaulting to false.
    Boolean owned = call.getBoolean("owned");
    if (owned == null) {
      call.reject("owned is required.");
      return;
    }
    ensureOps();
    // Lease changes run on the UI thread, the same thread the quieter uses to stop listening and
    // speaking.
    getActivity().runOnUiThread(() -> {
      if (!owned) {
        // The field is cleared before release, and the call resolves even when no lease was held.
        NativeCallAudio.Lease lease = webAudioLease;
        webAudioLease = null;
        if (lease != null) lease.release();
        call.resolve();
        return;
      }
      // The call settles only once the lease reports ready or failed from prepare.
      webAudioLease = NativeCallAudio.reserve(webAudioOwner);
      webAudioLease.prepare(new NativeCallAudio.Completion() {
        public void ready() {
          call.resolve();
        }

        public void failed(String message) {
          call.reject(message);
        }
      });
    });
  }

  @PluginMethod
  public void isSpeaking(PluginCall call) {
    // Read from Phon8Speech's static state, so no dispatcher is needed.
    call.resolve(new JSObject().put("speaking", Phon8Speech.isSpeaking()));
  }

  @PluginMethod
  public void getAutoReadAloud(PluginCall call) {
    call.resolve(autoReadState());
  }

  @PluginMethod
  public void setAutoReadAloud(PluginCall call) {
    Boolean enabled = call.getBoolean("enabled");
    if (enabled == null) {
      call.reject("enabled is required.");
      return;
    }
    Phon8AutoRead.setEnabled(getContext(), enabled);
    call.resolve(autoReadState());
  }

  @PluginMethod
  public void muteAutoReadAloud(PluginCall call) {
    int requested = call.getInt("minutes", 30);
    // Clamped to one minute through one day: 0 becomes 1, 5000 becomes 1440, and a missing value
    // uses 30.
    int minutes = requested < 1 ? 1 : (requested > 24 * 60 ? 24 * 60 : requested);
    Phon8AutoRead.mute(getContext(), minutes);
    call.resolve(autoReadState());
  }

  @PluginMethod
  public void getCallBridgeStatus(PluginCall call) {
    // Registration is ensured before diagnostics are read.
    Phon8CallBridge.ensureRegistered(getContext());
    call.resolve(Phon8CallBridge.diagnostics(getContext()));
  }

  // Shared by the get, set and mute methods, so all three resolve with the same fields.
  private JSObject autoReadState() {
    return new JSObject()
      .put("supported", true)
      .put("enabled", Phon8AutoRead.isEnabled(getContext()))
      .put("mutedUntil", Phon8AutoRead.mutedUntil(getContext()))
      .put("carConnected", Phon8AutoRead.carConnected(getContext()))
      .put("inCall", Phon8AutoRead.inCall(getContext()));
  }

  // Wraps one SpeechRecognizer per listen attempt and turns its callbacks into the listener's
  // partial, result and error calls, keeping only the first match.
  private final class SpeechSession implements NativeListenOps.Session {
    private final NativeListenOps.SessionListener listener;
    private final SpeechRecognizer recognizer;

    SpeechSession(NativeListenOps.SessionListener listener) {
      this.listener = listener;
      recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
      try {
        recognizer.setRecognitionListener(new RecognitionListener() {
          public void onReadyForSpeech(Bundle params) {}
          public void onBeginningOfSpeech() {}
          public void onRmsChanged(float value) {}
          public void onBufferReceived(byte[] value) {}
          public void onEndOfSpeech() {}
          public void onEvent(int eventType, Bundle params) {}

          // A partial is forwarded only when it has at least one match.
          public void onPartialResults(Bundle partialResults) {
            ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty()) listener.onPartial(matches.get(0));
          }

          public void onResults(Bundle results) {
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A final result is always delivered, using an empty string when there is no match, so
            // the listener still settles.
            listener.onResult(matches != null && !matches.isEmpty() ? matches.get(0) : "");
          }

          public void onError(int error) {
            // No match and speech timeout both map to "no-speech"; codes not listed fall through
            // to the generic "error".
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
              listener.onError("no-speech", "No speech was heard.");
            } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
              listener.onError("not-allowed", "Microphone permission was denied.");
            } else if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
              listener.onError("network", "Speech recognition needs a connection.");
            } else {
              listener.onError("error", "Speech recognition failed.");
            }
          }
        });
      } catch (RuntimeException failure) {
        // Don't leak the recognizer if wiring it up fails.
        try {
          recognizer.destroy();
        } catch (RuntimeException cleanupFailure) {
          failure.addSuppressed(cleanupFailure);
        }
        throw failure;
      }
    }

    public void start() {
      // Asks for free-form recognition with partial results, at most one match, and the app's
      // package as the caller.
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
      recognizer.startListening(intent);
    }

    public void stop() {
      // Ends capture while still letting results arrive through the listener.
      recognizer.stopListening();
    }

    public void destroy() {
      try {
        recognizer.cancel();
      } finally {
        recognizer.destroy();
      }
    }
  }

  private void emitEvent(String event, Map<String, Object> value) {
    notifyListeners(event, toJs(value));
  }

  // Copies each map entry into a new JSObject, with values put as they are.
  private static JSObject toJs(Map<String, Object> value) {
    JSObject object = new JSObject();
    for (Map.Entry<String, Object> entry : value.entrySet()) object.put(entry.getKey(), entry.getValue());
    return object;
  }

  private void ensureOps() {
    if (listenOps == null) load();
  }

  @Override
  protected void handleOnDestroy() {
    // The quieter is removed first, so a later call-audio claim does not reach dispatchers that
    // are being shut down.
    if (audioQuieter != null) NativeCallAudio.remove(audioQuieter);
    if (webAudioLease != null) {
      webAudioLease.release();
      webAudioLease = null;
    }
    // Tear the internal dispatchers down with the plugin.
    if (speechOps != null) speechOps.shutdown();
    if (listenOps != null) listenOps.shutdown();
    super.handleOnDestroy();
  }

  // Pairs a permission result with the call whose permission request should produce it.
  private static final class PendingPermission {
    final NativeListenOps.PermissionResult result;
    final PluginCall call;

    PendingPermission(NativeListenOps.PermissionResult result, PluginCall call) {
      this.result = result;
      this.call = call;
    }
  }
}

/*
 * Robolectric tests of the voice plugin's speech recognition, checked by what reaches the web
 * layer and in what order. Each test launches the app, takes the plugin from the Capacitor bridge
 * and calls listen, stopListen or setCallAudioOwned with recording calls from call. It then fires
 * recognizer callbacks through ShadowSpeechRecognizer. Events and call results both land in the
 * shared web list, which lets one assertion check their order. open registers the three event
 * listeners first, and their entries read "addListener <event> OK" because each listener call's id
 * is its event name.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class Phon8VoicePluginListenTest {
    /**
     * Permissions granted or denied on this application's shadow decide what the plugin finds when
     * it checks the microphone.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // Everything the web layer got, in order: "method id OK {data}" or "method id ERR message".
    private final List<String> web = new ArrayList<>();
    private MainActivity activity;
    private Phon8VoicePlugin plugin;

    @Before public void open() {
        // Static call-audio state is reset before launch so that ownership left by an earlier test
        // cannot cancel or block listening here.
        NativeCallAudio.resetForTests();
        // A device with a speech recognition service installed.
        ComponentName asr = new ComponentName("com.example.asr", "com.example.asr.Recognizer");
        // A service answering the RecognitionService interface lets the platform find a recognizer
        // to bind.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(asr);
        shadowOf(app.getPackageManager()).addIntentFilterForService(asr,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Held, so that no permission request of the launch is still open.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        // The launch must come after the service and permissions are in place, since the bridge
        // and its plugins are created here.
        activity = LaunchApp.launch(LaunchApp.launcherIntent());
        plugin = (Phon8VoicePlugin) activity.getBridge().getPlugin("Phon8Voice").getInstance();
        // The listener calls stay open and are resolved again for each event, which gives the
        // "addListener <event> OK {data}" lines.
        for (String event : new String[] {"listenPartial", "listenResult", "listenError"})
            plugin.addListener(call("addListener", event, new JSObject().put("eventName", event)));
    }

    /**
     * A second listen while one is running is refused at once, the running attempt gets its
     * partial and final events and one resolve, and a callback after the final result is dropped.
     */
    @Test public void listenSendsPartialAndFinalEventsAndResolvesOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plugin.listen(call("listen", "1", new JSObject().put("operationId", "op-1")));
        plugin.listen(call("listen", "2", new JSObject().put("operationId", "op-2")));
        // The recognizer created most recently; callbacks fired on its shadow reach the plugin's
        // listener.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnPartialResults(heard("call"));
        shadowOf(recognizer).triggerOnResults(heard("call Sam"));
        // A late callback of the finished attempt reaches nobody.
        shadowOf(recognizer).triggerOnPartialResults(heard("late"));
        // The refusal of listen 2 comes first because it happens inside the call itself, and
        // listen 1 resolves only after its listenResult event.
        assertEquals(Arrays.asList(
                "listen 2 ERR Speech recognition is already listening.",
                "addListener listenPartial OK {\"operationId\":\"op-1\",\"transcript\":\"call\"}",
                "addListener listenResult OK {\"operationId\":\"op-1\",\"transcript\":\"call Sam\"}",
                "listen 1 OK {\"operationId\":\"op-1\",\"transcript\":\"call Sam\"}"), web);
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    /**
     * stopListen resolves at once but leaves the recognizer alive, so the final result it then
     * produces still reaches the event and resolves listen 1.
     */
    @Test public void stopListenEndsTheAttemptAndItsResultStillArrives() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plugin.listen(call("listen", "1", new JSObject().put("operationId", "op-1")));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        plugin.stopListen(call("stopListen", "2", new JSObject().put("operationId", "op-1")));
        // Running posted main-thread work first means a deferred teardown would already have
        // happened before the isDestroyed check.
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(recognizer).isDestroyed());
        shadowOf(recognizer).triggerOnResults(heard("done"));
        assertEquals(Arrays.asList("stopListen 2 OK {}",
                "addListener listenResult OK {\"operationId\":\"op-1\",\"transcript\":\"done\"}",
                "listen 1 OK {\"operationId\":\"op-1\",\"transcript\":\"done\"}"), web);
    }

    @Test public void deniedMicrophoneAndRecognizerErrorsRejectWithAnEvent() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        plugin.listen(call("listen", "1", new JSObject().put("operationId", "op-1")));
        // The plugin asks for RECORD_AUDIO through the activity, and the shadow keeps that request
        // so the test can answer it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        // The denial is fed back the way the system reports a permission result.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("addListener listenError OK {\"operationId\":\"op-1\",\"code\":\"not-allowed\","
                + "\"message\":\"Microphone permission was denied.\"}",
                "listen 1 ERR Microphone permission was denied."), web);

        // Clearing the list makes the second half check only the attempt that follows.
        web.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plugin.listen(call("listen", "2", new JSObject().put("operationId", "op-2")));
        // ERROR_NO_MATCH is expected to come out as code "no-speech" with its own message.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Arrays.asList("addListener listenError OK {\"operationId\":\"op-2\",\"code\":\"no-speech\","
                + "\"message\":\"No speech was heard.\"}", "listen 2 ERR No speech was heard."), web);
    }

    /**
     * Taking call audio cancels a running attempt: its "aborted" event and rejection come before
     * setCallAudioOwned resolves.
     */
    @Test public void owningCallAudioStopsListeningAndResolves() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plugin.listen(call("listen", "1", new JSObject().put("operationId", "op-1")));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        plugin.setCallAudioOwned(call("setCallAudioOwned", "2", new JSObject().put("owned", true)));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertEquals(Arrays.asList("addListener listenError OK {\"operationId\":\"op-1\",\"code\":\"aborted\","
                + "\"message\":\"Speech recognition was cancelled.\"}",
                "listen 1 ERR Speech recognition was cancelled.", "setCallAudioOwned 2 OK {}"), web);
        // Call audio is handed back and posted work is run; no assertion follows.
        plugin.setCallAudioOwned(call("setCallAudioOwned", "3", new JSObject().put("owned", false)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Results shaped as SpeechRecognizer delivers them, with a single candidate under
     * RESULTS_RECOGNITION.
     */
    private static Bundle heard(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    /**
     * The PluginCall gets no message handle; resolve and reject are overridden so nothing goes to
     * a webview. The no-argument resolve records "{}", and reject keeps only the message.
     */
    private PluginCall call(String method, String id, JSObject options) {
        return new PluginCall(null, "Phon8Voice", id, method, options) {
            @Override public void resolve(JSObject data) { web.add(method + " " + id + " OK " + data); }
            @Override public void resolve() { resolve(new JSObject()); }
            @Override public void reject(String message, String code, Exception ex, JSObject data) {
                web.add(method + " " + id + " ERR " + message);
            }
        };
    }
}

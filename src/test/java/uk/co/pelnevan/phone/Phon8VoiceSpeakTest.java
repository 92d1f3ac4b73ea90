/*
 * Robolectric tests of the voice plugin's text-to-speech calls and of reading new message pushes
 * aloud while a car is connected. open resets the speech, call-audio and car-session state,
 * installs a text-to-speech engine service and launches the app. Each test drives the plugin with
 * recording calls whose results build the web list. engineReady completes the engine's startup
 * with a chosen status, which decides whether pending speech can start. push delivers a message
 * through VoicePushService, and carSession starts the car app service and its session.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class Phon8VoiceSpeakTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // What the web layer got, in order: "method id OK {data}" or "method id ERR message".
    private final List<String> web = new ArrayList<>();
    private Phon8VoicePlugin plugin;
    /**
     * Set only by tests that open a car session; close destroys it so no session is left for the
     * next test.
     */
    private ServiceController<Phon8CarAppService> car;

    @Before public void open() throws Exception {
        Phon8Speech.resetForTest();
        NativeCallAudio.resetForTests();
        // Each test starts with no car session, which is why the settings results report
        // carConnected as false.
        Phon8CarSession.disconnected();
        // A device with a text-to-speech engine installed.
        ComponentName tts = new ComponentName("com.example.tts", "com.example.tts.Engine");
        // Registering an engine under INTENT_ACTION_TTS_SERVICE lets TextToSpeech find one to
        // start.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tts);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tts,
                new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
        plugin = (Phon8VoicePlugin) LaunchApp.launch(LaunchApp.launcherIntent()).getBridge()
                .getPlugin("Phon8Voice").getInstance();
    }

    @After public void close() {
        if (car != null) car.destroy();
    }

    /**
     * The shadow's spoken list holds exactly the one utterance, and isSpeaking turns false once
     * stopSpeak has resolved.
     */
    @Test public void speakStartsSpeechThatStopSpeakEnds() {
        plugin.speak(call("speak", "1", new JSObject().put("text", "Hello there")));
        TextToSpeech engine = engineReady(TextToSpeech.SUCCESS);
        plugin.isSpeaking(call("isSpeaking", "2", new JSObject()));
        plugin.stopSpeak(call("stopSpeak", "3", new JSObject()));
        plugin.isSpeaking(call("isSpeaking", "4", new JSObject()));
        assertEquals(Arrays.asList("speak 1 OK {\"started\":true}", "isSpeaking 2 OK {\"speaking\":true}",
                "stopSpeak 3 OK {}", "isSpeaking 4 OK {\"speaking\":false}"), web);
        assertEquals(Arrays.asList("Hello there"), shadowOf(engine).getSpokenTextList());
    }

    /**
     * Blank text is refused with no engine involved, and a failed engine start rejects the speak
     * that waited on it. A stop that comes while the engine is starting rejects speak 3 before
     * stopSpeak resolves, and the later engine speaks nothing.
     */
    @Test public void blankTextFailedEnginesAndStopsBeforeStartSpeakNothing() {
        plugin.speak(call("speak", "1", new JSObject().put("text", "  ")));
        plugin.speak(call("speak", "2", new JSObject().put("text", "Hello")));
        engineReady(TextToSpeech.ERROR);
        // Stopped while the engine is still starting: the engine that comes up later says nothing.
        plugin.speak(call("speak", "3", new JSObject().put("text", "Hello again")));
        plugin.stopSpeak(call("stopSpeak", "4", new JSObject()));
        TextToSpeech late = engineReady(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("speak 1 ERR Nothing to speak.", "speak 2 ERR Speech could not start.",
                "speak 3 ERR Speech could not start.", "stopSpeak 4 OK {}"), web);
        assertNull(shadowOf(late).getLastSpokenText());
    }

    @Test public void autoReadSettingsSupportAndCallBridgeStatus() throws Exception {
        // Leaving out enabled is rejected rather than read as false.
        plugin.setAutoReadAloud(call("setAutoReadAloud", "1", new JSObject()));
        plugin.setAutoReadAloud(call("setAutoReadAloud", "2", new JSObject().put("enabled", true)));
        plugin.getAutoReadAloud(call("getAutoReadAloud", "3", new JSObject()));
        // mutedUntil 0 means no mute is set.
        String on = "{\"supported\":true,\"enabled\":true,\"mutedUntil\":0,\"carConnected\":false,\"inCall\":false}";
        assertEquals(Arrays.asList("setAutoReadAloud 1 ERR enabled is required.",
                "setAutoReadAloud 2 OK " + on, "getAutoReadAloud 3 OK " + on), web);

        // The mute is clamped to one minute through one day.
        web.clear();
        // The time is taken before the calls so that mutedUntil minus it is the mute length plus a
        // few milliseconds of run time.
        long before = System.currentTimeMillis();
        plugin.muteAutoReadAloud(call("muteAutoReadAloud", "4", new JSObject().put("minutes", 0)));
        plugin.muteAutoReadAloud(call("muteAutoReadAloud", "5", new JSObject().put("minutes", 5000)));
        // Minutes 0 is raised to 1, giving 60_000 ms. Minutes 5000 is lowered to 1440, giving
        // 86_400_000 ms. Each upper bound allows ten seconds of slack.
        long one = result(0).getLong("mutedUntil") - before;
        long day = result(1).getLong("mutedUntil") - before;
        assertTrue(one + " " + day, one >= 60_000 && one < 70_000 && day >= 86_400_000 && day < 86_410_000);

        web.clear();
        plugin.isSupported(call("isSupported", "6", new JSObject()));
        plugin.getCallBridgeStatus(call("getCallBridgeStatus", "7", new JSObject()));
        // Synthesis is reported true because of the engine service registered in open; recognition
        // is false because this class registers no recognition service.
        assertEquals("true false", result(0).getBoolean("speechSynthesis") + " "
                + result(0).getBoolean("speechRecognition"));
        // The account MainActivity registered waits for the user to enable it.
        assertEquals("disabled false jetpack-core", result(1).getString("accountState") + " "
                + result(1).getBoolean("outgoingReady") + " " + result(1).getString("normalCallOwner"));
    }

    /**
     * The first push starts the engine and is spoken once it is ready. A second push with the same
     * tag is not read again, while a new tag is read.
     */
    @Test public void newMessageIsReadAloudOnceWhileTheCarIsConnected() throws Exception {
        pair();
        plugin.setAutoReadAloud(call("setAutoReadAloud", "1", new JSObject().put("enabled", true)));
        carSession();
        // Its text is queued until engineReady finishes the engine's startup.
        push("m-1", "Running late");
        TextToSpeech engine = engineReady(TextToSpeech.SUCCESS);
        push("m-1", "Running late");
        push("m-2", "Here now");
        assertEquals(Arrays.asList("New message from Sam. Running late", "New message from Sam. Here now"),
                shadowOf(engine).getSpokenTextList());
    }

    /**
     * A push with no car session, with auto-read off, or while muted is not read, so no engine is
     * ever created.
     */
    @Test public void messagesAreNotReadWithoutTheCarWhenOffOrMuted() throws Exception {
        pair();
        plugin.setAutoReadAloud(call("setAutoReadAloud", "1", new JSObject().put("enabled", true)));
        push("m-3", "No car");
        carSession();
        plugin.setAutoReadAloud(call("setAutoReadAloud", "2", new JSObject().put("enabled", false)));
        push("m-4", "Off");
        plugin.setAutoReadAloud(call("setAutoReadAloud", "3", new JSObject().put("enabled", true)));
        plugin.muteAutoReadAloud(call("muteAutoReadAloud", "4", new JSObject().put("minutes", 5)));
        push("m-5", "Muted");
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private void pair() throws Exception {
        // The key store is installed before the binding is saved; the binding's account and staff
        // values match the ones each push carries.
        DeviceKeyStore.install();
        NativeBinding.save(app, new JSONObject().put("apiVersion", "phone")
                .put("accountUUID", "acct-1").put("deviceId", "dev-1").put("secret", "s3cret")
                .put("staffUuid", "staff-1").put("voiceIdentity", "staff_ab").put("pushBindingContextProtocol", 1));
    }

    /** The car host binds the car app service and opens a session. */
    private void carSession() {
        car = Robolectric.buildService(Phon8CarAppService.class).create();
        car.get().onCreateSession();
    }

    private static void push(String tag, String body) {
        // The spoken text joins a fixed prefix, the title up to its separator and the body.
        Robolectric.buildService(VoicePushService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("phon8Type", "message").putExtra("phon8AccountUUID", "acct-1")
                .putExtra("phon8StaffUuid", "staff-1").putExtra("tag", tag)
                .putExtra("gcm.notification.title", "Sam · SMS").putExtra("gcm.notification.body", body)
                .putExtra("google.sent_time", System.currentTimeMillis())).create().startCommand(0, 1);
        // Running the main looper lets the service's posted work, including speech, happen before
        // the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text-to-speech engine Android created finishes starting with the given status. */
    private static TextToSpeech engineReady(int status) {
        // The shadow keeps the engine created last; calling its OnInitListener plays the engine
        // finishing its startup.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        return engine;
    }

    private JSONObject result(int index) throws Exception {
        // The JSON starts after " OK ", so the offset adds that marker's four characters.
        return new JSONObject(web.get(index).substring(web.get(index).indexOf(" OK ") + 4));
    }

    /**
     * Same recorder as the listen tests: resolve records "method id OK {data}", reject records
     * only the message.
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

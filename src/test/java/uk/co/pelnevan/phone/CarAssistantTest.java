/*
 * Robolectric tests that drive the car assistant screen the way a car host would. Setup pairs the
 * device through the plugin's configure and points the planner's and the voice token's connection
 * factories at a local HTTP server. That server answers /chat and /apply from per-test fields and
 * gives every other path a voice token reply. It then opens the car screen after a handshake at
 * car API level 4. Each test presses rows or buttons with click, feeds speech results through the
 * shadow recogniser with hear, and compares shown(), the template rendered as "title | row | row",
 * with the text it expects. waitFor polls, because the planner's replies can arrive after a click
 * returns. After each test any routed outgoing operation is cancelled and awaited, then the bridge
 * and call audio are reset, so no call or lease carries over to the next test.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.*;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;

import androidx.car.app.HandshakeInfo;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.*;
import androidx.car.app.testing.TestCarContext;

import com.getcapacitor.*;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSelfManagedTelecom.class)
public class CarAssistantTest {
    /**
     * Title of the review screen shown before a plan with actions is confirmed; expected strings
     * append the rows after it.
     */
    private static final String REVIEW = "Review — nothing happens until you confirm | ";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer service;
    /**
     * Volatile because the server thread reads these fields while the test thread sets them
     * between turns.
     */
    private volatile int chatStatus = 200;
    /**
     * Replies are written with single quotes; the handler swaps them for double quotes before
     * sending, so their text cannot hold an apostrophe.
     */
    private volatile String chatReply, applyReply, lastApply;
    private volatile JSONObject lastChat;
    private Screen screen;

    @Before public void openCarScreen() throws Exception {
        LaunchApp.deviceStart();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // ALLOW_ALL lets the Telecom shadow accept call requests without a manual step, which the
        // direct call test relies on.
        shadowOf(app.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        // A phone with a speech recognition service.
        ComponentName asr = new ComponentName("com.example.asr", "com.example.asr.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(asr);
        // The intent filter on RecognitionService.SERVICE_INTERFACE is what makes the package
        // manager list the component as a recogniser.
        shadowOf(app.getPackageManager()).addIntentFilterForService(asr, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Port 0 lets the system pick a free port; local() reads it back from the server's
        // address.
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes());
            String reply = "{'token':'voice-token','ttlSeconds':3600,'callerId':'+15550100'}";
            int status = 200;
            if (path.endsWith("/chat")) {
                // A body that is not JSON leaves lastChat at its earlier value instead of failing
                // the handler.
                try { lastChat = new JSONObject(body); } catch (Exception ignored) { }
                reply = chatReply;
                status = chatStatus;
            } else if (path.endsWith("/apply")) {
                lastApply = path;
                reply = applyReply;
            }
            // For example {'ok':true} is sent as {"ok":true}; the length header is the exact byte
            // count of that text.
            byte[] bytes = reply.replace('\'', '"').getBytes();
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        service.start();
        // The assistant service's and the voice service's fixed hosts, through the code's own factories.
        NativeAssistantPlanner.connections = this::local;
        NativeBinding.voiceConnectionFactory = this::local;
        // Pairing goes through the plugin's configure with receiveEnabled false; the overridden
        // resolve hands its result to this future.
        CompletableFuture<JSObject> paired = new CompletableFuture<>();
        new NativeIncomingCallsPlugin() {
            @Override public Context getContext() { return app; }
        }.configure(new PluginCall(null, "NativeIncomingCalls", "1", "configure", new JSObject()
                .put("accountUUID", "acct-1").put("deviceId", "dev-1").put("secret", "s3cret")
                .put("apiVersion", "phone").put("staffUuid", "staff-1").put("receiveEnabled", false)) {
            @Override public void resolve(JSObject data) { paired.complete(data); }
        });
        // waitUntil does not fail on a timeout, so setup goes on even if configure never resolved.
        waitUntil(paired::isDone);
        TestCarContext car = TestCarContext.createCarContext(app);
        // The car host's handshake: a host below car API level 5 has no car microphone for the app.
        car.updateHandshakeInfo(new HandshakeInfo("com.google.android.projection.gearhead", 4));
        screen = LaunchCar.open(car);
        // The phone's text-to-speech engine finishes starting.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After public void close() throws Exception {
        // An empty id means no outgoing operation is routed; otherwise cancel's future completes
        // once that operation is quiet, and resetting before that could race the bridge.
        String live = Phon8CallBridge.routeOperationId();
        if (!live.isEmpty()) waitUntil(NativeOutgoingCalls.cancel(live)::isDone);
        Phon8CallBridge.resetOutgoingForTests();
        NativeCallAudio.resetForTests();
        service.stop(0);
    }

    @Test public void carHostShowsTheAssistantStartScreen() {
        assertTrue(screen instanceof Phon8CarAssistantScreen);
        assertEquals("phon8 assistant | Speak a command", shown());
    }

    @Test public void speakPlansConfirmAppliesAndSpeaksTheResult() throws Exception {
        chatReply = "{'answer':'I will text Sam.','planId':'plan-1','actions':[{'description':'Text Sam: late'}]}";
        applyReply = "{'complete':true,'results':[{'ok':true,'message':'Sent to Sam.'}]}";
        click("Speak a command");
        // The level reported by the recogniser is drawn as the bar text on the listening screen.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnRmsChanged(3f);
        assertEquals("Listening — Device microphone | Recording ||||", shown());
        hear("text Sam I am late");
        waitFor(REVIEW + "Assistant | Text Sam: late | Confirm | Cancel");
        // The chat request carries the spoken question, the view name "car" and the paired account
        // from setup.
        assertEquals("text Sam I am late", lastChat.getString("question"));
        assertEquals("car", lastChat.getString("currentView"));
        assertEquals("acct-1", lastChat.getString("accountUUID"));
        click("Confirm");
        waitFor("phon8 assistant | Sent to Sam.");
        // The plan id from the chat reply is placed in the apply path.
        assertEquals("/api/native/app-assistant/plans/plan-1/apply", lastApply);
        assertEquals("Sent to Sam.", spoken());
    }

    @Test public void confirmedDirectCallIsPlacedFromThisPhoneAndNotSpokenOver() throws Exception {
        chatReply = "{'answer':'Calling Sam.','planId':'plan-4','actions':[{'description':'Call Sam'}]}";
        // The direct call names the same account, device and staff as the pairing, so
        // NativeOutgoingCalls.preflight finds no binding mismatch.
        applyReply = "{'complete':true,'results':[{'ok':true,'message':'Call Sam.','data':{'directCall':{'mode':'device',"
                + "'to':'+15550111','callerId':'+15550100','accountUUID':'acct-1','deviceId':'dev-1','staffUuid':'staff-1'}}}]}";
        click("Speak a command");
        hear("call Sam");
        waitFor(REVIEW + "Assistant | Call Sam | Confirm | Cancel");
        click("Confirm");
        waitFor("phon8 assistant | Call started from this device. Check the call controls for its connection.");
        assertTrue(Phon8CallBridge.hasOutgoingCall());
        // The last spoken text is still the review prompt, so nothing was spoken after Confirm
        // while the call started.
        assertEquals("Please review the actions on screen, then press Confirm or Cancel.", spoken());
    }

    @Test public void plannerErrorsClarificationsAndARefusedPlanAreShown() throws Exception {
        // A 503 reply whose body has an error field shows that text as the screen's message.
        chatStatus = 503;
        chatReply = "{'error':'The assistant is busy.'}";
        click("Speak a command");
        hear("call Sam");
        waitFor("phon8 assistant | The assistant is busy.");
        // A plan without actions asks back; entries that are not objects are no actions.
        chatStatus = 200;
        chatReply = "{'answer':'Which Sam?','planId':'plan-2','actions':[]}";
        click("Try again");
        hear("call Sam");
        waitFor("phon8 assistant | Assistant | Reply by voice | Finish");
        assertEquals("Which Sam?", spoken());
        // A string entry counts as no action, while the empty object is one action without a
        // description; with an empty answer the review has only the rows below.
        chatReply = "{'answer':'','planId':'plan-3','actions':['call',{}]}";
        click("Reply by voice");
        hear("Sam Lee");
        waitFor(REVIEW + "Proposed change | Confirm | Cancel");
        // The turns so far go with the question: both earlier user turns and the reply.
        assertEquals(4, lastChat.getJSONArray("history").length());
        // An incomplete apply with a failed result shows and speaks that result's description.
        applyReply = "{'complete':false,'results':[{'ok':false,'description':'Sam Lee has no number.'}]}";
        click("Confirm");
        waitFor("phon8 assistant | Sam Lee has no number.");
        assertEquals("Sam Lee has no number.", spoken());
    }

    @Test public void aCallStartingOrCancelEndsListeningAndNoTurnStartsDuringACall() throws Exception {
        click("Speak a command");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A call starting takes the call audio: listening ends, and no new turn starts during it.
        NativeCallAudio.Lease call = NativeCallAudio.reserve(this);
        // Preparing the lease is what takes the call audio; the empty completion ignores its
        // outcome.
        call.prepare(new NativeCallAudio.Completion() {
            @Override public void ready() { }
            @Override public void failed(String message) { }
        });
        idle();
        // The recogniser that was listening is destroyed once the call audio is taken.
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertEquals("phon8 assistant | Speak a command", shown());
        click("Speak a command");
        assertEquals("phon8 assistant | Finish the current call first.", shown());
        // Releasing the lease frees the call audio before the second car screen is opened.
        call.release();
        // A host with car API level 5 or more lends its microphone; Cancel returns to the start.
        TestCarContext car = TestCarContext.createCarContext(app);
        // Level 7 is at or above 5, so this host lends its microphone, unlike the level 4 host
        // from setup.
        car.updateHandshakeInfo(new HandshakeInfo("com.google.android.projection.gearhead", 7));
        screen = LaunchCar.open(car);
        click("Speak a command");
        assertEquals("Listening — Car microphone | Speak now", shown());
        click("Cancel");
        assertEquals("phon8 assistant | Speak a command", shown());
    }

    @Test public void carMicrophoneSpeechReachesThePlan() throws Exception {
        chatReply = "{'answer':'I will text Sam.','planId':'plan-5','actions':[{'description':'Text Sam: late'}]}";
        TestCarContext car = TestCarContext.createCarContext(app);
        car.updateHandshakeInfo(new HandshakeInfo("com.google.android.projection.gearhead", 6));
        // What the car's microphone hears, sent by the host as the app's recording.
        car.getFakeHost().setMicrophoneInputData(new ByteArrayInputStream("text Sam I am late".getBytes()));
        screen = LaunchCar.open(car);
        click("Speak a command");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Answers the recogniser's support query with an empty support object before the screen is
        // checked.
        shadowOf(recognizer).triggerSupportResult(new RecognitionSupport.Builder().build());
        idle();
        assertTrue(shown().startsWith("Listening — Car microphone | "));
        // The recogniser reads the pipe that it was handed until the car's stream ends and the
        // engine gives audio focus back, then transcribes what it read.
        ParcelFileDescriptor pipe = shadowOf(recognizer).getLastRecognizerIntent()
                .getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor.class);
        ShadowAudioManager focus = shadowOf(app.getSystemService(AudioManager.class));
        waitUntil(() -> focus.getLastAbandonedAudioFocusListener() != null);
        // The bytes read up to the pipe's end are handed back as the transcript, so the question
        // matches the car's input data.
        hear(new String(new FileInputStream(pipe.getFileDescriptor()).readAllBytes()));
        waitFor(REVIEW + "Assistant | Text Sam: late | Confirm | Cancel");
        assertEquals("text Sam I am late", lastChat.getString("question"));
    }

    /**
     * The first recogniser's late result must not reach the listener once the engine has
     * restarted; only the second one's "new" may be heard.
     */
    @Test public void aRestartedPhoneRecognizerReleasesTheEarlierOne() {
        Phon8CarAssistant.AsrEngine engine = CarAsrEngines.choose(app, null);
        StringBuilder heard = new StringBuilder();
        Phon8CarAssistant.AsrListener listener = new Phon8CarAssistant.AsrListener() {
            @Override public void onLevel(double level) { }
            @Override public void onPartial(String text) { }
            @Override public void onFinal(String text) { heard.append(text).append(';'); }
            @Override public void onError(String code, String detail) { heard.append(detail).append(';'); }
        };
        engine.start(listener);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Started again before the first one's transcript arrives.
        engine.stop();
        engine.start(listener);
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(shadowOf(first).isDestroyed());
        Bundle late = new Bundle();
        late.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("old")));
        // Delivered on the destroyed first recogniser, so it must not add "old;" to heard.
        shadowOf(first).triggerOnResults(late);
        assertFalse(shadowOf(second).isDestroyed());
        // hear always targets the latest recogniser, here the second one.
        hear("new");
        assertEquals("new;", heard.toString());
    }

    /**
     * One candidate transcript in the results bundle, then the main looper runs the callbacks it
     * posted.
     */
    private void hear(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
    }

    private String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** The car screen as the driver sees it: its title, then each row or the message. */
    private String shown() {
        // Only MessageTemplate and ListTemplate are handled; rows are read from the template's
        // single list.
        Template template = screen.onGetTemplate();
        if (template instanceof MessageTemplate)
            return ((MessageTemplate) template).getTitle() + " | " + ((MessageTemplate) template).getMessage();
        StringBuilder out = new StringBuilder(String.valueOf(((ListTemplate) template).getTitle()));
        for (Object row : ((ListTemplate) template).getSingleList().getItems()) out.append(" | ").append(((Row) row).getTitle());
        return out.toString();
    }

    /** Presses the row or button with this title, as the car host does. */
    private void click(String title) {
        Template template = screen.onGetTemplate();
        // An empty OnDoneCallback keeps the interface's default handling of the click's outcome.
        OnDoneCallback done = new OnDoneCallback() { };
        if (template instanceof ListTemplate) {
            for (Object row : ((ListTemplate) template).getSingleList().getItems())
                if (title.equals(String.valueOf(((Row) row).getTitle()))) ((Row) row).getOnClickDelegate().sendClick(done);
        } else {
            for (Action action : ((MessageTemplate) template).getActions())
                if (title.equals(String.valueOf(action.getTitle()))) action.getOnClickDelegate().sendClick(done);
        }
        // Runs the main-looper work the click handler posted before the screen is read again.
        idle();
    }

    private void waitFor(String screenText) throws Exception {
        waitUntil(() -> screenText.equals(shown()));
        // waitUntil returns quietly on a timeout; this assert reports the screen text actually
        // shown.
        assertEquals(screenText, shown());
    }

    private static void waitUntil(BooleanSupplier done) throws Exception {
        // At most 2000 rounds of idling plus a 5 ms sleep, roughly ten seconds, then it returns
        // without failing.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(5); }
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private HttpURLConnection local(URL url) throws java.io.IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + service.getAddress().getPort() + url.getPath()).openConnection();
    }
}

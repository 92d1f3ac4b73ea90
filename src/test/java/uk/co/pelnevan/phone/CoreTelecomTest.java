/*
 * Tests CoreCallTelecom's self-managed incoming call against Robolectric's shadowed
 * TelecomManager. Each test calls ring() to open a session whose Provider records its calls, then
 * plays Telecom's part by allowing or denying the pending incoming-call request and by calling
 * Connection callbacks. The main looper is idled after each step so that posted work runs before
 * the assertions. The tests check the provider log in order, the session's ready, platformQuiet
 * and quiet futures, and that CoreCallTelecom.current() is cleared once the call ends.
 */
package uk.co.pelnevan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSelfManagedTelecom.class)
public class CoreTelecomTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TelecomManager telecom = context.getSystemService(TelecomManager.class);
    /**
     * Provider calls in arrival order, such as "answer" or "mute true", compared whole against
     * List.of(...).
     */
    private final List<String> provider = new ArrayList<>();
    /**
     * Set in ring() before the session opens, because the Provider's disconnect callback reads
     * this field to report its end.
     */
    private IncomingTelecomOperation operation;

    /** An incoming call as NativeCallService opens it, its Provider standing in for the invite. */
    private CallTelecomSession ring() {
        // current() and active() always answer true. disconnect() logs, then reports a LOCAL
        // terminal cause back to the operation, as a provider hang-up would.
        operation = new IncomingTelecomOperation("CA1", new IncomingTelecomOperation.Provider() {
            @Override public boolean current() { return true; }
            @Override public void answer() { provider.add("answer"); }
            @Override public void disconnect() { provider.add("disconnect"); operation.terminal(DisconnectCause.LOCAL); }
            @Override public boolean active() { return true; }
            @Override public void mute(boolean muted) { provider.add("mute " + muted); }
        });
        // The opened session is kept on the operation. Idling runs the work open() posted, which
        // leaves Telecom holding the incoming-call record that request() reads.
        operation.session = CoreCallTelecom.open(context, "CA1", "+441234", "Ann", true, operation);
        ShadowLooper.idleMainLooper();
        return operation.session;
    }

    /**
     * The single incoming-call record that ring() left pending in the shadow.
     */
    private ShadowTelecomManager.IncomingCallRecord request() {
        return shadowOf(telecom).getOnlyIncomingCall();
    }

    @Test
    public void telecomAnswersAndEndsIncomingCall() {
        CallTelecomSession session = ring();
        // Until Telecom accepts the request and creates the Connection, ready stays incomplete.
        assertFalse(session.ready.isDone());
        // Allowing the request makes the shadow create the Connection; ready completes normally
        // only after the looper runs.
        Connection connection = shadowOf(telecom).allowIncomingCall(request());
        ShadowLooper.idleMainLooper();
        assertTrue(session.ready.isDone() && !session.ready.isCompletedExceptionally());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        // Equality means self-managed is the only property bit set.
        assertEquals(Connection.PROPERTY_SELF_MANAGED, connection.getConnectionProperties());

        // onAnswer reaches Provider.answer but does not activate the Connection by itself.
        connection.onAnswer();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("answer"), provider);
        // Telecom's answer takes effect once the provider has accepted the invite.
        assertEquals(Connection.STATE_RINGING, connection.getState());
        operation.providerAccepted();
        ShadowLooper.idleMainLooper();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());

        // onDisconnect reaches Provider.disconnect, whose terminal(LOCAL) ends the session. After
        // that the Connection is DISCONNECTED, all three end signals are done and current() is
        // null.
        connection.onDisconnect();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("answer", "disconnect"), provider);
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertTrue(session.ended() && session.platformQuiet.isDone() && session.quiet.isDone());
        assertNull(CoreCallTelecom.current());
    }

    @Test
    public void audioStateReachesSessionAndEndpointsSelect() {
        CallTelecomSession session = ring();
        Connection connection = shadowOf(telecom).allowIncomingCall(request());
        // Muted, routed to the earpiece, with earpiece and speaker supported. The two supported
        // routes give two endpoints, earpiece first and selected. The mute flag reaches
        // Provider.mute(true).
        connection.onCallAudioStateChanged(new CallAudioState(true, CallAudioState.ROUTE_EARPIECE,
                CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        ShadowLooper.idleMainLooper();
        assertEquals(2, session.endpoints().size());
        CallTelecomSession.Endpoint speaker = session.endpoints().get(1);
        assertEquals("Speaker", speaker.name);
        assertEquals(session.endpoints().get(0).id, session.selected());
        assertEquals(List.of("mute true"), provider);

        // Selecting a known endpoint completes at once, and a second select of the same id
        // succeeds too. An unknown id fails the returned future rather than throwing.
        assertTrue(session.select(speaker.id).isDone());
        assertFalse(session.select(speaker.id).isCompletedExceptionally());
        assertTrue(session.select("gone").isCompletedExceptionally());
        // The app's hang-up disconnects the Connection and the platform side goes quiet.
        session.finish(DisconnectCause.LOCAL);
        ShadowLooper.idleMainLooper();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertTrue(session.quiet.isDone());
    }

    @Test
    public void refusedCallFailsTheSession() {
        CallTelecomSession session = ring();
        // A denied request fails ready exceptionally and ends the session without any Connection.
        shadowOf(telecom).denyIncomingCall(request());
        ShadowLooper.idleMainLooper();
        assertTrue(session.ready.isCompletedExceptionally());
        assertTrue(session.ended() && session.quiet.isDone());
        assertNull(CoreCallTelecom.current());
    }
}

/*
 * The full-screen ringing screen of an incoming call. The ringing notification (its full-screen
 * intent and its Answer action), Phon8CallBridge.answer when the microphone is missing, and the
 * plugin's openIncomingCall start it with the invite and the actor the invite was bound to. It
 * shows the caller over the lock screen with Answer, Decline and Send to AI. Each button first
 * checks with NativeCallService that the invite is still the pending one for that actor; a stale
 * screen just closes. Answer asks for the microphone when it is not held and then answers through
 * Phon8CallBridge. Decline and Send to AI are broadcast to CallActionReceiver, the same path the
 * notification's buttons take, so the ringing is taken down (and this screen finished) by
 * NativeCallService.dismissIncoming there. The service reaches the screen through visible.
 */
package uk.co.pelnevan.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twilio.voice.CallInvite;

/** Ringing screen with Answer, Decline and Send to AI. */
public class IncomingCallActivity extends Activity {
    private static final int REQ_MIC = 43;
    /**
     * The screen currently created, or null. Set in onCreate and cleared in onDestroy, so the
     * service can finish it or show a status even while a permission dialog covers it.
     */
    static volatile IncomingCallActivity visible;

    private CallInvite invite;
    private String incomingActor;
    TextView caller;
    TextView status;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown over the lock screen and turning the screen on, as a ringing phone does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Incoming phon8 call");
        caller = new TextView(this);
        caller.setTextSize(28);
        status = new TextView(this);
        root.addView(title);
        root.addView(caller);
        root.addView(status);
        root.addView(button("Answer", this::answer));
        root.addView(button("Decline", () -> broadcast(CallActionReceiver.ACTION_DECLINE)));
        root.addView(button("Send to AI", () -> {
            if (broadcast(CallActionReceiver.ACTION_SEND_TO_AI))
                showStatus("Sending the call to AI…");
        }));
        setContentView(root);
        visible = this;
        bind(getIntent());
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    // The notification's Answer reaches a screen already on top here (SINGLE_TOP).
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent intent) {
        invite = intent.getParcelableExtra("invite");
        incomingActor = intent.getStringExtra("incomingActor");
        if (invite == null) { finish(); return; }
        caller.setText(NativeCallService.displayCaller(invite));
        status.setText("");
        if (intent.getBooleanExtra("answerCall", false)) answer();
    }

    // False, and the screen closes, once the invite is no longer the pending one for this actor.
    private boolean stillPending() {
        if (NativeCallService.pendingActionMatches(this, invite.getCallSid(), incomingActor))
            return true;
        finish();
        return false;
    }

    private void answer() {
        if (!stillPending()) return;
        // The microphone is asked for here, before answering, so Phon8CallBridge.answer does not
        // reopen this screen for the permission.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        if (Phon8CallBridge.answer(invite.getCallSid())) showStatus("Connecting…");
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_MIC) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            answer();
        else showStatus("Microphone permission is required to answer this call.");
    }

    // Hands the action to CallActionReceiver with the extras the notification's buttons carry.
    private boolean broadcast(String action) {
        if (!stillPending()) return false;
        sendBroadcast(new Intent(this, CallActionReceiver.class).setAction(action)
                .putExtra("invite", invite).putExtra("incomingActor", incomingActor));
        return true;
    }

    /** Shows a refused action's error, if it is for the call on this screen. */
    void showActionError(String callSid, String text) {
        runOnUiThread(() -> {
            if (invite != null && invite.getCallSid().equals(callSid)) status.setText(text);
        });
    }

    void showStatus(String text) {
        runOnUiThread(() -> status.setText(text));
    }

    /** Closes the screen once the answered call is connected. */
    static void dismissAfterConnection() {
        IncomingCallActivity screen = visible;
        if (screen != null) screen.runOnUiThread(screen::finish);
    }

    /** Closes the screen after the call ended, leaving the end message readable for a moment. */
    void finishAfterCall() {
        runOnUiThread(() -> status.postDelayed(this::finish, 2000));
    }

    @Override protected void onDestroy() {
        if (visible == this) visible = null;
        super.onDestroy();
    }
}

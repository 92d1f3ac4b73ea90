/*
 * Handles the buttons on call notifications. A "hangup" action ends either a pending outgoing
 * call, found by operation id, or the call NativeCallService currently holds, found by call SID.
 * Every other action needs a CallInvite extra and is dropped unless NativeCallService confirms the
 * invite is still the pending one for the given actor. Decline rejects the invite and dismisses
 * its notification. Send-to-AI claims an AI action for the SID, runs the request on a worker
 * thread while goAsync keeps the broadcast open, then applies the result on the main thread.
 */
package uk.co.pelnevan.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twilio.voice.CallInvite;

import org.json.JSONObject;

/** Handles hang-up, decline and send-to-AI actions from call notifications. */
public class CallActionReceiver extends BroadcastReceiver {
    static final String ACTION_DECLINE = "uk.co.pelnevan.phone.action.DECLINE";
    static final String ACTION_SEND_TO_AI = "uk.co.pelnevan.phone.action.SEND_TO_AI";

    @Override public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which skips the hangup branch and then returns at the
        // missing-invite check.
        String action = intent == null ? null : intent.getAction();
        if ("hangup".equals(action)) {
            String operationId = intent.getStringExtra("operationId");
            String callSid = intent.getStringExtra("callSid");
            // When an operation id is present it decides the outcome alone, and callSid is not
            // consulted even if the bridge no longer knows the operation.
            if (operationId != null && !operationId.isEmpty()) {
                // Only operations the bridge still tracks are cancelled, and a RuntimeException
                // from cancel is swallowed so the receiver still returns normally.
                if (Phon8CallBridge.outgoingByOperation(operationId) != null) {
                    try { NativeOutgoingCalls.cancel(operationId); }
                    catch (RuntimeException ignored) {}
                }
            } else if (callSid != null && !callSid.isEmpty()
                    && callSid.equals(NativeCallService.callSid)) {
                // This runs only when the SID equals the call the service holds now, so an older
                // notification's SID cannot end a different call.
                Phon8CallBridge.disconnect(callSid);
            }
            return;
        }
        CallInvite invite = intent == null
                ? null : intent.getParcelableExtra("invite");
        if (invite == null) return;
        String callSid = invite.getCallSid();
        // The actor extra is checked together with the SID, and a mismatch drops the action before
        // anything is rejected.
        if (!NativeCallService.pendingActionMatches(context, callSid,
                intent.getStringExtra("incomingActor"))) return;
        if (ACTION_SEND_TO_AI.equals(action)) {
            sendToAi(context, invite, callSid,
                    intent.getStringExtra("incomingActor"));
            return;
        }
        // A null action is treated as a decline. A decline is ignored while an AI hand-off is
        // pending for this SID, so the two paths do not both reject the invite.
        if (action == null || ACTION_DECLINE.equals(action)) {
            if (NativeCallService.isAiActionPending(callSid)) return;
            invite.reject(context);
            NativeCallService.dismissIncoming(context, callSid);
        }
    }

    private void sendToAi(Context context, CallInvite invite, String callSid,
                          String incomingActor) {
        JSONObject binding;
        try { binding = NativeBinding.load(context); }
        catch (Exception e) { return; }
        // The send goes ahead only if beginAiAction accepts the SID. Every later path calls
        // finishAiAction to release that claim.
        if (!NativeCallService.beginAiAction(callSid)) return;

        // goAsync keeps the broadcast alive after onReceive returns. result.finish is called once
        // on every path, either at the early return or in the final finally block.
        BroadcastReceiver.PendingResult result = goAsync();
        new Thread(() -> {
            NativeBinding.IncomingCallActionException error;
            try {
                // The match is checked again on the worker thread, because the call may have been
                // answered or dismissed before the thread started.
                if (!NativeCallService.pendingActionMatches(
                        context, callSid, incomingActor)) {
                    NativeCallService.finishAiAction(callSid);
                    result.finish();
                    return;
                }
                NativeBinding.sendIncomingCallToAi(binding, callSid);
                error = null;
            } catch (NativeBinding.IncomingCallActionException e) { error = e; }

            final NativeBinding.IncomingCallActionException failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // The pending action may have changed while the request ran.
                    if (!NativeCallService.pendingActionMatches(
                            context, callSid, incomingActor)) return;
                    // Success, or a failure that reports the call is no longer active, both reject
                    // and dismiss the invite. Any other failure leaves the invite in place and
                    // shows the error message.
                    if (failure == null || failure.callNoLongerActive()) {
                        invite.reject(context);
                        NativeCallService.dismissIncoming(context, callSid);
                    } else {
                        NativeCallService.showIncomingActionFailure(
                                context, invite, failure.getMessage());
                    }
                } finally {
                    NativeCallService.finishAiAction(callSid);
                    result.finish();
                }
            });
        }, "phon8-send-call-to-ai").start();
    }
}

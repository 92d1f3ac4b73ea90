/*
 * Stand-in for androidx.core.telecom.CallsManager (androidx.core:core-telecom, which no registry
 * serves). It hands calls to the platform's Telecom through a self-managed PhoneAccount whose
 * ConnectionService is CoreConnectionService: registerAppWithTelecom registers the account, and
 * addCall asks Telecom for an incoming or outgoing call, waits for the Connection that Telecom has
 * CoreConnectionService create, runs the caller's block with a CallControlScope over it and
 * returns once the Connection is disconnected.
 */
package androidx.core.telecom

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import java.util.UUID
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope

/** Registers the app with Telecom and adds its calls. */
class CallsManager(private val context: Context) {
    companion object {
        const val CAPABILITY_BASELINE = 1
        private const val ACCOUNT_ID = "core-telecom"

        internal fun handle(context: Context) =
            PhoneAccountHandle(ComponentName(context, CoreConnectionService::class.java), ACCOUNT_ID)
    }

    private fun telecom() = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    /** CAPABILITY_BASELINE asks for audio calls alone, which a self-managed account offers. */
    fun registerAppWithTelecom(capabilities: Int) {
        val label = context.applicationInfo.loadLabel(context.packageManager)
        telecom().registerPhoneAccount(PhoneAccount.builder(handle(context), label)
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
            .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
            .build())
    }

    /**
     * Telecom's answer, disconnect or reject, hold and unhold reach onAnswer, onDisconnect,
     * onSetInactive and onSetActive, and the Connection follows only once the callback returns; a
     * callback that throws leaves it as it was. Throws CallException when Telecom refuses the call.
     * Cancelling the caller disconnects a call that is still up.
     */
    suspend fun addCall(
        callAttributes: CallAttributesCompat,
        onAnswer: suspend (callType: Int) -> Unit,
        onDisconnect: suspend (disconnectCause: DisconnectCause) -> Unit,
        onSetActive: suspend () -> Unit,
        onSetInactive: suspend () -> Unit,
        block: CallControlScope.() -> Unit,
    ) {
        val key = UUID.randomUUID().toString()
        val call = CoreCall(callAttributes, onAnswer, onDisconnect, onSetActive, onSetInactive)
        try {
            coroutineScope {
                call.scope = this
                CoreConnectionService.calls[key] = call
                val handle = handle(context)
                if (callAttributes.direction == CallAttributesCompat.DIRECTION_INCOMING) {
                    // Telecom passes these extras on to onCreateIncomingConnection.
                    telecom().addNewIncomingCall(handle, Bundle().apply {
                        putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, callAttributes.address)
                        putString(CoreConnectionService.EXTRA_CALL_KEY, key)
                    })
                } else {
                    // Only the outgoing call extras reach onCreateOutgoingConnection.
                    telecom().placeCall(callAttributes.address, Bundle().apply {
                        putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                        putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS,
                            Bundle().apply { putString(CoreConnectionService.EXTRA_CALL_KEY, key) })
                    })
                }
                val connection = call.created.await()
                CoreCallControl(connection).block()
                connection.ended.await()
                // Callbacks still waiting on the caller have nothing left to change.
                coroutineContext.cancelChildren()
            }
        } finally {
            CoreConnectionService.calls.remove(key)
            call.connection?.end(DisconnectCause(DisconnectCause.LOCAL))
        }
    }
}

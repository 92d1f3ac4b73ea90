/*
 * Part of the stand-in for androidx.core:core-telecom (no registry serves it): the
 * ConnectionService of the self-managed PhoneAccount that CallsManager registers, declared in the
 * app's manifest. Telecom asks it for the Connection of each call that CallsManager.addCall
 * requested, named by the call key in the request's extras. CoreConnection forwards Telecom's
 * requests to the addCall callbacks and keeps Telecom's audio state for CoreCallControl's flows.
 */
package androidx.core.telecom

import android.os.ParcelUuid
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/** Creates the Connections of the calls that CallsManager.addCall is waiting for. */
class CoreConnectionService : ConnectionService() {
    internal companion object {
        const val EXTRA_CALL_KEY = "androidx.core.telecom.CALL_KEY"
        /** The CallException code when Telecom refuses to create the call. */
        const val ERROR_REFUSED = 1
        /** Calls waiting in CallsManager.addCall, by the key sent in the request's extras. */
        val calls = ConcurrentHashMap<String, CoreCall>()
    }

    override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection =
        create(request, true)

    override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection =
        create(request, false)

    override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) {
        call(request)?.created?.completeExceptionally(CallException(ERROR_REFUSED))
    }

    override fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) {
        call(request)?.created?.completeExceptionally(CallException(ERROR_REFUSED))
    }

    private fun call(request: ConnectionRequest) = request.extras?.getString(EXTRA_CALL_KEY)?.let { calls[it] }

    private fun create(request: ConnectionRequest, incoming: Boolean): Connection {
        // A request whose addCall has already given up gets a failed Connection.
        val call = call(request) ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        val connection = CoreConnection(call)
        connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        connection.connectionCapabilities =
            Connection.CAPABILITY_HOLD or Connection.CAPABILITY_SUPPORT_HOLD or Connection.CAPABILITY_MUTE
        connection.audioModeIsVoip = true
        connection.setAddress(call.attributes.address, TelecomManager.PRESENTATION_ALLOWED)
        connection.setCallerDisplayName(call.attributes.displayName.toString(), TelecomManager.PRESENTATION_ALLOWED)
        if (incoming) connection.setRinging() else connection.setDialing()
        call.connection = connection
        call.created.complete(connection)
        return connection
    }
}

/** One addCall: its attributes, callbacks, the scope its callbacks run in and its Connection. */
internal class CoreCall(
    val attributes: CallAttributesCompat,
    val onAnswer: suspend (Int) -> Unit,
    val onDisconnect: suspend (DisconnectCause) -> Unit,
    val onSetActive: suspend () -> Unit,
    val onSetInactive: suspend () -> Unit,
) {
    lateinit var scope: CoroutineScope
    val created = CompletableDeferred<CoreConnection>()
    @Volatile var connection: CoreConnection? = null
}

/** The self-managed Connection of one call. */
internal class CoreConnection(private val call: CoreCall) : Connection() {
    /** Completes once the Connection is disconnected and destroyed. */
    val ended = CompletableDeferred<Unit>()
    /** Null until Telecom reports the call's audio state. */
    val audioState = MutableStateFlow<CallAudioState?>(null)

    fun end(cause: DisconnectCause): Boolean {
        if (ended.isCompleted) return false
        setDisconnected(cause)
        destroy()
        ended.complete(Unit)
        return true
    }

    override fun onAnswer(videoState: Int) = forward({ call.onAnswer(call.attributes.callType) }) { setActive() }
    override fun onReject() = forward({ call.onDisconnect(DisconnectCause(DisconnectCause.REJECTED)) }) {
        end(DisconnectCause(DisconnectCause.REJECTED))
    }
    override fun onDisconnect() = forward({ call.onDisconnect(DisconnectCause(DisconnectCause.LOCAL)) }) {
        end(DisconnectCause(DisconnectCause.LOCAL))
    }
    override fun onHold() = forward({ call.onSetInactive() }) { setOnHold() }
    override fun onUnhold() = forward({ call.onSetActive() }) { setActive() }

    // Deprecated from API 34, but Telecom still reports the audio state here.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCallAudioStateChanged(state: CallAudioState) {
        audioState.value = state
    }

    /** Runs Telecom's request through the callback, then applies it unless the callback threw. */
    private fun forward(request: suspend () -> Unit, apply: () -> Unit) {
        call.scope.launch {
            try { request() } catch (exception: Exception) { return@launch }
            if (!ended.isCompleted) apply()
        }
    }
}

/** The CallControlScope over one CoreConnection. */
internal class CoreCallControl(private val connection: CoreConnection) : CallControlScope {
    private class Route(val route: Int, val type: Int, val name: String) {
        val endpoint = CallEndpointCompat(name, type, ParcelUuid(UUID.nameUUIDFromBytes("route $route".toByteArray())))
    }

    private companion object {
        /** The CallControlResult.Error code for a command the call's state does not allow. */
        const val ERROR_STATE = 1
        val ROUTES = listOf(
            Route(CallAudioState.ROUTE_EARPIECE, CallEndpointCompat.TYPE_EARPIECE, "Earpiece"),
            Route(CallAudioState.ROUTE_SPEAKER, CallEndpointCompat.TYPE_SPEAKER, "Speaker"),
            Route(CallAudioState.ROUTE_WIRED_HEADSET, CallEndpointCompat.TYPE_WIRED_HEADSET, "Wired headset"),
            Route(CallAudioState.ROUTE_BLUETOOTH, CallEndpointCompat.TYPE_BLUETOOTH, "Bluetooth"))
    }

    private fun command(allowed: Boolean, action: () -> Unit): CallControlResult {
        if (!allowed || connection.ended.isCompleted) return CallControlResult.Error(ERROR_STATE)
        action()
        return CallControlResult.Success
    }

    override suspend fun answer(callType: Int) =
        command(connection.state == Connection.STATE_RINGING) { connection.setActive() }

    override suspend fun setActive() = command(true) { connection.setActive() }

    override suspend fun disconnect(disconnectCause: DisconnectCause) =
        command(true) { connection.end(disconnectCause) }

    /** Telecom confirms the new route through the audio state, which currentCallEndpoint follows. */
    override suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult {
        val route = ROUTES.firstOrNull { it.type == endpoint.type }
        val supported = connection.audioState.value?.supportedRouteMask ?: 0
        @Suppress("DEPRECATION")
        return command(route != null && supported and route.route != 0) { connection.setAudioRoute(route!!.route) }
    }

    override val availableEndpoints = connection.audioState.filterNotNull().map { it.supportedRouteMask }
        .distinctUntilChanged().map { mask -> ROUTES.filter { mask and it.route != 0 }.map { it.endpoint } }

    override val currentCallEndpoint = connection.audioState.filterNotNull().map { it.route }
        .distinctUntilChanged().mapNotNull { route -> ROUTES.firstOrNull { it.route == route }?.endpoint }

    override val isMuted = connection.audioState.filterNotNull().map { it.isMuted }.distinctUntilChanged()
}

/*
 * Stand-in for androidx.core.telecom.CallControlScope (androidx.core:core-telecom, which no
 * registry serves): the commands and audio state of one call added through CallsManager.addCall.
 */
package androidx.core.telecom

import android.telecom.DisconnectCause
import kotlinx.coroutines.flow.Flow

/** Commands change the call's Telecom connection; the flows follow Telecom's audio state. */
interface CallControlScope {
    suspend fun answer(callType: Int): CallControlResult
    suspend fun setActive(): CallControlResult
    suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult
    suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult
    val availableEndpoints: Flow<List<CallEndpointCompat>>
    val currentCallEndpoint: Flow<CallEndpointCompat>
    val isMuted: Flow<Boolean>
}

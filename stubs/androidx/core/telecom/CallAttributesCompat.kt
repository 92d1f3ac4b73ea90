/*
 * Stand-in for androidx.core.telecom.CallAttributesCompat (androidx.core:core-telecom, which no
 * registry serves): what CallsManager.addCall needs to know about a new call.
 */
package androidx.core.telecom

import android.net.Uri

/** The caller's name and address, the direction, the call type and the call's capabilities. */
class CallAttributesCompat(
    val displayName: CharSequence,
    val address: Uri,
    val direction: Int,
    val callType: Int,
    val callCapabilities: Int,
) {
    companion object {
        const val DIRECTION_INCOMING = 1
        const val DIRECTION_OUTGOING = 2
        const val CALL_TYPE_AUDIO_CALL = 1
    }
}

/*
 * Stand-in for androidx.core.telecom.CallEndpointCompat (androidx.core:core-telecom, which no
 * registry serves): one audio route of a call, as CallControlScope lists and selects them.
 */
package androidx.core.telecom

import android.os.ParcelUuid

/** An audio endpoint: a stable identifier, a name to show and its TYPE_ constant. */
class CallEndpointCompat(val name: CharSequence, val type: Int, val identifier: ParcelUuid) {
    companion object {
        const val TYPE_EARPIECE = 1
        const val TYPE_BLUETOOTH = 2
        const val TYPE_WIRED_HEADSET = 3
        const val TYPE_SPEAKER = 4
    }
}

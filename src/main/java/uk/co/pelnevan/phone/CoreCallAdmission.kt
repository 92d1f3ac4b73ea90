/*
 * Decides whether the session's call may proceed. awaitPlatformPermission finds this app's single
 * self-managed phone account, then polls telecom's incoming or outgoing permission for it through
 * awaitPermission until the session ends or time runs out.
 */
package uk.co.pelnevan.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.TelecomManager
import androidx.core.telecom.CallException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Waits for telecom to permit the session's call. */
internal object CoreCallAdmission {

  /**
   * At the default 50 ms pause this allows roughly 90 polls.
   */
  private const val WAIT_MILLIS = 4_500L

  /**
   * Waits until telecom permits this app's only self-managed phone account to
   * answer or dial the session's call. Without such an account, or without
   * READ_PHONE_STATE before API 33, returns whether the session is still live.
   */
  internal suspend fun awaitPlatformPermission(context: Context, session: CallTelecomSession): Boolean {
    val telecoms = context.getSystemService(TelecomManager::class.java)
    // Zero or several matching accounts give null from singleOrNull, which falls to the early
    // return below.
    val account = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      telecoms.ownSelfManagedPhoneAccounts.singleOrNull()
    } else {
      if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
          PackageManager.PERMISSION_GRANTED) return !session.ended()
      telecoms.selfManagedPhoneAccounts
          .filter { it.componentName.packageName == context.packageName }
          .singleOrNull()
    } ?: return !session.ended()
    return awaitPermission(
        ended = { session.ended() },
        permitted = {
          if (session.incoming) telecoms.isIncomingCallPermitted(account)
          else telecoms.isOutgoingCallPermitted(account)
        },
        timeout = WAIT_MILLIS,
    )
  }

  /**
   * Returns true once permitted while live, false if the session has ended, and throws if the
   * timeout elapses first; pause is injectable so tests can skip real delays.
   */
  internal suspend fun awaitPermission(
      ended: () -> Boolean,
      permitted: () -> Boolean,
      timeout: Long,
      pause: suspend () -> Unit = { delay(50) },
  ): Boolean {
    val granted = withTimeoutOrNull(timeout) {
      // Poll until permitted or the session ends.
      while (!ended()) {
        if (permitted()) return@withTimeoutOrNull true
        pause()
      }
      false
    }
    // An ended session returns false even if permission was granted.
    if (ended()) return false
    if (granted != true) throw CallException(CallException.ERROR_CALL_NOT_PERMITTED_AT_PRESENT_TIME)
    return true
  }
}

/*
 * Registers a session's call with the platform telecom service from a lazily started coroutine and
 * bridges both directions. Platform requests to answer, disconnect, activate or hold are forwarded
 * to the session's remote futures with a bounded wait. The session gets a Control whose commands
 * run against the call scope and report back through CompletableFutures. Endpoint lists, the
 * current endpoint and mute state flow to the session from child coroutines that are cancelled
 * when the call ends.
 */
package uk.co.pelnevan.phone

import android.content.Context
import android.net.Uri
import android.os.Build
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/** Publishes accepted calls to Core Telecom and mirrors their audio routes and mute state. */
object CoreTelecomFacade {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the other calls and commands
     * launched here.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Cached with packageName and reused across calls, and only written from coordinator
     * coroutines on the main dispatcher.
     */
    private var manager: CallsManager? = null
    private var packageName: String? = null
    /**
     * Milliseconds, passed to withTimeout.
     */
    const val REMOTE_TIMEOUT = 4500L
    /** Admits exactly one outcome before or after launch. */
    class Admission {
        /**
         * 0 means undecided, 1 means submitted and 2 means cancelled. Whichever compareAndSet wins
         * first makes the other return false.
         */
        private val state = AtomicInteger()
        fun begin() = state.compareAndSet(0, 1)
        fun cancelBeforeSubmission() = state.compareAndSet(0, 2)
    }
    @JvmStatic fun open(context: Context, session: CallTelecomSession) {
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        val admission = Admission()
        // Started lazily so the opening hook and the completion handler are attached before the
        // body can run.
        val coordinator = applicationScope.launch(start = CoroutineStart.LAZY) {
            val children = mutableListOf<Job>()
            try { val applicationContext = context.applicationContext
                var callsManager = manager
                // A different application package forces a new manager and a new registration.
                if (callsManager == null || packageName != applicationContext.packageName) {
                    val created = CallsManager(applicationContext)
                    created.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
                    manager = created
                    packageName = applicationContext.packageName
                    callsManager = created
                }
                // Waiting for permission can suspend, so the session may end meanwhile, which the
                // next line checks.
                if (!CoreCallAdmission.awaitPlatformPermission(applicationContext, session)) return@launch
                if (session.ended()) return@launch
                val attributes = CallAttributesCompat(
                    session.label,
                    Uri.fromParts(if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) PhoneAccount.SCHEME_SIP else PhoneAccount.SCHEME_TEL, session.number, null),
                    if (session.incoming) CallAttributesCompat.DIRECTION_INCOMING else CallAttributesCompat.DIRECTION_OUTGOING,
                    CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
                    0)
                // Fails if the opening hook already cancelled, so the call is never added after an
                // abandon.
                if (!admission.begin()) return@launch
                callsManager.addCall(attributes, {
                    // The session hears of the rejection first, then the exception is rethrown so
                    // Telecom sees the failure too.
                    try { awaitRemote(session.remoteAnswer()) } catch (exception: Exception) { session.remoteAnswerRejected(); throw exception }
                }, { cause ->
                    try { awaitRemote(session.remoteDisconnect(cause.code)) } catch (exception: Exception) { session.remoteDisconnectRejected(); throw exception }
                }, {
                    awaitRemote(session.remote.active())
                }, {
                    awaitRemote(session.remote.inactive())
                }) {
                    // Maps identifier strings to endpoints so endpoint(id) can resolve the ids
                    // that were sent to the session.
                    val endpoints = ConcurrentHashMap<String, CallEndpointCompat>()
                    session.opened(object : CallTelecomSession.Control {
                        override fun answer() = command(this@addCall) { it.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL) }
                        override fun active() = command(this@addCall) { it.setActive() }
                        override fun disconnect(cause: Int) = command(this@addCall) {
                            // Only REJECTED, REMOTE and MISSED pass through. Any other code, for
                            // example BUSY, becomes LOCAL.
                            val trustedCause = if (cause == DisconnectCause.REJECTED || cause == DisconnectCause.REMOTE || cause == DisconnectCause.MISSED) cause else DisconnectCause.LOCAL
                            it.disconnect(DisconnectCause(trustedCause))
                        }
                        override fun endpoint(id: String) = command(this@addCall) { scope ->
                            val endpoint = endpoints[id]
                                ?: throw IllegalArgumentException("That call audio endpoint is no longer available.")
                            scope.requestEndpointChange(endpoint)
                        }
                    })
                    // Each new list replaces the map wholesale and is sent with a null current id,
                    // while the next collector sends only the current id.
                    children += applicationScope.launch { availableEndpoints.collect { available -> endpoints.clear(); available.forEach { endpoint -> endpoints[endpoint.identifier.toString()] = endpoint }; session.routes(available.map { CallTelecomSession.Endpoint(it.identifier.toString(), it.name.toString(), it.type) }, null) } }
                    children += applicationScope.launch { currentCallEndpoint.collect { session.routes(null, it.identifier.toString()) } }
                    // The catch sits inside collect, so one failed mute forward is reported and
                    // later changes are still forwarded.
                    children += applicationScope.launch { isMuted.collect { muted -> if (!session.ended()) try { session.remote.mute(muted) } catch (exception: Exception) { session.failed(exception) } } }
                }
                // Reached once addCall returns, and if the session has not ended by then, this
                // counts as a failure.
                if (!session.ended()) session.failed(IllegalStateException("Telecom ended the call before the provider reported quiet.")) }
            catch (exception: Exception) { if (!session.ended()) session.failed(exception) }
            finally { children.forEach { it.cancel() }; session.platformEnded() } }
        session.opening { if (admission.cancelBeforeSubmission()) coordinator.cancel() }
        // Also covers cancellation before start, when the lazy body and its finally never run, so
        // platformEnded can be called twice.
        coordinator.invokeOnCompletion { session.platformEnded() }
        coordinator.start()
    }
    /**
     * The action is not awaited here. The future completes with null on Success, and exceptionally
     * on any other result, a timeout or a thrown exception.
     */
    private fun command(scope: CallControlScope, action: suspend (CallControlScope) -> CallControlResult): CompletableFuture<Void> {
        val future = CompletableFuture<Void>()
        applicationScope.launch { try { val result = withTimeout(REMOTE_TIMEOUT) { action(scope) }; if (result is CallControlResult.Success) future.complete(null) else future.completeExceptionally(IllegalStateException("Telecom rejected the call action: $result")) } catch (exception: Exception) { future.completeExceptionally(exception) } }
        return future
    }
    /**
     * Resumes only while the continuation is active, so a completion arriving after cancellation
     * is dropped.
     */
    private suspend fun <T> CompletableFuture<T>.awaitCancellable(): T = suspendCancellableCoroutine { continuation ->
        whenComplete { value, exception -> if (continuation.isActive) if (exception == null) continuation.resume(value) else continuation.resumeWithException(exception) }
    }
    /**
     * Throws TimeoutCancellationException once the timeout elapses, by default after 4500 ms.
     */
    internal suspend fun <T> awaitRemote(action: CompletableFuture<T>, timeout: Long = REMOTE_TIMEOUT): T = withTimeout(timeout) { action.awaitCancellable() }
}

/*
 * State machine for an in-car voice assistant: it listens, sends the utterance to a planner, shows
 * any returned plan for review, and applies it on confirm, possibly placing phone calls on this
 * device. All collaborators are injected interfaces. Every asynchronous callback captures the
 * generation number when its step begins and ignores itself if cancel has bumped it since. The
 * main entry points synchronize on the instance, and every state change goes through set, which
 * updates displayText and notifies the Ui. Conversation history only grows here and is sent whole
 * to the planner on each turn.
 */
package uk.co.pelnevan.phone;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

/**
 * Testable orchestration for the in-car voice assistant flow.
 *
 * <ul>
 * <li>Starting to listen checks for an active call, then permission, then
 * engine availability.</li>
 * <li>Cancel/disconnect invalidates the captured generation, so stale
 * callbacks can no longer apply their result.</li>
 * <li>Review holds one nullable plan, confirm is reachable only from Review, and
 * cancel cannot apply a stale plan.</li>
 * </ul>
 */
final class Phon8CarAssistant {

    /**
     * IDLE follows cancel, PERMISSION waits on the mic grant, and REVIEW holds pendingPlan until
     * confirm or cancel. CLARIFY is a reply with nothing to apply, and ERROR carries lastError.
     */
    enum State { IDLE, PERMISSION, LISTENING, PLANNING, REVIEW, APPLYING, CLARIFY, DONE, ERROR }

    interface Ui {
        void state(@NonNull State state, @Nullable String line);
        void level(double normalisedLevel);
    }

    interface MicPermission {
        boolean granted();
        void request(@NonNull GrantCallback callback);
        interface GrantCallback { void onResult(boolean granted); }
    }

    interface CallGate { boolean callActive(); }

    interface Speaker {
        void speak(@Nullable String text);
        void stop();
    }

    interface AsrEngine {
        @NonNull String micLabel();
        boolean usesCarMicrophone();
        void start(@NonNull AsrListener listener);
        void stop();
        void cancel();
    }

    interface AsrListener {
        void onLevel(double normalisedLevel);
        void onPartial(@NonNull String text);
        void onFinal(@NonNull String text);
        void onError(@NonNull String code, @NonNull String message);
    }

    /** Planner reply; a plan id with actions leads to Review. */
    static final class PlanReply {
        final String answer;
        final String planId;
        final List<String> actionDescriptions;

        PlanReply(@NonNull String answer, @Nullable String planId, @Nullable List<String> actionDescriptions) {
            this.answer = answer;
            this.planId = planId;
            // A null action list becomes an empty list, so callers can test isEmpty without a null
            // check; a non-null list is kept as given.
            this.actionDescriptions = actionDescriptions == null ? new ArrayList<>() : actionDescriptions;
        }
    }

    interface Planner {
        interface PlanCallback {
            void onReply(@NonNull PlanReply reply);
            void onError(@Nullable String message);
        }
        interface ApplyCallback {
            default void onDirectCall(@NonNull DirectCallRequest request) { }
            void onDone(@NonNull List<String> messages, boolean applied);
            void onError(@Nullable String message);
        }

        void chat(@NonNull String utterance, @NonNull List<Turn> history, @NonNull PlanCallback callback);
        void apply(@NonNull String planId, @NonNull ApplyCallback callback);
    }

    /** A reviewed phone call delivered while a plan is being applied. */
    static final class DirectCallRequest {
        final String operationId;
        final String to;
        final String callerId;
        final String jobUuid;
        final String jobNumber;
        final String contactName;
        final String accountUUID;
        final String deviceId;
        final String staffUuid;

        /** Convenience constructor with a random operation ID. */
        DirectCallRequest(@NonNull String to, @NonNull String callerId,
                          @Nullable String jobUuid, @Nullable String jobNumber,
                          @Nullable String contactName) {
            // Account, device and staff fields stay null in this form.
            this(UUID.randomUUID().toString(), to, callerId, jobUuid, jobNumber, contactName, null, null, null);
        }

        DirectCallRequest(@NonNull String operationId, @NonNull String to, @NonNull String callerId,
                          @Nullable String jobUuid, @Nullable String jobNumber,
                          @Nullable String contactName, @Nullable String accountUUID,
                          @Nullable String deviceId, @Nullable String staffUuid) {
            this.operationId = operationId;
            this.to = to;
            this.callerId = callerId;
            this.jobUuid = jobUuid;
            this.jobNumber = jobNumber;
            this.contactName = contactName;
            this.accountUUID = accountUUID;
            this.deviceId = deviceId;
            this.staffUuid = staffUuid;
        }
    }

    /** A call handed to this device; {@code started} completes once dialling begins. */
    static final class DirectCallOperation {
        final CompletableFuture<Void> started;
        private final Runnable cancelPending;

        DirectCallOperation(@NonNull CompletableFuture<Void> started, @NonNull Runnable cancelPending) {
            this.started = started;
            this.cancelPending = cancelPending;
        }

        void cancel() {
            // cancelPending runs while dialling has not begun, or after the start failed or was
            // cancelled; once started has completed normally, cancel does nothing.
            if (!started.isDone() || started.isCompletedExceptionally() || started.isCancelled()) {
                cancelPending.run();
            }
        }
    }

    /** Places a reviewed call on this device. */
    interface DirectCallHandler {
        @NonNull DirectCallOperation place(@NonNull DirectCallRequest request);
    }

    static final class Turn {
        final String role;
        final String content;
        Turn(@NonNull String role, @NonNull String content) { this.role = role; this.content = content; }
    }

    /**
     * Silent speaker used when none is supplied, so speak and stop need no null checks.
     */
    private static final Speaker NO_SPEECH = new Speaker() {
        @Override public void speak(@Nullable String text) { }
        @Override public void stop() { }
    };

    /**
     * Default handler returning an already-failed future, so a plan that asks for a call ends
     * confirm in ERROR with this message.
     */
    private static final DirectCallHandler NO_CALLS = request -> {
        CompletableFuture<Void> rejected = new CompletableFuture<>();
        rejected.completeExceptionally(new IllegalStateException("Native calling is unavailable."));
        return new DirectCallOperation(rejected, () -> { });
    };

    private final MicPermission permission;
    private final CallGate callGate;
    private final Supplier<AsrEngine> engineFactory;
    private final Planner planner;
    private final Ui ui;
    private final Speaker speaker;
    private final DirectCallHandler directCallHandler;
    /**
     * Volatile because carAudioInUse and micLabel read it without holding the lock.
     */
    private volatile AsrEngine engine;

    /**
     * Call operations from confirm that have not been resolved; cancel reaches through this list
     * to abort them.
     */
    private final List<DirectCallOperation> pendingDirectCalls = new ArrayList<>();
    private final List<Turn> history = new ArrayList<>();
    private State state = State.IDLE;
    @Nullable private PlanReply pendingPlan;
    /** Invalidates permission, ASR, plan and apply completions together. */
    private int generation = 0;

    /**
     * Text of the most recent ERROR; it is never reset when leaving ERROR.
     */
    private String lastError = "";
    /** Text for the screen; set explains when an empty line keeps or clears it. */
    private String displayText = "";

    Phon8CarAssistant(@NonNull MicPermission permission,
                      @NonNull CallGate callGate,
                      @NonNull Supplier<AsrEngine> engineFactory,
                      @NonNull Planner planner,
                      @NonNull Ui ui) {
        // Defaults to silent speech and to a call handler that rejects every call.
        this(permission, callGate, engineFactory, planner, ui, NO_SPEECH);
    }

    Phon8CarAssistant(@NonNull MicPermission permission,
                      @NonNull CallGate callGate,
                      @NonNull Supplier<AsrEngine> engineFactory,
                      @NonNull Planner planner,
                      @NonNull Ui ui,
                      @NonNull Speaker speaker) {
        this(permission, callGate, engineFactory, planner, ui, speaker, NO_CALLS);
    }

    Phon8CarAssistant(@NonNull MicPermission permission,
                      @NonNull CallGate callGate,
                      @NonNull Supplier<AsrEngine> engineFactory,
                      @NonNull Planner planner,
                      @NonNull Ui ui,
                      @NonNull Speaker speaker,
                      @NonNull DirectCallHandler directCallHandler) {
        this.permission = permission;
        this.callGate = callGate;
        this.engineFactory = engineFactory;
        this.planner = planner;
        this.ui = ui;
        // Null arguments fall back to the no-op defaults.
        this.speaker = speaker == null ? NO_SPEECH : speaker;
        this.directCallHandler = directCallHandler == null ? NO_CALLS : directCallHandler;
    }

    @NonNull State state() { return state; }
    @Nullable PlanReply pendingPlan() { return pendingPlan; }
    @NonNull String lastError() { return lastError; }
    @NonNull String displayText() { return displayText; }
    boolean carAudioInUse() { AsrEngine current = engine; return current != null && current.usesCarMicrophone(); }
    @NonNull String micLabel() { AsrEngine current = engine; return current == null ? "" : current.micLabel(); }

    private void set(@NonNull State next, @Nullable String line) {
        state = next;
        // A non-empty line replaces displayText. An empty or null line clears it only for IDLE,
        // PERMISSION, PLANNING and APPLYING, so set(ERROR, "") keeps the previous text, while the
        // Ui always gets the raw line.
        if (line != null && !line.isEmpty()) {
            displayText = line;
        } else if (next == State.IDLE || next == State.PERMISSION
                || next == State.PLANNING || next == State.APPLYING) {
            displayText = "";
        }
        ui.state(next, line);
    }

    /** Speaks unless a call is active. */
    private void speak(@Nullable String text) {
        // The call gate is checked at speak time, so a call that starts during planning silences
        // the reply.
        if (text != null && !text.isEmpty() && !callGate.callActive()) speaker.speak(text);
    }

    synchronized void startListening() {
        // This check precedes the busy-state check, so an active call yields ERROR even while
        // LISTENING or PLANNING.
        if (callGate.callActive()) {
            lastError = "Finish the current call first.";
            set(State.ERROR, lastError);
            return;
        }
        // Re-entry while busy is ignored; REVIEW, CLARIFY, DONE, ERROR and IDLE may all start a
        // fresh turn.
        if (state == State.LISTENING || state == State.PLANNING
                || state == State.APPLYING || state == State.PERMISSION) return;

        speaker.stop();
        // A new generation makes callbacks from earlier turns, such as a late plan reply, ignore
        // themselves.
        int gen = ++generation;
        set(State.PERMISSION, "");
        if (!permission.granted()) {
            permission.request(allowed -> {
                // The grant may arrive after cancel or a newer start; the generation check drops
                // it.
                if (gen != generation) return;
                if (!allowed) {
                    lastError = "Microphone permission was denied.";
                    set(State.ERROR, lastError);
                    return;
                }
                beginRecognition(gen);
            });
            return;
        }
        beginRecognition(gen);
    }

    private void beginRecognition(int gen) {
        // A null engine means no recogniser for this car, and the engine field keeps its previous
        // value.
        AsrEngine candidate = engineFactory.get();
        if (candidate == null) {
            lastError = "Speech recognition is not available for this car.";
            set(State.ERROR, lastError);
            return;
        }
        // Stored before start so stopListening, cancel and carAudioInUse act on this engine.
        engine = candidate;

        // Stop any speech before listening starts.
        speaker.stop();

        set(State.LISTENING, candidate.micLabel());
        candidate.start(new AsrListener() {
            private boolean owned() {
                // Level updates need both the current generation and LISTENING; final and error
                // results check only the generation.
                return gen == generation && state == State.LISTENING;
            }

            @Override public void onLevel(double normalisedLevel) {
                if (!owned()) return;
                // A call detected while metering abandons listening through callStarted, which
                // bumps the generation.
                if (callGate.callActive()) { callStarted(); return; }
                ui.level(normalisedLevel);
            }

            @Override public void onPartial(@NonNull String text) {
                // Partial results are ignored.
            }

            @Override public void onFinal(@NonNull String text) {
                if (gen != generation) return;
                // A null or blank transcript becomes ERROR rather than an empty planner request.
                String utterance = text == null ? "" : text.trim();
                if (utterance.isEmpty()) {
                    lastError = "Nothing was heard.";
                    set(State.ERROR, lastError);
                    return;
                }
                plan(gen, utterance);
            }

            @Override public void onError(@NonNull String code, @NonNull String detail) {
                if (gen != generation) return;
                // The error code is unused; a null or empty detail falls back to a generic
                // message.
                lastError = detail == null || detail.isEmpty() ? "Speech recognition failed." : detail;
                set(State.ERROR, lastError);
            }
        });
    }

    synchronized void stopListening() {
        // Only asks the engine to stop: state and generation are unchanged, so any result the
        // engine still delivers is handled normally.
        if (state == State.LISTENING && engine != null) engine.stop();
    }

    private void plan(int gen, @NonNull String utterance) {
        set(State.PLANNING, utterance);
        // The user turn is added before the request and a copy is sent, so later additions never
        // alter what the planner received.
        history.add(new Turn("user", utterance));
        List<Turn> sent = new ArrayList<>(history);
        planner.chat(utterance, sent, new Planner.PlanCallback() {
            @Override public void onReply(@NonNull PlanReply reply) {
                synchronized (Phon8CarAssistant.this) {
                    if (gen != generation) return;
                    // Every current reply is recorded, reviewed or not. A reply for a cancelled turn
                    // is dropped without entering history, leaving that user turn unanswered.
                    history.add(new Turn("assistant", reply.answer));
                    // Review needs both a plan id and at least one action; a plan id with no actions
                    // goes to CLARIFY, where the answer is spoken.
                    if (reply.planId != null && !reply.actionDescriptions.isEmpty()) {
                        pendingPlan = reply;
                        set(State.REVIEW, reply.answer);
                        // In Review a fixed prompt is spoken instead of the answer, which is shown on
                        // screen.
                        speak("Please review the actions on screen, then press Confirm or Cancel.");
                        return;
                    }
                    pendingPlan = null;
                    set(State.CLARIFY, reply.answer);
                    speak(reply.answer);
                }
            }

            @Override public void onError(@Nullable String message) {
                synchronized (Phon8CarAssistant.this) {
                    if (gen != generation) return;
                    // Planner errors are shown but not spoken.
                    lastError = message == null ? "The assistant could not answer." : message;
                    set(State.ERROR, lastError);
                }
            }
        });
    }

    /** Applies the reviewed plan; does nothing outside Review. */
    synchronized void confirm() {
        // The first confirm moves to APPLYING, so a second tap returns here without applying
        // twice.
        if (state != State.REVIEW || pendingPlan == null || pendingPlan.planId == null) return;
        // The generation is captured but not bumped, so a cancel during apply still invalidates
        // these callbacks.
        int gen = generation;
        String planId = pendingPlan.planId;
        set(State.APPLYING, "");
        // These belong to this one apply; pendingDirectCalls mirrors operations so cancel can
        // reach them too.
        List<DirectCallOperation> operations = new ArrayList<>();
        // Operation IDs already handled, so a repeated direct call is placed only once.
        Set<String> launchedOperationIds = new HashSet<>();
        // A one-element array lets the callbacks flip it. After onDone or onError it blocks
        // further direct calls and a second completion.
        boolean[] serverFinished = { false };
        planner.apply(planId, new Planner.ApplyCallback() {
            @Override public void onDirectCall(@NonNull DirectCallRequest request) {
                synchronized (Phon8CarAssistant.this) {
                    // Requests after completion, after cancel, or with a repeated operation id are
                    // ignored; add returns false for a repeat, so each id dials once.
                    if (gen != generation || state != State.APPLYING
                            || serverFinished[0] || request == null
                            || !launchedOperationIds.add(request.operationId)) return;
                    DirectCallOperation operation;
                    try {
                        operation = directCallHandler.place(request);
                        if (operation == null) {
                            throw new IllegalStateException("This device did not accept the reviewed call.");
                        }
                    } catch (RuntimeException e) {
                        CompletableFuture<Void> rejected = new CompletableFuture<>();
                        rejected.completeExceptionally(e);
                        operation = new DirectCallOperation(rejected, () -> { });
                    }
                    operations.add(operation);
                    pendingDirectCalls.add(operation);
                }
            }
            @Override public void onDone(@NonNull List<String> messages, boolean applied) {
                synchronized (Phon8CarAssistant.this) {
                    if (gen != generation || serverFinished[0]) return;
                    serverFinished[0] = true;
                    pendingPlan = null;
                    if (!operations.isEmpty()) {
                        set(State.APPLYING, "Call authorized. Waiting for this device to start dialling.");
                    }
                    // With no operations, allOf completes at once and the result is reported
                    // immediately; otherwise reporting waits until every started future settles.
                    CompletableFuture.allOf(operations.stream().map(operation -> operation.started)
                                    .toArray(CompletableFuture[]::new))
                            .whenComplete((ignored, launchFailure) -> {
                                // The completion may run on whichever thread settles the last
                                // future, so it re-takes the monitor.
                                synchronized (Phon8CarAssistant.this) {
                                    // Removal happens before the generation check, so operations
                                    // leave the list even when a cancel happened meanwhile.
                                    pendingDirectCalls.removeAll(operations);
                                    if (gen != generation) return;
                                    String joined = String.join(" ", messages);
                                    if (launchFailure != null) {
                                        Throwable cause = launchFailure;
                                        // Unwraps CompletionException and ExecutionException
                                        // layers: the NO_CALLS failure arrives wrapped and reports
                                        // its own message here.
                                        while ((cause instanceof CompletionException
                                                || cause instanceof ExecutionException)
                                                && cause.getCause() != null) cause = cause.getCause();
                                        lastError = cause.getMessage() == null ? "The reviewed call could not start."
                                                : cause.getMessage();
                                        set(State.ERROR, lastError);
                                        speak(lastError);
                                        return;
                                    }
                                    // A launch failure takes precedence over the applied flag. An
                                    // unapplied plan reports the server messages joined with
                                    // spaces, or a generic line.
                                    if (!applied) {
                                        lastError = joined.isEmpty() ? "The change could not be applied." : joined;
                                        set(State.ERROR, lastError);
                                        speak(lastError);
                                    } else {
                                        // With no calls, the server messages are shown, or "Done."
                                        // when there are none. Any placed call replaces them with
                                        // the call notice.
                                        if (operations.isEmpty()) {
                                            if (joined.isEmpty()) joined = "Done.";
                                        } else {
                                            joined = "Call started from this device. Check the call controls for its connection.";
                                        }
                                        set(State.DONE, joined);
                                        speak(joined);
                                    }
                                }
                            });
                }
            }
            @Override public void onError(@Nullable String message) {
                synchronized (Phon8CarAssistant.this) {
                    if (gen != generation || serverFinished[0]) return;
                    serverFinished[0] = true;
                    pendingPlan = null;
                    // A server failure cancels this apply's calls that have not started, then
                    // forgets them.
                    for (DirectCallOperation operation : operations) operation.cancel();
                    pendingDirectCalls.removeAll(operations);
                    lastError = message == null ? "The change could not be applied." : message;
                    set(State.ERROR, lastError);
                }
            }
        });
    }

    /**
     * Lifecycle cancellation. Incrementing the generation makes every stale
     * permission/ASR/plan/apply callback inert.
     */
    synchronized void cancel() {
        // Bumped first, so any callback waiting behind this lock finds its generation stale.
        generation++;
        // A copy is iterated, so the loop is unaffected if a cancel callback changes
        // pendingDirectCalls on this thread.
        for (DirectCallOperation operation : new ArrayList<>(pendingDirectCalls)) operation.cancel();
        pendingDirectCalls.clear();
        speaker.stop();
        // The engine is cancelled and dropped, so afterwards carAudioInUse is false and micLabel
        // is empty.
        if (engine != null) { engine.cancel(); engine = null; }
        // History is kept, so the next turn still sends earlier turns to the planner.
        pendingPlan = null;
        set(State.IDLE, "");
    }

    /**
     * Not synchronized itself; cancel takes the lock.
     */
    void disconnect() { cancel(); }

    /** A call started: stop speech and abandon any listening in progress. */
    synchronized void callStarted() {
        speaker.stop();
        // Only listening and the permission prompt are abandoned; planning, review and applying
        // carry on, and their speech is suppressed while the call gate reports a call.
        if (state == State.LISTENING || state == State.PERMISSION) cancel();
    }
}

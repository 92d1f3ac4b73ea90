/*
 * Builds the car-screen assistant. The constructor wires a Phon8CarAssistant to a microphone, a
 * call-in-progress check, speech recognition, a planner, a speaker and a direct-call starter. It
 * also registers with the call service and the call-audio hooks, so a call that begins interrupts
 * the assistant. The assistant reports state and mic level through its Ui callbacks, which
 * invalidate the screen; onGetTemplate then rebuilds the template from the assistant's current
 * state and wires its buttons back to it. Every registration is undone on ON_DESTROY, and the
 * nested TtsSpeaker gives on-device speech that stays silent while call audio is owned.
 */
package uk.co.pelnevan.phone;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.Locale;

/**
 * Car screen hosting the phon8 assistant: listening, planning, confirmation
 * and spoken feedback.
 */
final class Phon8CarAssistantScreen extends Screen {

    private final Phon8CarAssistant assistant;
    /**
     * Last mic level that caused a redraw, also passed to the template; starting at -1 makes any
     * first level of -0.8 or more count as a change.
     */
    private double shownLevel = -1d;

    Phon8CarAssistantScreen(final CarContext ctx) {
        super(ctx);
        final TtsSpeaker speaker = new TtsSpeaker(ctx);
        // The call-check lambda is true while native call audio is owned or NativeCallService has
        // an active call; the ASR lambda defers CarAsrEngines.choose until the assistant invokes
        // it rather than choosing once here.
        assistant = new Phon8CarAssistant(
                new CarAssistantMic(ctx),
                () -> NativeCallAudio.isOwned()
                        || NativeCallService.activeCall != null,
                () -> CarAsrEngines.choose(ctx, ctx),
                new NativeAssistantPlanner(ctx),
                new Phon8CarAssistant.Ui() {
                    @Override
                    public void state(Phon8CarAssistant.State state, String line) {
                        // Any state change redraws; onGetTemplate reads the new state back from
                        // the assistant, so the arguments are not needed here.
                        invalidate();
                    }

                    @Override
                    public void level(double level) {
                        // Only redraw for a noticeable level change.
                        if (Math.abs(level - shownLevel) > 0.2d) {
                            // Example: shown 0.5 and new 0.65 differ by 0.15, so the level is
                            // dropped; new 0.8 differs by 0.3, is stored and redraws, so small
                            // jitter never rebuilds the template.
                            shownLevel = level;
                            invalidate();
                        }
                    }
                },
                speaker,
                new Phon8CarAssistant.DirectCallHandler() {
                    @Override
                    public Phon8CarAssistant.DirectCallOperation place(
                            Phon8CarAssistant.DirectCallRequest request) {
                        // Each placed call gets its own new CarAssistantMic rather than the
                        // instance handed to the assistant above.
                        return NativeCarCallStarter.start(
                                ctx, request, new CarAssistantMic(ctx));
                    }
                });
        // Forwards call-start events from the call service to the assistant; kept in a local so
        // the same reference can be removed on destroy.
        final NativeCallService.CallStateListener callState =
                assistant::callStarted;
        NativeCallService.addCallStateListener(callState);
        // A call beginning while spoken audio is playing must also stop that
        // spoken audio itself. Completion is reported ready only when TTS
        // stopped cleanly, otherwise as failed.
        final Handler main = new Handler(Looper.getMainLooper());
        // Each run reports through completion exactly once: ready, failed with the fixed message,
        // or failed with the exception's message.
        final NativeCallAudio.Quieter assistantQuieter = completion -> {
            final Runnable stop = () -> {
                try {
                    assistant.callStarted();
                    // Only TtsSpeaker.stop writes lastStopQuiet, so this reads what its most
                    // recent stop reported; it starts true.
                    if (speaker.lastStopQuiet) {
                        completion.ready();
                    } else {
                        completion.failed(
                                "The car speech output could not be safely stopped."
                        );
                    }
                } catch (RuntimeException e) {
                    completion.failed(e.getMessage());
                }
            };
            // Runs inline when already on the main thread, otherwise posts, so the assistant and
            // speaker are only touched on the main looper here.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                stop.run();
            } else {
                main.post(stop);
            }
        };
        NativeCallAudio.add(assistantQuieter);

        // Observers and the speaker are released when the screen is destroyed.
        getLifecycle().addObserver((LifecycleEventObserver) (src, ev) -> {
            if (ev == Lifecycle.Event.ON_DESTROY) {
                // Removal uses the same references registered above; leaving them in the static
                // registries would keep calling into a destroyed screen.
                NativeCallService.removeCallStateListener(callState);
                NativeCallAudio.remove(assistantQuieter);
                assistant.disconnect();
                speaker.shutdown();
            }
        });
    }

    @Override
    public Template onGetTemplate() {
        // Rebuilt after each invalidate from a fresh snapshot of the assistant; the callbacks map
        // the template's speak, stop, cancel and confirm actions straight onto the assistant.
        return CarAssistantTemplates.build(
                assistant.state(),
                assistant.displayText(),
                assistant.micLabel(),
                assistant.pendingPlan(),
                shownLevel,
                new CarAssistantTemplates.Callbacks() {
            @Override
            public void speak() {
                assistant.startListening();
            }

            @Override
            public void stop() {
                assistant.stopListening();
            }

            @Override
            public void cancel() {
                assistant.cancel();
            }

            @Override
            public void confirm() {
                assistant.confirm();
            }
        });
    }

    /**
     * Local speech. Suspended during call audio and cleared when the
     * host is destroyed.
     */
    private static final class TtsSpeaker
            implements Phon8CarAssistant.Speaker {
        private TextToSpeech tts;
        private boolean ready;
        private boolean destroyed;
        /**
         * Outcome of the latest stop: true when there was nothing to stop or TextToSpeech.stop
         * returned SUCCESS, false when it failed or threw.
         */
        private boolean lastStopQuiet = true;

        TtsSpeaker(final CarContext ctx) {
            try {
                // Engine setup can finish asynchronously; until the listener reports SUCCESS,
                // ready stays false and speak does nothing. If construction throws, tts stays null
                // and speech is simply off.
                tts = new TextToSpeech(ctx, status -> {
                    // Ignores an init result arriving after shutdown, or before the field was
                    // assigned.
                    if (destroyed || tts == null) return;
                    ready = status == TextToSpeech.SUCCESS;
                    if (ready) {
                        tts.setLanguage(Locale.getDefault());
                    }
                });
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void speak(final String text) {
            try {
                // Speech is skipped, not queued, while destroyed, while call audio is owned,
                // before the engine is ready, or for null or empty text.
                if (destroyed || NativeCallAudio.isOwned() || tts == null
                        || !ready || text == null || text.isEmpty()) {
                    return;
                }
                // QUEUE_FLUSH drops anything still queued or playing, so only the latest text is
                // heard.
                tts.speak(
                        text,
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        "phon8-car"
                );
            } catch (Throwable ignored) {
                // No speech engine: the screen itself carries the state.
            }
        }

        @Override
        public void stop() {
            try {
                lastStopQuiet = tts == null || !ready || tts.stop() == TextToSpeech.SUCCESS;
            } catch (Throwable ignored) {
                lastStopQuiet = false;
            }
        }

        void shutdown() {
            // Set first so a late init callback or any later speak call does nothing.
            destroyed = true;
            try {
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                }
            } catch (Throwable ignored) {
            }
            tts = null;
        }
    }
}

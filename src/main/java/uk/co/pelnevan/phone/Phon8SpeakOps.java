/*
 * Bridges one owner's speak and stop requests onto the Ui poster, in front of the shared speech
 * engine. speak registers a settlement synchronously under this object's lock and only then posts
 * the real start. The posted task is dropped if shutdown or a cancel has already settled that
 * settlement. stop posts a per-owner stop, then fails every pending settlement and reports either
 * success or failure. shutdown marks the object destroyed, destroys the owner and fails whatever
 * is still pending.
 */
package uk.co.pelnevan.phone;

import android.content.Context;

final class Phon8SpeakOps {
  interface Failure {
    void failed(String message);
  }

  interface Ui {
    void post(Runnable task);
  }

  private final Phon8Speech.Owner owner = new Phon8Speech.Owner();
  private final Phon8SpeakSettlements settlements = new Phon8SpeakSettlements();
  private final Ui ui;
  private boolean destroyed;

  Phon8SpeakOps(Ui ui) {
    this.ui = ui;
  }

  /**
   * The token captures the owner's generation here, so a stop that runs before the posted task
   * makes speakOwned reject the request instead of speaking it.
   */
  synchronized void speak(Context context, String text, Phon8SpeakSettlements.Reply reply) {
    // Destroy settles an accepted call that has not crossed the main-thread handoff.
    // The reservation is created synchronously so this race cannot leave the call hanging.
    Phon8SpeakSettlements.Settlement request = settlements.register(reply);
    if (destroyed) return;
    Phon8Speech.OwnerToken token = Phon8Speech.token(owner);
    ui.post(
        () -> {
          synchronized (Phon8SpeakOps.this) {
            if (destroyed || !request.isPending()) return;
            Phon8Speech.speakOwned(context, text, token, null, request);
          }
        });
  }

  void stop(Runnable success) {
    // With no failure callback given, an engine that cannot confirm its stop surfaces as an
    // IllegalStateException thrown from inside the posted task.
    stop(success, message -> { throw new IllegalStateException(message); });
  }

  void stop(Runnable success, Failure failure) {
    ui.post(
        () -> {
          synchronized (Phon8SpeakOps.this) {
            boolean stopped = Phon8Speech.stop(owner);
            // Cancellation still rejects pending calls so an old Speak reply cannot
            // fire later and contradict the user's Stop.
            settlements.cancelAll();
            if (!stopped) failure.failed("Speech output could not be safely stopped.");
            else if (success != null) success.run();
          }
        });
  }

  synchronized void shutdown() {
    destroyed = true;
    Phon8Speech.destroy(owner);
    settlements.destroyAll();
  }
}

/*
 * Tracks replies for accepted speech calls so that each reply fires exactly once, as started,
 * failed, cancelled or destroyed. register returns a Settlement that stays in the pending set
 * until its first finish call removes it. Any later finish on the same Settlement is ignored.
 * After destroyAll, new registrations fail at once instead of being tracked.
 */
package uk.co.pelnevan.phone;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class Phon8SpeakSettlements {
  interface Reply {
    void started();

    void failed(String message);
  }

  private final Set<Settlement> pending = ConcurrentHashMap.newKeySet();
  private boolean destroyed;

  synchronized Settlement register(Reply reply) {
    Settlement request = new Settlement(reply);
    if (destroyed) request.failed("Speech plugin destroyed.");
    else pending.add(request);
    return request;
  }

  synchronized void destroyAll() {
    destroyed = true;
    // finish removes entries during this loop, which is allowed because a ConcurrentHashMap key
    // set never throws on concurrent change.
    for (Settlement request : pending) request.failed("Speech plugin destroyed.");
  }

  synchronized void cancelAll() {
    for (Settlement request : pending) request.failed("Speech was cancelled.");
  }

  int pendingCount() {
    return pending.size();
  }

  final class Settlement implements Phon8Speech.Accepted {
    private final Reply reply;
    private final AtomicBoolean settled = new AtomicBoolean();

    private Settlement(Reply reply) {
      this.reply = reply;
    }

    @Override
    public void onResult(boolean started) {
      if (started) started();
      else failed("Speech could not start.");
    }

    boolean isPending() {
      return !settled.get();
    }

    void started() {
      finish(true, null);
    }

    void failed(String message) {
      finish(false, message);
    }

    private void finish(boolean started, String message) {
      // Only the first settlement wins: for example, onResult(true) arriving after cancelAll has
      // already failed the request does nothing.
      if (!settled.compareAndSet(false, true)) return;
      pending.remove(this);
      if (started) reply.started();
      else reply.failed(message == null ? "Speech could not start." : message);
    }
  }
}

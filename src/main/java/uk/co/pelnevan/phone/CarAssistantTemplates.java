/*
 * Builds the car screen template for each assistant state from the message, microphone label, plan
 * reply and input level it is given. Buttons and browsable rows only call back through Callbacks, so the
 * caller changes state and calls build again. Any state without its own case shows the start list.
 */
package uk.co.pelnevan.phone;

import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

/** Car screen templates for the phon8 assistant. */
final class CarAssistantTemplates {
    /**
     * Every clickable row and button maps to one of these four calls.
     */
    interface Callbacks {
        void speak(); void stop(); void confirm(); void cancel();
    }

    private CarAssistantTemplates() {}

    /**
     * message is used by APPLYING, CLARIFY, DONE and ERROR, micLabel and level only by
     * LISTENING, and reply only by REVIEW. A null or empty message falls back to fixed text.
     */
    static Template build(Phon8CarAssistant.State state, String message,
                          String micLabel, Phon8CarAssistant.PlanReply reply,
                          double level, Callbacks callbacks) {
        switch (state) {
            case PERMISSION:
                return message("Assistant", "Waiting for microphone permission on the car screen…");
            case LISTENING:
                // A level of zero or below shows a prompt instead of bars.
                String bars = level <= 0 ? "Speak now" : levelBars(level);
                // A null micLabel leaves the title ending in the dash.
                return new MessageTemplate.Builder(bars)
                        .setTitle("Listening — " + (micLabel == null ? "" : micLabel))
                        .setIcon(CarIcon.APP_ICON)
                        .addAction(action("Stop", callbacks::stop))
                        .addAction(action("Cancel", callbacks::cancel)).build();
            case PLANNING: return message("Checking…", "Asking the phon8 assistant.");
            case REVIEW: return review(reply, callbacks);
            case APPLYING:
                // Applying can still be cancelled through the cancel callback.
                return new MessageTemplate.Builder(message == null || message.isEmpty()
                        ? "Sending the confirmed actions to phon8." : message)
                        .setTitle("Applying…").setIcon(CarIcon.APP_ICON)
                        .addAction(action("Cancel", callbacks::cancel)).build();
            case CLARIFY: return clarify(message, callbacks);
            case DONE:
                return message("phon8 assistant",
                        message == null || message.isEmpty() ? "Done." : message);
            // Error offers a retry through speak and a close through cancel.
            case ERROR:
                return new MessageTemplate.Builder(message == null || message.isEmpty()
                        ? "Something went wrong." : message)
                        .setTitle("phon8 assistant")
                        .addAction(action("Try again", callbacks::speak))
                        .addAction(action("Close", callbacks::cancel)).build();
            default:
                return idle(callbacks);
        }
    }

    private static Template idle(Callbacks callbacks) {
        // A browsable row with a click listener acts as the start button.
        Row row = new Row.Builder().setTitle("Speak a command")
                .addText("Call, message or schedule — you review everything before it happens.")
                .setOnClickListener(callbacks::speak).setBrowsable(true).build();
        return new ListTemplate.Builder().setTitle("phon8 assistant")
                .setSingleList(new ItemList.Builder().addItem(row).build())
                .setHeaderAction(Action.APP_ICON).build();
    }

    private static Template clarify(String message, Callbacks callbacks) {
        ItemList.Builder list = new ItemList.Builder();
        list.addItem(new Row.Builder().setTitle("Assistant")
                .addText(message == null || message.isEmpty()
                        ? "Could you say that again?" : message).build());
        // Replying goes through speak again, and Finish goes through cancel.
        list.addItem(new Row.Builder().setTitle("Reply by voice")
                .addText("Your answer continues this conversation.")
                .setOnClickListener(callbacks::speak).setBrowsable(true).build());
        list.addItem(new Row.Builder().setTitle("Finish")
                .setOnClickListener(callbacks::cancel).setBrowsable(true).build());
        return new ListTemplate.Builder().setTitle("phon8 assistant")
                .setSingleList(list.build()).setHeaderAction(Action.APP_ICON).build();
    }

    private static Template review(Phon8CarAssistant.PlanReply reply, Callbacks callbacks) {
        ItemList.Builder list = new ItemList.Builder();
        // The answer row appears only when there is text. Each action description gets a plain
        // row, and Confirm and Cancel are always added, so even a null reply gives a list of two
        // items.
        if (reply != null && reply.answer != null && !reply.answer.isEmpty()) {
            list.addItem(new Row.Builder().setTitle("Assistant").addText(reply.answer).build());
        }
        if (reply != null) for (String description : reply.actionDescriptions) {
            list.addItem(new Row.Builder().setTitle(description).build());
        }
        list.addItem(new Row.Builder().setTitle("Confirm")
                .setOnClickListener(callbacks::confirm).setBrowsable(true).build());
        list.addItem(new Row.Builder().setTitle("Cancel")
                .setOnClickListener(callbacks::cancel).setBrowsable(true).build());
        // The title says nothing runs until Confirm is pressed.
        return new ListTemplate.Builder().setTitle("Review — nothing happens until you confirm")
                .setSingleList(list.build()).setHeaderAction(Action.APP_ICON).build();
    }

    private static Template message(String title, String message) {
        return new MessageTemplate.Builder(message).setTitle(title)
                .setIcon(CarIcon.APP_ICON).build();
    }

    /**
     * callback::run adapts the plain Runnable to the library's click listener.
     */
    private static Action action(String title, Runnable callback) {
        return new Action.Builder().setTitle(title).setOnClickListener(callback::run).build();
    }

    private static String levelBars(double level) {
        // Clamped to between one and eight bars. A level of 0.4 gives round(3.2) = 3 bars, shown
        // as "Recording |||". A level of 0.01 rounds to 0 and is raised to one bar, and 2.0 is
        // capped at eight.
        int bars = Math.max(1, Math.min(8, (int) Math.round(level * 8)));
        StringBuilder builder = new StringBuilder("Recording ");
        for (int i = 0; i < bars; i++) builder.append('|');
        return builder.toString();
    }
}

// Stand-in for Cumulus (not served here): a form with a list of buttons.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import org.geysermc.cumulus.response.SimpleFormResponse;

/**
 * Button-list form; respond checks the index against the buttons added.
 */
public final class SimpleForm implements Form {
    private final Builder spec;

    private SimpleForm(Builder spec) { this.spec = spec; }

    public static Builder builder() { return new Builder(); }

    public List<String> buttons() { return List.copyOf(spec.buttons); }

    @Override
    public void respond(int clickedButtonId) {
        if (clickedButtonId < 0 || clickedButtonId >= spec.buttons.size()) throw new IllegalArgumentException("no button " + clickedButtonId);
        if (spec.handler != null) spec.handler.accept(this, new SimpleFormResponse(clickedButtonId));
    }

    public static final class Builder {
                private final List<String> buttons = new ArrayList<>();
        private BiConsumer<SimpleForm, SimpleFormResponse> handler;

        /**
         * Title and content are dropped, unlike Cumulus, which keeps them.
         */
        public Builder title(String title) { return this; }

        public Builder content(String content) { return this; }

        public Builder button(String text) { buttons.add(text); return this; }

        public Builder validResultHandler(BiConsumer<SimpleForm, SimpleFormResponse> handler) { this.handler = handler; return this; }

        public SimpleForm build() { return new SimpleForm(this); }
    }
}

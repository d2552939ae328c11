// Stand-in for Cumulus (not served here): a two-button form.
package org.geysermc.cumulus.form;

import java.util.List;
import java.util.function.BiConsumer;
import org.geysermc.cumulus.response.ModalFormResponse;

/**
 * Two-button form; respond passes button 0 or 1 to the handler.
 */
public final class ModalForm implements Form {
    private final Builder spec;

    private ModalForm(Builder spec) { this.spec = spec; }

    public static Builder builder() { return new Builder(); }

    public List<String> buttons() { return List.of(spec.button1, spec.button2); }

    @Override
    public void respond(int clickedButtonId) {
        if (clickedButtonId < 0 || clickedButtonId > 1) throw new IllegalArgumentException("no button " + clickedButtonId);
        if (spec.handler != null) spec.handler.accept(this, new ModalFormResponse(clickedButtonId));
    }

    public static final class Builder {
        private String button1 = "", button2 = "";
        private BiConsumer<ModalForm, ModalFormResponse> handler;

        /**
         * Title and content are dropped, unlike Cumulus, which keeps them.
         */
        public Builder title(String title) { return this; }

        public Builder content(String content) { return this; }

        public Builder button1(String text) { this.button1 = text; return this; }

        public Builder button2(String text) { this.button2 = text; return this; }

        public Builder validResultHandler(BiConsumer<ModalForm, ModalFormResponse> handler) { this.handler = handler; return this; }

        public ModalForm build() { return new ModalForm(this); }
    }
}

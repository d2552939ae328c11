// Stand-in for Cumulus (not served here): the answer to a modal form.
package org.geysermc.cumulus.response;

public record ModalFormResponse(int clickedButtonId) {
}

// Stand-in for Cumulus (not served here): the answer to a simple form.
package org.geysermc.cumulus.response;

public record SimpleFormResponse(int clickedButtonId) {
}

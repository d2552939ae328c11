// Stand-in for Cumulus (not served here): a form shown to a Bedrock player.
package org.geysermc.cumulus.form;

public interface Form {
    /** The player clicked button [clickedButtonId]: hands the answer to the form's result handler. */
    void respond(int clickedButtonId);
}

/*
 * Carries one STATUS value from a save to the UI; the status stays null until setStatus is called.
 */
package pro.webarchive.model;

/**
 * Outcome of a save action; the UI picks its message by the status.
 */
public class ActionResult {

    public enum STATUS {OK, ERROR, NO_MEMORY_CARD, NOT_WRITABLE_MEMORY_CARD, CANCELED}

    private STATUS status;

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }
}

/*
 * Wraps a single corrective action text on top of SharedVariables; the no-argument constructor
 * starts it as an empty string rather than null.
 */
package net.dravonex.nowlogapp.domain;

public class CorrectiveAction extends SharedVariables{
    private String corrective_action;

    /**
     * Stores the given text as it is, including null.
     */
    public CorrectiveAction(String corrective_action) {
        this.corrective_action = corrective_action;
    }

    public CorrectiveAction() {
        this.corrective_action = "";
    }

    public String getCorrective_action() {
        return corrective_action;
    }

    public void setCorrective_action(String corrective_action) {
        this.corrective_action = corrective_action;
    }


    @Override
    public String toString() {
        return "CorrectiveAction{" +
                "corrective_action='" + corrective_action + '\'' +
                '}';
    }
}

// Stand-in for the engine's event of a changed dynamic system setting.
package com.lanritec.pegarules.exec.external.basic;

public class SystemSettingsChangeEvent {
    private final String owningRuleset;
    private final String purpose;

    public SystemSettingsChangeEvent(String aOwningRuleset, String aPurpose) {
        owningRuleset = aOwningRuleset;
        purpose = aPurpose;
    }

    public String getOwningRuleset() {
        return owningRuleset;
    }

    public String getPurpose() {
        return purpose;
    }
}

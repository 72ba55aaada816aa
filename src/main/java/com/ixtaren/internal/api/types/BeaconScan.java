/*
 * A single read-only enabled flag, which stays false unless set reflectively, as Gson does.
 */
package com.ixtaren.internal.api.types;

public class BeaconScan {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}

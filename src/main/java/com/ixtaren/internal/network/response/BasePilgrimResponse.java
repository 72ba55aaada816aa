/*
 * Gson fills these from the response part; absent fields leave shutdown false and userStates null.
 */
package com.ixtaren.internal.network.response;

import java.util.List;

/** Fields every API answer may carry. */
public class BasePilgrimResponse {
    private boolean shutdown;
    private List<String> userStates;

    public boolean needsShutdown() {
        return shutdown;
    }

    public List<String> getUserStates() {
        return userStates;
    }
}

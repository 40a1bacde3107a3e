package com.hp.sdn.app.sentinel.resolver;

/**
 * A resolved malicious domain: the domain, its threat type and the action taken on it.
 */
public final class Entry {

    private final String entry;
    private final String threatType;
    private final Action action;

    public Entry(String entry, String threatType, Action action) {
        this.entry = entry;
        this.threatType = threatType;
        this.action = action;
    }

    public String getEntry() {
        return entry;
    }

    public String getThreatType() {
        return threatType;
    }

    public Action getAction() {
        return action;
    }
}

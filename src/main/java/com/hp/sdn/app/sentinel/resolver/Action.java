package com.hp.sdn.app.sentinel.resolver;

/**
 * The action taken on a request for an entry, by name.
 */
public final class Action {

    private final String action;

    public Action(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}

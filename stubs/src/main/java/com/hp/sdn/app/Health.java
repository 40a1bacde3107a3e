// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.sdn.app;

/**
 * The health an application reports: healthy, or critical with a reason.
 */
public final class Health {

    private final String text;

    private Health(String text) {
        this.text = text;
    }

    public static Health healthy() {
        return new Health("HEALTHY");
    }

    public static Health critical(String reason) {
        return new Health("CRITICAL: " + reason);
    }

    @Override
    public String toString() {
        return text;
    }
}

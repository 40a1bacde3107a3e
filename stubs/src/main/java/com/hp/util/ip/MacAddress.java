// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.util.ip;

/**
 * A 48-bit MAC address.
 */
public final class MacAddress {

    /**
     * Text forms of an address.
     */
    public enum Format {
        NO_DELIMITER, COLON
    }

    private final long value;

    private MacAddress(long value) {
        this.value = value & 0xFFFFFFFFFFFFL;
    }

    public static MacAddress valueOf(long value) {
        return new MacAddress(value);
    }

    /**
     * Accepts twelve hex digits, alone or split in pairs by ':' or '-'.
     */
    public static MacAddress valueOf(String text) {
        String hex = text.trim().replaceAll("[:-]", "");
        if (!hex.matches("[0-9a-fA-F]{12}")) {
            throw new IllegalArgumentException("Not a MAC address: " + text);
        }
        return new MacAddress(Long.parseLong(hex, 16));
    }

    public String toFormattedString(Format format) {
        String hex = String.format("%012x", value);
        if (format == Format.NO_DELIMITER) {
            return hex;
        }
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MacAddress && ((MacAddress) obj).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return toFormattedString(Format.COLON);
    }
}

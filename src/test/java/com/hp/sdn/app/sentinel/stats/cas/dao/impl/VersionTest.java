/*
 * Checks how Version parses "major.minor" text, where a missing minor reads as 0 and null reads as
 * 0.0. It also checks toString, that hashCode matches equals, and ordering by number, so 1.10
 * sorts after 1.9 and any version sorts after null.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void parsesMajorAndMinorAndComparesThemAsNumbers() {
        assertEquals(new Version(1, 2), new Version("1.2"));
        assertEquals(new Version(3, 0), new Version("3"));
        assertEquals(new Version(0, 0), new Version((String) null));
        assertEquals("2.1", new Version("2.1").toString());
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        assertTrue(new Version("2.0").compareTo(new Version("1.9")) > 0);
        assertTrue(new Version("2.1").compareTo(null) > 0);
        assertEquals(new Version("2.1").hashCode(), new Version(2, 1).hashCode());
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsALeadingDot() {
        // The empty major before the dot fails number parsing.
        new Version(".1");
    }
}

/*
 * Pins how MultiPartVersion splits version strings into parts and compares them.
 */
package gr.cydetro.appLauncher;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MultiPartVersionTest {

    @Test
    public void versionsSplitIntoNumericParts() {
        // An underscore also separates parts: "1.5.0_06" gives 1, 5, 0, 6.
        assertEquals(Arrays.asList(new Object[] { new Integer(1), new Integer(5), new Integer(0), new Integer(6) }),
                new MultiPartVersion("1.5.0_06").getVersionParts());
        // Everything from "+" on is dropped, leaving 17, 0, 21.
        assertEquals(Arrays.asList(new Object[] { new Integer(17), new Integer(0), new Integer(21) }),
                new MultiPartVersion("17.0.21+9-1-deb12u1").getVersionParts());
        // Parts that are not numbers stay strings, and ".." yields an empty one.
        assertEquals(Arrays.asList(new Object[] { new Integer(1), "", "b" }), MultiPartVersion.splitInParts("1..b", '.'));
        assertEquals("1.6.0.10", new MultiPartVersion("1.6.0_10-rc").compileVersionFromParts());
    }

    @Test
    public void versionsCompareOnTheirCommonParts() {
        assertEquals(-1, new MultiPartVersion("1.5.0_06").compareTo(new MultiPartVersion("1.5.0_10")));
        assertEquals(1, new MultiPartVersion("17.0.21+9").compareTo(new MultiPartVersion("1.8.0_392")));
        // Only the parts both versions share are compared, so 1.5 equals 1.5.0.
        assertEquals(0, new MultiPartVersion("1.5").compareTo(new MultiPartVersion("1.5.0")));
        // "1.x.9" and "1.y.2" come out equal even though their last parts differ.
        assertEquals(0, new MultiPartVersion("1.x.9").compareTo(new MultiPartVersion("1.y.2")));
    }
}

/*
 * Checks DownloadCriteria matching: ALL accepts a download, NONE rejects it, and criteria created
 * from one download or from an array accept exactly those downloads.
 */
package com.galderia.azureus.plugins.azfocus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.gudy.azureus2.plugins.download.Download;
import org.junit.Test;

public class DownloadCriteriaTest {
    /**
     * Three separate instances, so matching one and not another can only depend on which object
     * was passed in.
     */
    private final Download a = new Download() {};
    private final Download b = new Download() {};
    private final Download c = new Download() {};

    @Test
    public void matchesAllNoneOneAndSeveral() {
        assertTrue(DownloadCriteria.ALL.matches(a));
        assertFalse(DownloadCriteria.NONE.matches(a));

        DownloadCriteria one = DownloadCriteria.create(a);
        assertTrue(one.matches(a));
        assertFalse(one.matches(b));

        DownloadCriteria several = DownloadCriteria.create(new Download[] { a, b });
        assertTrue(several.matches(a));
        assertTrue(several.matches(b));
        assertFalse(several.matches(c));
    }
}

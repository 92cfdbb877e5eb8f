/*
 * Decides whether a Download passes a filter: ALL accepts every download, NONE rejects every one,
 * and each create call wraps one download or an array of them in a private subclass that tests set
 * membership.
 */
package com.galderia.azureus.plugins.azfocus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.gudy.azureus2.plugins.download.Download;

public abstract class DownloadCriteria {
    public static final DownloadCriteria ALL = new DownloadCriteria() {
        @Override
        public boolean matches(Download d) { return true; }
    };
    public static final DownloadCriteria NONE = new DownloadCriteria() {
        @Override
        public boolean matches(Download d) { return false; }
    };

    public abstract boolean matches(Download d);

    public static DownloadCriteria create(Download d) {
        return new SelectedDownloadCriteria(d);
    }

    public static DownloadCriteria create(Download[] ds) {
        return new SelectedDownloadCriteria(ds);
    }

    private static class SelectedDownloadCriteria extends DownloadCriteria {
        private Set selected;

        private SelectedDownloadCriteria(Download d) {
            // Holds just the one download, so matches is true only for a download equal to it.
            selected = Collections.singleton(d);
        }

        private SelectedDownloadCriteria(Download[] ds) {
            // Duplicates in the array collapse into one entry, and an empty array gives criteria
            // that match nothing.
            selected = new HashSet(Arrays.asList(ds));
        }

        @Override
        public boolean matches(Download d) { return selected.contains(d); }
    }
}

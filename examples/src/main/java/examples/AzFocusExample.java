/*
 * Builds one download per command-line name and prints, for each of four criteria, the names it
 * matches, so the criteria can be compared on one set of downloads.
 */
package examples;

import com.galderia.azureus.plugins.azfocus.DownloadCriteria;

import org.gudy.azureus2.plugins.download.Download;

/**
 * Uses DownloadCriteria as a plug-in would: makes a download for each name on the
 * command line and prints which of them ALL, NONE, create(first) and
 * create(first two) match.
 */
public class AzFocusExample {
    public static void main(String[] args) {
        // At least two names are needed for the two-download criteria, so fewer fall back to three
        // fixed names.
        if (args.length < 2) {
            args = new String[] { "ubuntu.iso", "debian.iso", "fedora.iso" };
        }
        Download[] downloads = new Download[args.length];
        for (int i = 0; i < args.length; i++) {
            final String name = args[i];
            // Each download carries only its name, through toString, which the labels and match
            // lists print.
            downloads[i] = new Download() {
                @Override
                public String toString() { return name; }
            };
        }
        print("ALL", DownloadCriteria.ALL, downloads);
        print("NONE", DownloadCriteria.NONE, downloads);
        print("create(" + downloads[0] + ")", DownloadCriteria.create(downloads[0]), downloads);
        Download[] two = { downloads[0], downloads[1] };
        print("create([" + downloads[0] + ", " + downloads[1] + "])", DownloadCriteria.create(two), downloads);
    }

    private static void print(String label, DownloadCriteria criteria, Download[] downloads) {
        StringBuilder matched = new StringBuilder();
        for (Download d : downloads) {
            if (criteria.matches(d)) {
                // A separator goes before every match but the first.
                matched.append(matched.length() == 0 ? "" : ", ").append(d);
            }
        }
        System.out.println(label + " matches: [" + matched + "]");
    }
}

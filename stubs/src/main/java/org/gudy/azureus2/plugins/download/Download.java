/*
 * Stand-in for the Vuze client's Download type (the client is not used here).
 * DownloadCriteria calls none of its members: it compares downloads by identity.
 */
package org.gudy.azureus2.plugins.download;

public interface Download {
}

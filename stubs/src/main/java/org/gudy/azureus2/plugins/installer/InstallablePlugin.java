/* Stand-in for the Vuze client (the maker's, not used here): a plug-in that can be installed. */
package org.gudy.azureus2.plugins.installer;

public interface InstallablePlugin {
}

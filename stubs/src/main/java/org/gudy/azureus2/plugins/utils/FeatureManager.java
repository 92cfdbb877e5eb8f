/* Stand-in for the Vuze client (the maker's, not used here): the client's feature licences. A plug-in registers
 * itself as the enabler that holds them, and the client's calls go to it. */
package org.gudy.azureus2.plugins.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.PluginException;

public class FeatureManager {
    private final List<FeatureEnabler> enablers = new CopyOnWriteArrayList<>();

    public void registerFeatureEnabler(FeatureEnabler enabler) {
        enablers.add(enabler);
    }

    public void unregisterFeatureEnabler(FeatureEnabler enabler) {
        enablers.remove(enabler);
    }

    private FeatureEnabler enabler() {
        if (enablers.isEmpty()) {
            throw new IllegalStateException("no feature enabler registered");
        }
        return enablers.get(0);
    }

    public Licence[] getLicences() {
        return enabler().getLicences();
    }

    public Licence[] createLicences(String[] feature_ids) throws PluginException {
        return enabler().createLicences(feature_ids);
    }

    public Licence addLicence(String licence_key) {
        return enabler().addLicence(licence_key);
    }

    public void refreshLicences() {
        enabler().refreshLicences();
    }

    public interface FeatureEnabler {
        Licence[] getLicences();

        Licence[] createLicences(String[] feature_ids) throws PluginException;

        Licence addLicence(String licence_key);

        void refreshLicences();
    }

    public interface FeatureManagerListener {
        void licenceAdded(Licence licence);

        void licenceChanged(Licence licence);

        void licenceRemoved(Licence licence);
    }

    public interface FeatureDetails {
        String getID();

        Licence getLicence();

        Object getProperty(String property_name);
    }

    public interface Licence {
        String getKey();

        int getState();

        FeatureDetails[] getFeatures();

        boolean isFullyInstalled();

        void addInstallationListener(LicenceInstallationListener listener);

        void removeInstallationListener(LicenceInstallationListener listener);

        void remove();

        interface LicenceInstallationListener {
            void start(String licence_key);

            void reportActivity(String licence_key, String install, String activity);

            void reportProgress(String licence_key, String install, int percent);

            void complete(String licence_key);

            void failed(String licence_key, PluginException error);
        }
    }
}

/* Stand-in for the Vuze client (the maker's, not used here): proxies that proxy plug-ins (I2P, Tor) offer. */
package com.galderia.azureus.core.proxy;

import java.net.Proxy;
import java.net.URL;

public class AEProxyFactory {
    public interface PluginProxy {
        Proxy getProxy();

        String getURLHostRewrite();

        URL getURL();

        void setOK(boolean ok);
    }
}

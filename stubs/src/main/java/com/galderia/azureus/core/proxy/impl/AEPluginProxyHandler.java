/* Stand-in for the Vuze client (the maker's, not used here): finds a proxy plug-in for a URL that could not be
 * reached. No proxy plug-in runs in this plain host, so it finds none. */
package com.galderia.azureus.core.proxy.impl;

import com.galderia.azureus.core.proxy.AEProxyFactory;

import java.net.URL;

public class AEPluginProxyHandler {
    public static AEProxyFactory.PluginProxy getPluginProxy(String reason, URL target) {
        return null;
    }
}

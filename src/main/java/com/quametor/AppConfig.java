/*
 * Static lookups used by the other classes in the package. None keeps state, and the list address
 * is read from system properties on every call.
 */
package com.quametor;

/**
 * The app's fixed settings: its name, the address of the cross-promotion list and the store's
 * developer page.
 */
public class AppConfig {

    enum AppShowType {
        orz, omg, kk, ss, ama, tn
    }

    /**
     * The list's address; the system property "app.list.url" points it at another server.
     */
    static String getAppListUrl() {
        return System.getProperty("app.list.url", "http://localhost:8000/apps.json");
    }

    static String getAppName() {
        return "CatRipple";
    }

    /**
     * The store's developer page, named after the package's second segment, e.g.
     * "com.kklivewallpaper.cat" gives "kklivewallpaper".
     */
    static String getDeveloperUrl(String packageName) {
        // The package name needs at least one dot; without one, index 1 does not exist and the
        // call throws.
        return "market://search?q=pub:" + packageName.split("\\.")[1];
    }
}

package org.daldaren.db.services.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator of the bundle that holds the adapter cache.
 */
public class Activator implements BundleActivator {

    private static volatile Activator plugin;

    private Bundle bundle;

    @Override
    public void start(BundleContext context) throws Exception {
        bundle = context.getBundle();
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        bundle = null;
    }

    /**
     * @return the started activator, or null when the bundle is not started
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * @return the bundle this activator was started for
     */
    public Bundle getBundle() {
        return bundle;
    }

}

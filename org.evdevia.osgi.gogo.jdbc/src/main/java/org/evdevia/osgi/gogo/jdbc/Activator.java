/*
 * Exposes a Jdbc object as Gogo shell commands under the "jdbc" scope for as long as the bundle is
 * active. start builds the Jdbc around this bundle's context and registers it as a service with
 * the Gogo command properties. stop unregisters that service and drops the references.
 */
package org.evdevia.osgi.gogo.jdbc;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {
    private static final Logger log = LoggerFactory.getLogger(Activator.class);
    private BundleContext context;
    private ServiceRegistration<Jdbc> registration;
    private Jdbc jdbc;

    @Override
    public void start(BundleContext context) throws Exception {
        if (log.isDebugEnabled())
            log.debug("Starting GoGo JDBC bundle.");
        this.context = context;
        this.jdbc = new Jdbc(this.context);
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put("osgi.command.scope", "jdbc");
        // Gogo reads this property to decide which method names of the registered object become
        // shell commands.
        properties.put("osgi.command.function", Jdbc.FUNCTIONS);
        this.registration = context.registerService(Jdbc.class, this.jdbc, properties);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        if (log.isDebugEnabled())
            log.debug("Stopping GoGo JDBC bundle.");
        // The null check and reset make a second stop call do nothing.
        if (this.registration != null) {
            this.registration.unregister();
            this.registration = null;
        }
        this.jdbc = null;
        this.context = null;
    }

}

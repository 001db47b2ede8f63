/*
 * Publishes a SecretsBiFunction as an OSGi BiFunction service, tagged
 * store.name=osgi-runner-secrets, while the system bundle runs. The service is registered through
 * the system bundle's context when that bundle reports STARTED and is withdrawn when it reports
 * STOPPING. The registration field records whether the service is currently published.
 */
package org.evdevia.osgi.runner;

import java.util.Hashtable;
import java.util.function.BiFunction;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Register and un-register a {@link BiFunction} service for fetching secrets
 * when the system bundle is started and stopping.
 * 
 */
public class SecretsListener implements SynchronousBundleListener {
    private final SecretsBiFunction       service;
    private final Hashtable<String,String> properties;

    private ServiceRegistration<BiFunction>             registration;


    public SecretsListener( SecretsBiFunction service )
    {
        this.service = service;
        this.properties = new Hashtable<String,String>();
        properties.put( "store.name", "osgi-runner-secrets" );
    }


    private void registerService( Bundle bundle )
    {
        // A second STARTED event leaves the existing registration in place instead of publishing a
        // duplicate.
        if ( registration == null )
        {
            Main.log( "Registering BiFunction as OSGi service with props [" + properties + "]." );
            registration = bundle.getBundleContext().registerService( BiFunction.class, service, properties );
        }
    }


    private void deregisterService()
    {
        if ( registration != null )
        {
            Main.log( "Unregistering BiFunction as OSGi service with props [" + properties + "]." );
            registration.unregister();
            // Clearing the field lets a later STARTED register again and makes a repeated STOPPING
            // a no-op.
            registration = null;
        }
    }


    /**
     * Register service when the system bundle has started and unregister
     * it when it is stopping.
     */
    public void bundleChanged( BundleEvent event )
    {
        Bundle bundle = event.getBundle();
        // Events of every other bundle are ignored.
        if ( bundle.getBundleId() == Constants.SYSTEM_BUNDLE_ID )
        {
            if ( ( event.getType() & BundleEvent.STARTED ) != 0 )
                registerService( bundle );
            if ( ( event.getType() & BundleEvent.STOPPING ) != 0 )
                deregisterService();
        }
    }
}

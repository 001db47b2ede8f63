/*
 * Wires the command object into the OSGi framework for the bundle's lifetime. start builds one
 * Extras, publishes it as a shell command service, adds it as a bundle listener and as a
 * BlueprintListener service, then opens a tracker that hands any Inspect command service to it.
 * stop undoes these steps in reverse order and clears the fields.
 */
package org.evdevia.osgi.gogo.extras;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.blueprint.container.BlueprintListener;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {
	
	private static final Logger log = LoggerFactory.getLogger(Activator.class);
	
	private BundleContext context;
	
	private ServiceRegistration<Extras> registration;
	
	private ServiceRegistration<BlueprintListener> blueprintListenerRegistration;
	
	private ServiceTracker<Object, Object> inspectCommandTracker;
	
	private Extras extras;
	
	/**
	 * Tracks by class name rather than by type, so this bundle needs no compile-time link to the
	 * Inspect class; Extras finds its method reflectively.
	 */
	private ServiceTracker<Object, Object> createInspectCommandTracker() {
		return new ServiceTracker<Object, Object>(this.context, "org.apache.felix.gogo.command.Inspect", null) {

			@Override
			public Object addingService(ServiceReference<Object> reference) {
				Object inspectCommand = super.addingService(reference);
				if (log.isDebugEnabled())
					log.debug("GoGo Extras bundle picks up an org.apache.felix.gogo.command.Inspect instance.");
				// Safe to dereference extras here because the tracker is opened only after start
				// has created it.
				Activator.this.extras.setInspectCommand(inspectCommand);
				return inspectCommand;
			}

			@Override
			public void removedService(ServiceReference<Object> reference, Object service) {
				if (log.isDebugEnabled())
					log.debug("GoGo Extras bundle drops an org.apache.felix.gogo.command.Inspect instance.");
				// Cleared before the tracker releases the service, so later inspect calls report
				// the command as not registered.
				Activator.this.extras.setInspectCommand(null);
				super.removedService(reference, service);
			}
			
		};
	}

	@Override
	public void start(BundleContext context) throws Exception {
		if (log.isDebugEnabled())
			log.debug("Starting GoGo Extras bundle.");
		this.context = context;
		// Extras adapts the system bundle to FrameworkWiring when it refreshes bundles.
		this.extras = new Extras(this.context, this.context.getBundle(Constants.SYSTEM_BUNDLE_ID));
		
		Dictionary<String, Object> properties = new Hashtable<>();
		// With these two properties the shell exposes each name in FUNCTIONS under the scope
		// "extras".
		properties.put("osgi.command.scope", "extras");
		properties.put("osgi.command.function", Extras.FUNCTIONS);
		
		this.registration = this.context.registerService(Extras.class, this.extras, properties);
		
		// Extras is seeded with the bundles present at construction and kept current afterwards by
		// these bundle and blueprint events.
		this.context.addBundleListener(this.extras);
		this.blueprintListenerRegistration = this.context.registerService(BlueprintListener.class, this.extras, null);
		
		this.inspectCommandTracker = createInspectCommandTracker();
		this.inspectCommandTracker.open();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (log.isDebugEnabled())
			log.debug("Stopping GoGo Extras bundle.");
		if (this.inspectCommandTracker != null) {
			this.inspectCommandTracker.close();
			this.inspectCommandTracker = null;
		}
		if (this.blueprintListenerRegistration != null) {
			this.blueprintListenerRegistration.unregister();
			this.blueprintListenerRegistration = null;
		}
		this.context.removeBundleListener(this.extras);
		if (this.registration != null) {
			this.registration.unregister();
			this.registration = null;
		}
		this.extras = null;
		this.context = null;
	}

}

/*
 * Implements shell commands that restart, update, install and list bundles, that forward to the
 * Gogo inspect command, and that call function services. A map from bundle id to BundleStatus is
 * seeded in the constructor and then replaced entry by entry from bundle and blueprint events;
 * later reads and writes of it hold this object's lock. The inspect command arrives later through
 * setInspectCommand and is invoked by reflection. Restart and install share one flow: stop or
 * update bundles, optionally refresh through FrameworkWiring while a RefreshListener waits for
 * completion, then start them again.
 */
package org.evdevia.osgi.gogo.extras;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.felix.service.command.CommandSession;
import org.apache.felix.service.command.Descriptor;
import org.apache.felix.service.command.Parameter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.blueprint.container.BlueprintEvent;
import org.osgi.service.blueprint.container.BlueprintListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Extras implements BlueprintListener, BundleListener {
	
	private static final Logger log = LoggerFactory.getLogger(Extras.class);

	private final BundleContext bundleContext;
	
	private final Bundle systemBundle;
	
	/**
	 * Each event stores a newly built BundleStatus under the bundle id instead of editing the
	 * existing one.
	 */
	private final Map<Long, BundleStatus> bundleStatii;
	
	/**
	 * Set together with inspectMethod under this object's lock, so callInspect never pairs a
	 * method with a different target.
	 */
	private Object inspectCommand;
	
	private Method inspectMethod;
	
	/**
	 * The activator publishes this array as the osgi.command.function property, so these are the
	 * names the shell offers.
	 */
	public static final String[] FUNCTIONS = new String[] {
			"callFunction",
			"exports",
			"install",
			"imports",
			"ls",
			"provides",
			"reload",
			"requires",
			"restart"	
	};
	
	/**
	 * Resolves a path against the session's working directory stored under "_cwd", creating that
	 * entry from the process's current directory on first use. Null or empty input comes back
	 * unchanged, but only after _cwd is set. Example: with _cwd /opt/app, "lib/a.jar" becomes
	 * file:/opt/app/lib/a.jar, while an already absolute URI is returned as given.
	 */
	public static String resolveUri(CommandSession session, String relativeUri) throws IOException {
		File cwd = (File)session.get("_cwd");
		if (cwd == null) {
			cwd = new File("").getCanonicalFile();
			session.put("_cwd", cwd);
		}
		if (relativeUri == null || relativeUri.length() == 0)
			return relativeUri;
		URI curUri = cwd.toURI();
		URI newUri = curUri.resolve(relativeUri);
		return newUri.toString();
	}
	
	/**
	 * Wraps the bundle's toString in an ANSI colour escape followed by a reset.
	 */
	public static String formatBundle(Bundle bundle) {
		return  "\u001b[36m" + bundle + "\u001b[0m";
	}
	
	/**
	 * Same colouring scheme, but written to standard error.
	 */
	public static void printError(String msg) {
		System.err.println("\u001b[31m" + msg + "\u001b[0m");
	}
	
	/**
	 * Seeds the map from the bundles installed at this moment; later changes arrive only through
	 * bundleChanged and blueprintEvent.
	 */
	public Extras(BundleContext bundleContext, Bundle systemBundle) {
		super();
		this.bundleContext = bundleContext;
		this.systemBundle = systemBundle;
		this.bundleStatii = new HashMap<>(512);
		Bundle[] bundles = this.bundleContext.getBundles();
		for(Bundle bundle: bundles) {
			BundleStatus status = new BundleStatus(bundle);
			this.bundleStatii.put(status.getId(), status);
		}
	}
	
	public void setInspectCommand(Object inspectCommand) {
		try {
			Method method = null;
			if (inspectCommand != null) {
				// If the runtime class lacks inspect(String, String, Bundle[]), the exception is
				// logged and the previously stored command and method stay in place.
				method = inspectCommand.getClass().getMethod("inspect", String.class, String.class, Bundle[].class);
			}
			if (log.isDebugEnabled())
				log.debug("Successfully resolved inspect method [{}]", method);
			synchronized (this) {
				this.inspectCommand = inspectCommand;
				this.inspectMethod = method;
			}
		}
		catch(Exception e) {
			log.error("Unable to inspect apache gogo inspect command", e);
		}
	}
	
	/**
	 * Copies the pair under the lock and invokes outside it, so a slow inspect call does not hold
	 * up event handling. Returns null both when no command is present and when the call fails,
	 * after printing the reason.
	 */
	private String callInspect(String direction, String namespace, Bundle bundles[]) {
		Method method;
		Object inspectCommand;
		synchronized (this) {
			method = this.inspectMethod;
			inspectCommand = this.inspectCommand;
		}
		if (method == null) {
			printError("felix gogo inspect command not registered.");
			return null;
		}
		try {
			if (log.isDebugEnabled())
				log.debug("Calling felix gogo inspect command [{} {} ...]", direction, namespace);
			// The array goes in as the third argument, so a null array reaches inspect as null.
			Object ret = method.invoke(inspectCommand, direction, namespace, bundles);
			if (ret == null)
				return null;
			// Make sure CharSequence is always treated as string
			return ret.toString();
		}
		catch(Exception e) {
			printError("felix gogo inspect command failed: " + e.getMessage());
			log.error("felix gogo inspect command failed", e);
			return null;
		}
	}

	@Descriptor("Show bundle exports, calls 'inspect capability osgi.wiring.package [bundle1 [bundle2...]]'")
	public String exports(@Descriptor("target bundles") final Bundle bundles[]) {
		// The four wrappers differ only in the direction and namespace passed on to inspect.
		return callInspect("capability", "osgi.wiring.package", bundles);
	}
	
	@Descriptor("Show bundle imports, calls 'inspect requirement osgi.wiring.package [bundle1 [bundle2...]]'")
	public String imports(@Descriptor("target bundles") final Bundle bundles[]) {
		return callInspect("requirement", "osgi.wiring.package", bundles);
	}
	
	@Descriptor("Show bundle service provision, calls 'inspect capability service [bundle1 [bundle2...]]'")
	public String provides(@Descriptor("target bundles") final Bundle bundles[]) {
		return callInspect("capability", "service", bundles);
	}
	
	@Descriptor("Show bundle service requirements, calls 'inspect requirement service [bundle1 [bundle2...]]'")
	public String requires(@Descriptor("target bundles") final Bundle bundles[]) {
		return callInspect("requirement", "service", bundles);
	}
	
	/**
	 * Appends v, preceded by a pipe unless it is the first entry, when any bit of mask is set in
	 * type.
	 */
	private static void appendFlag(StringBuffer sb, int type, int mask, String v) {
		if ((type & mask) != 0) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(v);
		}
	}
	
	/**
	 * Example: a type with the ERROR and WARNING bits yields "ERROR|WARNING"; zero yields an empty
	 * string.
	 */
	public static String formatFrameworkEventType(int type) {
		StringBuffer sb = new StringBuffer();
		appendFlag(sb, type, FrameworkEvent.ERROR,                        "ERROR");
		appendFlag(sb, type, FrameworkEvent.INFO,                         "INFO");
		appendFlag(sb, type, FrameworkEvent.PACKAGES_REFRESHED,           "PACKAGES_REFRESHED");
		appendFlag(sb, type, FrameworkEvent.STARTED,                      "STARTED");
		appendFlag(sb, type, FrameworkEvent.STARTLEVEL_CHANGED,           "STARTLEVEL_CHANGED");
		appendFlag(sb, type, FrameworkEvent.STOPPED,                      "STOPPED");
		appendFlag(sb, type, FrameworkEvent.STOPPED_BOOTCLASSPATH_MODIFIED, "STOPPED_BOOTCLASSPATH_MODIFIED");
		appendFlag(sb, type, FrameworkEvent.STOPPED_UPDATE,               "STOPPED_UPDATE");
		appendFlag(sb, type, FrameworkEvent.WAIT_TIMEDOUT,                "WAIT_TIMEDOUT");
		appendFlag(sb, type, FrameworkEvent.WARNING,                      "WARNING");

		return sb.toString();
	}
	
	/**
	 * Receives framework events from a refresh on framework threads and lets the calling thread
	 * wait for PACKAGES_REFRESHED; messages are queued here and printed by the waiting thread.
	 */
	private static final class RefreshListener implements FrameworkListener {
		
		private ConcurrentLinkedQueue<String> messages;
		
		private volatile boolean refreshed;

		public RefreshListener() {
			super();
			this.messages = new ConcurrentLinkedQueue<>();
		}

		@Override
		public void frameworkEvent(FrameworkEvent event) {
			// Only PACKAGES_REFRESHED ends the wait; other events just wake the waiter so their
			// messages print promptly.
			if (event.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
				synchronized(this) {
					this.messages.add("Bundle refresh has successfully finished.");
					this.refreshed = true;
					this.notifyAll();
				}
			}
			else {
				this.messages.add("Received framework event [" + formatFrameworkEventType(event.getType()) + "] on bundle [" + event.getBundle() + "]");
				synchronized(this) {
					this.notifyAll();
				}
			}
		}
		
		private void propagateMessages() {
			for(String message = this.messages.poll(); message != null; message = this.messages.poll())
				System.out.println(message);
		}

		/**
		 * Loops until the refreshed flag is set or the deadline passes, printing queued messages
		 * on each wake-up; wait releases the lock so frameworkEvent can enter. The remaining time
		 * is recomputed each pass, so early wake-ups do not extend the total. Example: with
		 * timeout 30000, a wake-up after 10000 waits at most 20000 more. An interrupt ends the
		 * wait and returns the current flag.
		 */
		public synchronized boolean waitForRefresh(long timeout) {
			boolean finished = false;
			final long deadline = System.currentTimeMillis() + timeout;
			while(!this.refreshed && !finished) {
				try {
					propagateMessages();
					long remainingTimeout = deadline - System.currentTimeMillis();
					if (remainingTimeout > 0L)
						this.wait(remainingTimeout);
					else
						finished = true;
				}
				catch(InterruptedException e) {
					printError("Wait for bundle refresh was interrupted.");
					finished = true;
				}
			}
			// Drains messages that arrived after the last wake-up, including the success line.
			propagateMessages();
			return this.refreshed;
		}
		
	}
	
	/**
	 * The framework reports progress of the refresh to rl. timeout is in seconds and converted to
	 * milliseconds. Without a system bundle nothing is refreshed and false is returned, which
	 * callers handle like a timeout.
	 */
	private boolean refreshBundles(Collection<Bundle> bundles, RefreshListener rl, int timeout) {
		if (this.systemBundle != null) {
			System.out.println("Refreshing updated bundles with timeout [" + timeout + "s]...");
			
			final FrameworkWiring fw = this.systemBundle.adapt(FrameworkWiring.class);
			fw.refreshBundles(bundles, rl);
			
			return rl.waitForRefresh(timeout * 1000L);
		}
		else {
			printError("System bundle could not be resolved, no bundle refresh performed.");
			return false;
		}
	}

	@Descriptor("reload, aka stop, update, refresh and start one or more bundles, this is an alias for 'restart -r'")
	public void reload(@Descriptor("timeout for the framework refresh operation in seconds")
			@Parameter(names = {"-t", "--timeout"}, absentValue = "30") final int timeout,
			@Descriptor("target bundles") final Bundle bundles[]) {
		restart(true, timeout, bundles);
	}

	@Descriptor("restart one or more bundles")
	public void restart(@Descriptor("refresh bundles between stop and start")
			@Parameter(names = {"-r", "--refresh"}, presentValue = "true", absentValue = "false") final boolean refresh,
			@Descriptor("timeout for the framework refresh operation in seconds")
			@Parameter(names = {"-t", "--timeout"}, absentValue = "30") final int timeout,
			@Descriptor("target bundles") final Bundle bundles[]) {
		// A null array makes the command do nothing.
		if (bundles != null) {
			RefreshListener rl = (refresh ? new RefreshListener() : null);
			List<Bundle> bundlesToStart = new ArrayList<>(bundles.length);
			// Stops bundles in reverse argument order, then reverses the list of stopped ones so
			// updates and starts follow argument order. Example: arguments A B C are stopped C, B,
			// A and started A, B, C; a bundle that fails to stop is left out of every later step.
			for (int i = bundles.length; --i >= 0;) {
				Bundle bundle = bundles[i];
				try {
					System.out.println("Stopping bundle [" + formatBundle(bundle) +  "].");
					bundle.stop();
					bundlesToStart.add(bundle);
				}
				catch(BundleException e) {
					printError("Error stopping bundle [" + bundle + "]: " + e.getMessage());
					printError("Bundle [" + bundle + "] will not be restarted.");
				}
			}
			Collections.reverse(bundlesToStart);
			
			if (refresh) {
				for(Bundle bundle: bundlesToStart) {
					try {
						System.out.println("Updating bundle [" + formatBundle(bundle) +  "] from location [" + bundle.getLocation() + "].");
						// An update failure is only reported; the bundle still takes part in the
						// refresh and start.
						bundle.update();
					}
					catch(BundleException e) {
						printError("Error  bundle [" + bundle + "]: " + e.getMessage());
					}
				}
				
				// On timeout the stopped bundles are left stopped.
				if (!refreshBundles(bundlesToStart, rl, timeout)) {
					printError("Bundle refresh did not finish within timeout [" + timeout + "s], bundles will not be started again.");
					return;
				}
			}
			
			for(Bundle bundle: bundlesToStart) {
				try {
					System.out.println("Starting bundle [" + formatBundle(bundle) +  "].");
					bundle.start();
				}
				catch(BundleException e) {
					printError("Error starting bundle [" + bundle + "]: " + e.getMessage());
				}
			}
		}
	}
	
	@Descriptor("install bundles using URLs")
	public void install(@Descriptor("command session")
			final CommandSession session,
			@Descriptor("start newly installed bundles")
			@Parameter(names = {"-s", "--start"}, presentValue = "true", absentValue = "false") final boolean start,
			@Descriptor("refresh bundles in conjunction with -s")
			@Parameter(names = {"-r", "--refresh"}, presentValue = "true", absentValue = "false") final boolean refresh,
			@Descriptor("additional warnings, like for bundles having same symbolic name")
			@Parameter(names = {"-w", "--warn"}, presentValue = "true", absentValue = "false") final boolean additionalWarnings,
			@Descriptor("timeout for the framework refresh operation in seconds")
			@Parameter(names = {"-t", "--timeout"}, absentValue = "30") int timeout,
			@Descriptor("target URLs")
			final String urls[])
					throws IOException {
		// The list exists only with -s, and refresh runs only on that list, so -r has no effect
		// without -s; rl likewise exists only with both flags.
		List<Bundle> bundlesToStart = start ? new ArrayList<>() : null;
		RefreshListener rl = (start && refresh ? new RefreshListener() : null);

		for (String url : urls) {
			// Each URL is resolved against the session directory and used as the bundle location.
			String location = resolveUri(session, url.trim());
			Bundle bundle = null;
			try {
				// Lookup is by the exact location string, so the same file reached through a
				// differently written URI counts as a new bundle.
				bundle = this.bundleContext.getBundle(location);
				if (bundle == null) {
					bundle = this.bundleContext.installBundle(location, null);
					System.out.println("Installed new bundle [" + formatBundle(bundle) +  "].");
					if (bundlesToStart != null)
						bundlesToStart.add(bundle);
					if (additionalWarnings)
						warnForSameSymbolicNameBundles(bundle);
				} else {
					boolean restart = false;
					// A running bundle is stopped before the update; it is started again only when
					// -s collected it.
					if (bundle.getState() == Bundle.STARTING || bundle.getState() == Bundle.ACTIVE) {
						System.out.println("Stopping already active bundle [" + formatBundle(bundle) +  "].");
						bundle.stop();
						restart = true;
					}
					System.out.println("Updating already installed bundle [" + formatBundle(bundle) +  "] from location [" + bundle.getLocation() + "].");
					// With a null stream the framework reads the new content from the bundle's own
					// update location rather than from a stream.
					bundle.update(null);
					if (bundlesToStart != null)
						bundlesToStart.add(bundle);
					if (additionalWarnings)
						warnForSameSymbolicNameBundles(bundle);
				}
			} catch (IllegalStateException ex) {
				// Failures are reported per URL and the loop continues with the next one.
				printError(ex.toString());
			} catch (BundleException ex) {
				// Prefers the nested exception's text when one is attached.
				if (ex.getNestedException() != null) {
					printError(ex.getNestedException().toString());
				} else {
					printError(ex.toString());
				}
			}
			catch(Exception ex) {
				printError(ex.toString());
			}
		}
		
		if (bundlesToStart != null) {
			// The refresh covers only the bundles installed or updated above.
			if (refresh && !refreshBundles(bundlesToStart, rl, timeout)) {
					printError("Bundle refresh did not finish within timeout [" + timeout + "s], bundles will not be started again.");
					return;
			}
			
			for(Bundle bundle: bundlesToStart) {
				try {
					System.out.println("Starting bundle [" + formatBundle(bundle) +  "].");
					bundle.start();
				}
				catch(BundleException e) {
					printError("Error starting bundle [" + bundle + "]: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reports other bundles that share this symbolic name; an uninstalled one is skipped only when
	 * it also has the same location.
	 */
	private void warnForSameSymbolicNameBundles(Bundle bundle) {
		String symbolicName = bundle.getSymbolicName();
		Bundle[] bundles = bundleContext.getBundles();
		for (Bundle existing : bundles) {
			if (existing != bundle
					&& Objects.equals(existing.getSymbolicName(), symbolicName)
					&& (existing.getState() != Bundle.UNINSTALLED
						|| !Objects.equals(existing.getLocation(), bundle.getLocation()))) {
				String existingStatus = new BundleStatus(existing).getStatusString().toUpperCase(Locale.ROOT);
				String message = "Bundle symbolic name '" + symbolicName + "' is also used by " + existingStatus + " bundle '" + existing.getLocation() + "' having version " + existing.getVersion();
				printError(message);
			}
		}
	}

	@Descriptor("list all bundles with their blueprint status")
	public void ls(@Descriptor("show locations instead of the bundle name")
			@Parameter(names = {"-l", "--location"}, presentValue = "true", absentValue = "false") final boolean locations,
			@Descriptor("show symbolic name instead of bundle name")
			@Parameter(names = {"-s", "--symbolic"}, presentValue = "true", absentValue = "false") final boolean symbolic,
			@Descriptor("print verbose blueprint stack straces")
			@Parameter(names = {"-v", "--verbose"}, presentValue = "true", absentValue = "false") final boolean verbose) {
		List<BundleStatus> statii;
		// Copies the values under the lock so sorting and printing run without holding it while
		// events update the map.
		synchronized(this) {
			statii = new ArrayList<>(this.bundleStatii.size());
			statii.addAll(this.bundleStatii.values());
		}
		Collections.sort(statii);
		
		System.out.println("   ID|OSGi State |Blueprint   |Level|Name");
		for(final BundleStatus status: statii) {
			// Columns: id right-aligned in 5, state padded to 11, blueprint status to 12, start
			// level in 5, then the chosen label and version; -l wins over -s when both are given.
			System.out.println(String.format(Locale.ENGLISH,
					"%5d|%-11s|%-12s|%5d|%s (%s)",
					status.getId(),
					status.getStatusString(),
					status.getBlueprintStatusString(),
					status.getStartLevel(),
					locations ? status.getLocation() : (symbolic? status.getSymbolicName() : status.getName()),
					status.getVersion()));
			// Missing dependencies and the cause are printed under the row only when recorded.
			if (status.getMissingDependencies() != null) {
				System.out.println("\u001b[1m      Missing OSGi dependencies:\u001b[0m");
				for(String dep: status.getMissingDependencies())
					System.out.println("        " + dep);
			}
			if (status.getCause() != null) {
				System.out.println("\u001b[31m      OSGi failure was caused by:\u001b[0m");
				if (verbose)
					status.getCause().printStackTrace(System.out);
				else {
					System.out.println("        " +  status.getCause());
				}
			}
		}
	}
	
	/**
	 * Chooses the service interface from the argument count: none calls each Supplier, one each
	 * Function, two each BiFunction matching the filter, collecting results in the order the
	 * framework returns references. Each service is released in finally even if the call throws,
	 * and such an exception ends the whole command. More than two arguments is rejected.
	 */
	public Object callFunction( @Descriptor("filter") String filter, @Descriptor("arguments") String[] args) throws Exception {
		if (args == null || args.length == 0) {
			Collection<ServiceReference<Supplier>> refs = this.bundleContext.getServiceReferences(Supplier.class, filter);
			List<Object> ret = new ArrayList<>(refs.size());
			for(ServiceReference<Supplier> ref: refs) {
				Supplier supplier = this.bundleContext.getService(ref);
				try {
					ret.add(supplier.get());
				}
				finally {
					this.bundleContext.ungetService(ref);
				}
			}
			return ret;
		}
		else if (args.length == 1) { 
			Collection<ServiceReference<Function>> refs = this.bundleContext.getServiceReferences(Function.class, filter);
			List<Object> ret = new ArrayList<>(refs.size());
			for(ServiceReference<Function> ref: refs) {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Function func = this.bundleContext.getService(ref);
				try {
					ret.add(func.apply(args[0]));
				}
				finally {
					this.bundleContext.ungetService(ref);
				}
			}
			return ret;
		}
		else if (args.length == 2) {
			Collection<ServiceReference<BiFunction>> refs = this.bundleContext.getServiceReferences(BiFunction.class, filter);
			List<Object> ret = new ArrayList<>(refs.size());
			for(ServiceReference<BiFunction> ref: refs) {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				BiFunction bifunc = this.bundleContext.getService(ref);
				try {
					ret.add(bifunc.apply(args[0], args[1]));
				}
				finally {
					this.bundleContext.ungetService(ref);
				}
			}
			return ret;
		}
		else {
			throw new IllegalArgumentException("Only 0,1 or 2 arguments are supported.");
		}
	}

	/**
	 * Stores a new status with the event's type, missing dependencies and cause, replacing any
	 * entry for that bundle id.
	 */
	public synchronized void blueprintEvent(BlueprintEvent event) {
		Bundle bundle = event.getBundle();
		BundleStatus status = new BundleStatus(bundle);
		status.setBlueprintStatus(event.getType());
		status.setMissingDependencies(event.getDependencies());
		status.setCause(event.getCause());
		this.bundleStatii.put(status.getId(), status);
	}

	public synchronized void bundleChanged(BundleEvent event) {
		// Uninstalled bundles leave the listing; any other event rebuilds their entry from the
		// bundle.
		if (event.getType() == BundleEvent.UNINSTALLED) {
			this.bundleStatii.remove(event.getBundle().getBundleId());
		}
		else {
			BundleStatus status = new BundleStatus(event.getBundle());
			this.bundleStatii.put(status.getId(), status);
		}
	}

}

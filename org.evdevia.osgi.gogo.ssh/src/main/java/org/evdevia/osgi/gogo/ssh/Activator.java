/*
 * Runs an SSH server that gives remote users a Gogo command shell backed by a tracked
 * CommandProcessor service. The tracker opened in start calls startSshServer when a processor
 * appears. That method registers the shell's command services, configures the server from
 * "gogo.ssh." framework properties, wires a completer to the command services, and starts the
 * server with a shell factory running on a thread pool. stopSshServer tears this state down on
 * bundle stop, or when the server's own processor goes away. Both methods are synchronized on this
 * instance, so a start and a stop never interleave.
 */
package org.evdevia.osgi.gogo.ssh;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.felix.gogo.shell.Builtin;
import org.apache.felix.gogo.shell.Converters;
import org.apache.felix.gogo.shell.Posix;
import org.apache.felix.gogo.shell.Procedural;
import org.apache.felix.gogo.shell.Shell;
import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.Converter;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {
	/**
	 * Matches services that carry both a command scope and a command function property; it is used
	 * for both the initial lookup and the completer's listener.
	 */
	private static final String OSGI_COMMAND_FILTER = "(&(osgi.command.scope=*)(osgi.command.function=*))";

	private static final Logger log = LoggerFactory.getLogger(Activator.class);

	private BundleContext context;
	private ServiceTracker<CommandProcessor, CommandProcessor> commandProcessorTracker;

	/**
	 * Filled by startSshServer; stopSshServer unregisters and empties it.
	 */
	private Set<ServiceRegistration<?>> regs = new HashSet<>();
	private ExecutorService executorService;

	private SshServer sshServer;
	/**
	 * The processor the running server was built on, compared by identity in removedService to
	 * decide whether a restart is needed.
	 */
	private CommandProcessor sshProcessor;
	private GogoCompleter gogoCompleter;

	private ServiceTracker<CommandProcessor, CommandProcessor> createCommandProcessorTracker() {
		return new ServiceTracker<CommandProcessor, CommandProcessor>(context, CommandProcessor.class.getName(), null) {
			@Override
			public CommandProcessor addingService(ServiceReference<CommandProcessor> reference) {
				// The object returned here is what the tracker keeps for this reference.
				CommandProcessor processor = super.addingService(reference);
				if (log.isDebugEnabled())
					log.debug("GoGo SSH Server bundle picks up a CommandProcessor instance.");
				// Ignored while a server already runs, so only one processor is served at a time.
				startSshServer(processor);
				return processor;
			}

			@Override
			public void removedService(ServiceReference<CommandProcessor> reference, CommandProcessor service) {
				if (log.isDebugEnabled())
					log.debug("GoGo SSH Server bundle drops a CommandProcessor instance.");
				// Only the loss of the server's own processor stops it; it then starts again on
				// one that remains.
				if (sshProcessor == null || sshProcessor == service) {
					stopSshServer();
					CommandProcessor remaining = getService();
					if (remaining != null)
						startSshServer(remaining);
				}
				super.removedService(reference, service);
			}
		};
	}

	private String getStringProp(String key, String def) {
		// Keys are prefixed, so getStringProp("host", ...) reads gogo.ssh.host.
		String v = context.getProperty("gogo.ssh." + key);
		return v == null ? def : v;
	}

	private int getIntProp(String key, int def) {
		String v = context.getProperty("gogo.ssh." + key);
		// The value is trimmed before parsing; a non-numeric value throws NumberFormatException to
		// the caller.
		return v == null ? def : Integer.parseInt(v.trim());
	}

	/**
	 * Reads the static "functions" array by reflection; a null result makes the caller skip
	 * registering that command class.
	 */
	private static String[] getFunctions(Class<?> clazz) {
		try {
			Field field = clazz.getDeclaredField("functions");
			field.setAccessible(true);
			return (String[]) field.get(null);
		} catch (Throwable e) {
			if (log.isDebugEnabled())
				log.debug("Caught exception fetching field functions of class [" + clazz + "]", e);
			log.warn("Cannot get field functions of class [{}], commands not registered.", clazz);
			return null;
		}
	}

	private synchronized void startSshServer(CommandProcessor processor) {
		if (sshServer != null) {
			if (log.isDebugEnabled()) {
				log.debug("GoGo SSH Server already started.");
			}
			return;
		}
		// One dictionary is reused for every registration; the function entry is replaced before
		// each registerService call.
		Dictionary<String, Object> dict = new Hashtable<>();
		String[] functions;
		dict.put("osgi.command.scope", "gogo");

		// The converters are built on the system bundle's context and registered without
		// properties.
		regs.add(context.registerService(Converter.class.getName(),
				new Converters(context.getBundle(Constants.SYSTEM_BUNDLE_ID).getBundleContext()), null));

		functions = getFunctions(Builtin.class);
		if (functions != null) {
			dict.put("osgi.command.function", functions);
			regs.add(context.registerService(Builtin.class.getName(), new Builtin(), dict));
		}
		functions = getFunctions(Procedural.class);
		if (functions != null) {
			dict.put("osgi.command.function", functions);
			regs.add(context.registerService(Procedural.class.getName(), new Procedural(), dict));
		}

		functions = getFunctions(Posix.class);
		if (functions != null) {
			dict.put("osgi.command.function", functions);
			regs.add(context.registerService(Posix.class.getName(), new Posix(), dict));
		}

		functions = getFunctions(Shell.class);
		if (functions != null) {
			// Unlike the other command objects, Shell needs the context and the processor.
			Shell shell = new Shell(context, processor);
			dict.put("osgi.command.function", functions);
			regs.add(context.registerService(Shell.class.getName(), shell, dict));
		}

		SshServer sshd = SshServer.setUpDefaultServer();
		int port = getIntProp("port", 8101);
		sshd.setPort(port);
		// The default is 10 * 60 * 1000 = 600000 ms, or ten minutes, stored as the server's
		// idle-timeout property.
		int timeout = getIntProp("timeout", 10 * 60 * 1000);
		sshd.getProperties().put("idle-timeout", timeout);
		String host = getStringProp("host", "127.0.0.1").trim();
		// An empty or "*" host leaves the host unset, so the server's default binding applies.
		if (!host.isEmpty() && !"*".equals(host))
			sshd.setHost(host);
		Path etcPathObj;
		// gogo.ssh.etcPath is used as given; otherwise "sshd.d" is appended to
		// osgi.runner.etcPath, so "etc" becomes "etc/sshd.d".
		String etcPath = getStringProp("etcPath", null);
		if (etcPath == null) {
			String baseEtcPath = context.getProperty("osgi.runner.etcPath");
			if (baseEtcPath == null) {
				log.error("Error starting GoGo SSH Server on address [" + host
						+ ":" + port + "], cannot find neither property [gogo.ssh.etcPath] nor [osgi.runner.etcPath].");
				// sshServer stays null here, so a later call can try again.
				return;
			}
			etcPathObj = Paths.get(baseEtcPath, "sshd.d");
		} else
			etcPathObj = Paths.get(etcPath);
		if (log.isDebugEnabled())
			log.debug("GoGo SSH Server's etcPath resolved to [{}].", etcPathObj);
		// Public-key logins are checked against the authorized_keys file in the resolved
		// directory.
		sshd.setPublickeyAuthenticator(
				new AuthorizedKeysAuthenticator(etcPathObj.resolve("authorized_keys")));
		// The host key lives in the same directory; the algorithm and key size set below describe
		// the key that is generated.
		SimpleGeneratorHostKeyProvider kpv = new SimpleGeneratorHostKeyProvider(etcPathObj.resolve("host.key"));
		String algo = getStringProp("hostKeyAlgorithm", "RSA");
		kpv.setAlgorithm(algo);
		int keySize = getIntProp("hostKeySize", 2048);
		kpv.setKeySize(keySize);
		log.info("Will generate none-exising host keys with algorithm [{}-{}].", algo, keySize);
		sshd.setKeyPairProvider(kpv);

		gogoCompleter = new GogoCompleter();
		try {
			// Commands that already exist are fed to the completer first, then the listener tracks
			// later changes.
			ServiceReference<?>[] refs = context.getAllServiceReferences(null, OSGI_COMMAND_FILTER);
			for (ServiceReference<?> ref : refs)
				gogoCompleter.registerServiceReference(ref);
			context.addServiceListener(gogoCompleter, OSGI_COMMAND_FILTER);
		} catch (InvalidSyntaxException e) {
			// Should never happen
			log.warn("Error fetching GoGo commands", e);
		}

		// The pool stays local until the server has started, so the catch block can shut down a
		// pool that was never published.
		ExecutorService es = null;
		try {
			es = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "gogo-ssh");
				}
			});
			// One factory serves both interactive shells and single-command sessions, all on the
			// given processor.
			GogoShellFactory gsf = new GogoShellFactory(processor, es, gogoCompleter,
					context.getBundle().getVersion().toString());
			sshd.setShellFactory(gsf);
			sshd.setCommandFactory(gsf);
			if (log.isInfoEnabled())
				log.info("Starting GoGo SSH Server on address [" + host + ":" + port + "]...");
			sshd.start();
			// The fields are set only after start succeeds, so a failed start leaves the instance
			// in the stopped state.
			this.sshServer = sshd;
			this.sshProcessor = processor;
			this.executorService = es;
			if (log.isInfoEnabled()) {
				log.info("Successfully started GoGo SSH Server on address [" + host
						+ ":" + port + "].");
			}
		} catch (Throwable e) {
			log.error("Error starting GoGo SSH Server on address [" + host + ":"
					+ port + "]", e);
			if (es != null)
				es.shutdownNow();
		}
	}

	private synchronized void stopSshServer() {
		// The listener is removed whether or not the server is running.
		if (gogoCompleter != null) {
			context.removeServiceListener(gogoCompleter);
			gogoCompleter = null;
		}
		if (sshServer != null) {
			SshServer sshd = sshServer;
			// The fields are cleared before stopping, so even a failed stop leaves the instance
			// marked as stopped.
			sshServer = null;
			sshProcessor = null;
			try {
				if (log.isInfoEnabled())
					log.info("Stopping GoGo SSH Server on address [" + sshd.getHost() + ":" + sshd.getPort() + "]...");
				sshd.stop();
				if (log.isInfoEnabled()) {
					log.info("Successfully stopped GoGo SSH Server on address [" + sshd.getHost() + ":" + sshd.getPort()
							+ "].");
				}
			} catch (IOException e) {
				log.warn("Error stopping GoGo SSH Server on address [" + sshd.getHost() + ":" + sshd.getPort() + "]", e);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("GoGo SSH Server already stopped.");
			}
		}
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}
		// Removing entries through the iterator leaves the set empty for the next start.
		for (Iterator<ServiceRegistration<?>> iterator = regs.iterator(); iterator.hasNext();) {
			ServiceRegistration<?> reg = iterator.next();
			reg.unregister();
			iterator.remove();
		}
	}

	@Override
	public void start(BundleContext context) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Starting GoGo SSH Server bundle.");
		}
		this.context = context;
		// The context must be set first, because the tracker is built on it.
		this.commandProcessorTracker = createCommandProcessorTracker();
		this.commandProcessorTracker.open();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Stopping GoGo SSH Server bundle.");
		}
		// The server and its registrations are torn down before the tracker stops delivering
		// processors.
		stopSshServer();
		commandProcessorTracker.close();
	}

}

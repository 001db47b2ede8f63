/*
 * Boots one Felix framework shared by all tests and starts the gogo runtime and extras activators
 * directly on the framework's own context, so neither needs a bundle jar. Test bundles are
 * manifest-only jars written into the temporary directory. Each command runs in a fresh
 * CommandSession whose output stream is captured and returned as a string. Every test installs its
 * own bundles and uninstalls them at the end, because framework state persists between tests. The
 * ls checks poll, since the bundle list changes asynchronously.
 */
package org.evdevia.osgi.gogo.extras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.blueprint.container.BlueprintEvent;
import org.osgi.service.blueprint.container.BlueprintListener;

/**
 * Runs the extras commands through a Gogo session on a real Felix framework, with the gogo
 * runtime's and this bundle's activators started on the framework's context.
 */
public class ExtrasTest {

	/**
	 * Static, so one directory holds the framework cache and all test jars for the whole class.
	 * run sets it as the session's _cwd, which lets extras:install resolve a bare name such as
	 * inst.jar.
	 */
	@TempDir
	static File dir;

	static Framework framework;

	static BundleContext context;

	static BundleActivator gogo;

	static BundleActivator extras;

	@BeforeAll
	static void startFramework() throws Exception {
		// The first FrameworkFactory on the class path is used; the ls assertion expects the Felix
		// system bundle. Cleaning on first init starts from an empty cache.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, new File(dir, "cache").getPath(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		context = framework.getBundleContext();
		// Both activators receive the system bundle's context, so their services are registered
		// without being packaged as bundles.
		gogo = new org.apache.felix.gogo.runtime.activator.Activator();
		gogo.start(context);
		extras = new Activator();
		extras.start(context);
	}

	@AfterAll
	static void stopFramework() throws Exception {
		// Stopped in reverse start order, so extras unregisters while the gogo runtime still
		// exists.
		extras.stop(context);
		gogo.stop(context);
		framework.stop();
		framework.waitForStop(10000);
	}

	static File writeBundle(String name, String version) throws Exception {
		File file = new File(dir, name + ".jar");
		// The manifest text must end with a newline for its last header to be read. "ls" and
		// "1.2.3", for example, give symbolic name test.ls, name "Test ls" and version 1.2.3.
		String mf = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: test." + name
				+ "\nBundle-Name: Test " + name + "\nBundle-Version: " + version + "\n";
		// The jar holds only the manifest and declares no activator, so starting it succeeds
		// without any classes.
		new JarOutputStream(new FileOutputStream(file), new Manifest(new ByteArrayInputStream(mf.getBytes(StandardCharsets.UTF_8)))).close();
		return file;
	}

	/**
	 * Executes a command line with the given session variables; returns what it printed, then its
	 * result.
	 */
	static String run(String command, Object... variables) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true);
		CommandProcessor processor = context.getService(context.getServiceReference(CommandProcessor.class));
		try (CommandSession session = processor.createSession(new ByteArrayInputStream(new byte[0]), ps, ps)) {
			session.put("_cwd", dir);
			// Variables come as alternating name and value: ("a", a, "b", b) defines $a and $b for
			// the command line.
			for (int i = 0; i < variables.length; i += 2)
				session.put((String) variables[i], variables[i + 1]);
			Object result = session.execute(command);
			ps.flush();
			// Printed text comes first and the result is appended. Commands that only return a
			// value, such as callFunction returning "[supplied]", therefore yield just that value.
			return out.toString(StandardCharsets.UTF_8) + (result == null ? "" : result);
		}
	}

	/** ls learns of bundle events asynchronously. */
	static String lsShowing(String options, String text) throws Exception {
		String ls = "";
		// At most 100 tries spaced 50 ms apart, about five seconds. The last output is returned
		// even if the text never shows, so the failing assertion can display it.
		for (int i = 0; i < 100 && !ls.contains(text); i++) {
			Thread.sleep(50);
			ls = run("extras:ls " + options);
		}
		return ls;
	}

	@Test
	public void lsListsBundlesWithTheirBlueprintStatus() throws Exception {
		Bundle bundle = context.installBundle(writeBundle("ls", "1.2.3").toURI().toString());
		String ls = lsShowing("", "Test ls");
		// The header shows the column widths: ID right-aligned in 5, OSGi state 11, blueprint 12
		// and level 5.
		assertTrue(ls.startsWith("   ID|OSGi State |Blueprint   |Level|Name\n"), ls);
		assertTrue(ls.contains("    0|Active     |            |    0|System Bundle (7.0.5)"), ls);
		assertTrue(ls.contains(String.format("%5d|Installed  |            |    1|Test ls (1.2.3)", bundle.getBundleId())), ls);
		assertTrue(run("extras:ls -s").contains("|test.ls (1.2.3)"));
		assertTrue(run("extras:ls -l").contains("|" + bundle.getLocation() + " (1.2.3)"));

		BlueprintListener listener = context.getService(context.getServiceReference(BlueprintListener.class));
		// The event is handed straight to the BlueprintListener that extras registers, so no
		// blueprint extender is needed. The exception is created here, which is why the -v stack
		// trace names this test class.
		listener.blueprintEvent(new BlueprintEvent(BlueprintEvent.FAILURE, bundle, context.getBundle(), new String[] { "(objectClass=missing.Service)" },
				new IllegalStateException("no service")));
		ls = run("extras:ls");
		assertTrue(ls.contains("|Installed  |FAILURE     |    1|Test ls (1.2.3)"), ls);
		// The escape sequence is the ANSI reset that ends the highlighted label.
		assertTrue(ls.contains("Missing OSGi dependencies:\u001b[0m\n        (objectClass=missing.Service)\n"), ls);
		assertTrue(ls.contains("OSGi failure was caused by:\u001b[0m\n        java.lang.IllegalStateException: no service\n"), ls);
		assertTrue(run("extras:ls -v").contains("\tat org.evdevia.osgi.gogo.extras.ExtrasTest"));
		bundle.uninstall();
	}

	@Test
	public void installResolvesAgainstTheShellDirectoryStartsAndUpdates() throws Exception {
		File jar = writeBundle("inst", "1.0.0");
		// The first location has an unknown protocol. The error is printed, but the second jar is
		// still installed and, because of -s, started.
		String out = run("extras:install -s nope:/x.jar inst.jar");
		assertTrue(out.contains("Unknown protocol: nope"), out);
		Bundle bundle = context.getBundle(jar.toURI().toString());
		assertNotNull(bundle, out);
		assertEquals(Bundle.ACTIVE, bundle.getState());

		// Rewriting the jar at the same location makes the second install stop and update the
		// existing bundle. Without -s it stays Installed.
		writeBundle("inst", "2.0.0");
		out = run("extras:install inst.jar");
		assertTrue(out.contains("Stopping already active bundle"), out);
		assertTrue(out.contains("Updating already installed bundle"), out);
		assertEquals("2.0.0", bundle.getVersion().toString());
		assertEquals(Bundle.INSTALLED, bundle.getState());
		bundle.uninstall();
	}

	@Test
	public void restartKeepsArgumentOrderAndReloadUpdatesFirst() throws Exception {
		Bundle a = context.installBundle(writeBundle("ra", "1.0.0").toURI().toString());
		Bundle b = context.installBundle(writeBundle("rb", "1.0.0").toURI().toString());
		String out = run("extras:restart $a $b", "a", a, "b", b);
		assertTrue(out.indexOf("Stopping bundle [\u001b[36mtest.rb") < out.indexOf("Stopping bundle [\u001b[36mtest.ra"), out);
		assertTrue(out.indexOf("Starting bundle [\u001b[36mtest.ra") < out.indexOf("Starting bundle [\u001b[36mtest.rb"), out);
		assertEquals(Bundle.ACTIVE, a.getState());

		writeBundle("ra", "1.1.0");
		out = run("extras:reload $a", "a", a);
		// reload must update the bundle, wait for the refresh to finish and only then start it.
		assertTrue(out.indexOf("Updating bundle") < out.indexOf("Bundle refresh has successfully finished."), out);
		assertTrue(out.indexOf("Bundle refresh has successfully finished.") < out.indexOf("Starting bundle"), out);
		assertEquals("1.1.0", a.getVersion().toString());
		assertEquals(Bundle.ACTIVE, a.getState());
		a.uninstall();
		b.uninstall();
	}

	@Test
	public void callFunctionCallsSuppliersFunctionsAndBiFunctions() throws Exception {
		// All three services share name=f. callFunction chooses by argument count: none calls the
		// Supplier, one the Function, two the BiFunction, and three are refused.
		Hashtable<String, Object> props = new Hashtable<>(Map.of("name", "f"));
		context.registerService(Supplier.class, () -> "supplied", props);
		context.registerService(Function.class, x -> "f(" + x + ")", props);
		context.registerService(BiFunction.class, (x, y) -> "g(" + x + "," + y + ")", props);
		assertEquals("[supplied]", run("extras:callFunction '(name=f)'"));
		assertEquals("[f(1)]", run("extras:callFunction '(name=f)' 1"));
		assertEquals("[g(1,2)]", run("extras:callFunction '(name=f)' 1 2"));
		assertThrows(IllegalArgumentException.class, () -> run("extras:callFunction '(name=f)' 1 2 3"));
	}

	@Test
	public void inspectCommandsNeedTheGogoInspectService() throws Exception {
		Bundle system = context.getBundle(0);
		String out = run("extras:exports $s", "s", system);
		assertTrue(out.contains("felix gogo inspect command not registered."), out);
		// Starting the gogo command activator registers the Inspect service that extras tracks.
		// Stopping it in finally returns later tests to the unregistered state.
		BundleActivator command = new org.apache.felix.gogo.command.Activator();
		command.start(context);
		try {
			assertTrue(run("extras:exports $s", "s", system).contains("osgi.wiring.package; org.osgi.framework 1.10.0"));
			assertTrue(run("extras:provides $s", "s", system).contains("service; org.apache.felix.service.command.CommandProcessor"));
			out = run("extras:imports $s", "s", system) + run("extras:requires $s", "s", system);
			assertTrue(out.contains("org.apache.felix.framework [0] requires:"), out);
		}
		finally {
			command.stop(context);
		}
	}

}

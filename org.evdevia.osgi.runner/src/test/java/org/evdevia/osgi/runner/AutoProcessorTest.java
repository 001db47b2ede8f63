/*
 * Checks AutoProcessor on a framework built and started through Main, using bundle jars written
 * into a temporary directory at test time. One test mixes install and start keys, a fragment and a
 * location that does not exist, then processes twice. It checks the bundle count, the bundle
 * states, the start levels and the captured log. The other test passes a tracker and expects an
 * overall FAILURE when one bundle's activator throws.
 */
package org.evdevia.osgi.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;

public class AutoProcessorTest
{
  @TempDir
  File dir;

  /**
   * Its start throws, so starting a bundle that names it as activator fails, and the tracker sees
   * that failure.
   */
  public static class FailingActivator implements BundleActivator
  {
    @Override
    public void start(BundleContext context)
    {
      throw new IllegalStateException("activator fails");
    }

    @Override
    public void stop(BundleContext context)
    {
    }
  }

  /**
   * Writes a bundle jar with the given extra manifest lines and, when given, the activator class.
   * Returns its location.
   */
  static String writeBundle(File file, String symbolicName, Class<?> activator, String... headers) throws IOException
  {
    // Each header ends with a newline because Manifest only reads lines that are terminated.
    StringBuilder mf = new StringBuilder("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName + "\n");
    if (activator != null)
      mf.append("Bundle-Activator: " + activator.getName() + "\nImport-Package: org.osgi.framework\n");
    for (String header: headers)
      mf.append(header).append('\n');
    file.getParentFile().mkdirs();
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), new Manifest(new ByteArrayInputStream(mf.toString().getBytes(StandardCharsets.UTF_8)))))
    {
      if (activator != null)
      {
        // The class file is copied from the test class path under its package path, for example
        // org/evdevia/osgi/runner/AutoProcessorTest$FailingActivator.class.
        String name = activator.getName().replace('.', '/') + ".class";
        jar.putNextEntry(new JarEntry(name));
        try (InputStream is = activator.getClassLoader().getResourceAsStream(name))
        {
          is.transferTo(jar);
        }
      }
    }
    // This file: URI is both the install location and the key that context.getBundle(location)
    // looks up.
    return file.toURI().toString();
  }

  static Framework startFramework(File storage, Map<String, String> config) throws Exception
  {
    Map<String, String> props = new HashMap<>(config);
    props.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
    // ONFIRSTINIT empties the storage directory when the framework is first initialized.
    props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    Framework framework = Main.instantiateFramework(props);
    Main.startFramework(framework);
    return framework;
  }

  @Test
  public void installsAllThenStartsTheStartBundles() throws Exception
  {
    String a = writeBundle(new File(dir, "a.jar"), "test.a", null);
    String b = writeBundle(new File(dir, "b.jar"), "test.b", null);
    String c = writeBundle(new File(dir, "c.jar"), "test.c", null);
    // The Fragment-Host header makes this bundle a fragment, which process installs but never
    // starts.
    String fragment = writeBundle(new File(dir, "f.jar"), "test.f", null, "Fragment-Host: test.a");
    Framework framework = startFramework(new File(dir, "cache"), Map.of());
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    try
    {
      Map<String, String> config = new HashMap<>();
      config.put("felix.auto.install.3", c);
      // The double space and the missing file show two things: runs of whitespace are split, and
      // one failing location does not stop the others.
      config.put("felix.auto.start.1", a + "  " + fragment + " file:/does/not/exist.jar");
      // With no level suffix, b keeps the framework's default start level.
      config.put("felix.auto.start", b);
      // Main.log writes to System.err, so the messages are captured into log here.
      System.setErr(new PrintStream(log, true));
      AutoProcessor.process(config, framework.getBundleContext(), null);
      // Processing again uses the installed locations as they are.
      AutoProcessor.process(config, framework.getBundleContext(), null);
      System.setErr(err);

      BundleContext context = framework.getBundleContext();
      // The count is five: the system bundle, a, b, c and the fragment. The missing jar is never
      // installed, and the second run finds the other bundles by location.
      assertEquals(5, context.getBundles().length);
      assertEquals(Bundle.ACTIVE, context.getBundle(a).getState());
      assertEquals(1, context.getBundle(a).adapt(BundleStartLevel.class).getStartLevel());
      assertEquals(Bundle.ACTIVE, context.getBundle(b).getState());
      // c is listed only under an install key, so it gets start level 3 but is not started.
      assertNotEquals(Bundle.ACTIVE, context.getBundle(c).getState());
      assertEquals(3, context.getBundle(c).adapt(BundleStartLevel.class).getStartLevel());
      assertTrue(log.toString().contains("Error installing bundle [file:/does/not/exist.jar]"), log.toString());
      // The fragment is kept out of the start list, so no start error is logged even though a
      // fragment cannot be started.
      assertFalse(log.toString().contains("Error starting"), log.toString());
    }
    finally
    {
      System.setErr(err);
      Main.stopFramework(framework);
      framework.waitForStop(10000);
    }
  }

  @Test
  public void trackerReportsFailureOfAThrowingActivator() throws Exception
  {
    String good = writeBundle(new File(dir, "good.jar"), "test.good", null);
    String failing = writeBundle(new File(dir, "failing.jar"), "test.failing", FailingActivator.class);
    Framework framework = startFramework(new File(dir, "cache"), Map.of());
    try
    {
      // BundleTrackerImpl is a nested class of Main that is not public, so the test reaches its
      // constructor by reflection.
      Constructor<?> ctor = Class.forName(Main.class.getName() + "$BundleTrackerImpl").getDeclaredConstructor(long.class);
      ctor.setAccessible(true);
      BundleTracker tracker = (BundleTracker) ctor.newInstance(10000L);
      // The tracker needs to be a bundle listener to receive the framework's events for the
      // bundles it was given.
      framework.getBundleContext().addBundleListener((BundleListener) tracker);
      AutoProcessor.process(Map.of("felix.auto.start.1", good + " " + failing), framework.getBundleContext(), tracker);
      // process waits for the final status before it returns, so the overall status is already
      // settled here.
      assertEquals(BundlesOverallStatus.FAILURE, tracker.getOverallStatus());
    }
    finally
    {
      Main.stopFramework(framework);
      framework.waitForStop(10000);
    }
  }
}

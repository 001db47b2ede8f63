/*
 * Drives Daemon and Bootstrap against the test configuration, which lists daemon.jar under
 * felix.auto.start.1. Each test reads the framework field by reflection. It checks that the
 * framework and the daemon bundle reach ACTIVE, and that the framework is RESOLVED after it stops.
 */
package org.evdevia.osgi.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * The test etc's conf.d names target/test-bundles/daemon.jar under felix.auto.start.1.
 */
public class DaemonTest
{
  static String location;

  @BeforeAll
  static void writeDaemonBundle() throws Exception
  {
    // The jar is written once before any test, so that the configured start key finds it. Its
    // file: URI is the location looked up later.
    location = AutoProcessorTest.writeBundle(new File(System.getProperty(Main.INSTALL_PATH_PROPERTY), "test-bundles/daemon.jar"), "test.daemon", null);
  }

  /**
   * Bootstrap's field is static, so it is read with a null instance.
   */
  private static Framework framework(Class<?> clazz, Object instance) throws Exception
  {
    Field field = clazz.getDeclaredField("framework");
    field.setAccessible(true);
    return (Framework) field.get(instance);
  }

  @Test
  public void daemonInitStartStopDestroy() throws Exception
  {
    Daemon daemon = new Daemon();
    daemon.init(new String[0]);
    daemon.start();
    Framework framework = framework(Daemon.class, daemon);
    assertEquals(Bundle.ACTIVE, framework.getState());
    assertEquals(Bundle.ACTIVE, framework.getBundleContext().getBundle(location).getState());
    daemon.stop();
    // A stopped framework reports RESOLVED.
    assertEquals(Bundle.RESOLVED, framework.getState());
    daemon.destroy();
    // destroy drops the framework reference.
    assertNull(framework(Daemon.class, daemon));
  }

  @Test
  public void bootstrapStartThenStopInOneJvm() throws Exception
  {
    // The start command runs on its own thread because the test expects it to return only after
    // the stop command below.
    Thread start = new Thread(() -> {
      try
      {
        Bootstrap.main(new String[] { "start" });
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    });
    start.start();
    Framework framework = null;
    // Polls up to 200 times at 100 ms, about 20 seconds, until the field is set, the context
    // exists and the bundle is ACTIVE.
    for (int i = 0; i < 200 && (framework == null || framework.getBundleContext() == null || framework.getBundleContext().getBundle(location) == null
        || framework.getBundleContext().getBundle(location).getState() != Bundle.ACTIVE); i++)
    {
      Thread.sleep(100);
      framework = framework(Bootstrap.class, null);
    }
    assertEquals(Bundle.ACTIVE, framework.getBundleContext().getBundle(location).getState());
    Bootstrap.main(new String[] { "stop" });
    start.join(20000);
    // The start thread must end once stop has been issued.
    assertFalse(start.isAlive());
    assertEquals(Bundle.RESOLVED, framework.getState());
  }
}

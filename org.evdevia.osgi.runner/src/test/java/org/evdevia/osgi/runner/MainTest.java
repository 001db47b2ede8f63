/*
 * Exercises Main's static helpers. These cover loading configuration and ${} substitution, the
 * executor pools and secrets function registered while a framework runs, security provider
 * registration, cache cleaning, and trust in CA certificates under pki.d. The tests rely on the
 * install and etc path system properties and on the test resources under etc.
 */
package org.evdevia.osgi.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class MainTest
{
  /** The master key that encrypted src/test/resources/etc/secrets.d. */
  static final String MASTER_KEY = "gLPHuNUIGfgzCzqRtS+LvrUobairSmTR/UXg0uowbdn=";

  @TempDir
  File dir;

  @Test
  public void loadsConfigurationWithOverridesAndSubstitution() throws Exception
  {
    // System properties are loaded from the test etc, and the overriding value wins.
    Main.loadSystemProperties();
    assertEquals("override", System.getProperty("test.system.overridden"));
    // The asserted values show that overrides apply and that a reference sees the overridden value
    // ("base/override").
    Map<String, String> config = Main.loadConfigProperties();
    assertEquals("override", config.get("test.conf.overridden"));
    assertEquals("base/override", config.get("test.conf.ref"));
    assertEquals("base-copied", config.get("felix.test.copied"));
    // The storage path comes out under the install path.
    assertEquals(System.getProperty(Main.INSTALL_PATH_PROPERTY) + "/test-cache", config.get(Constants.FRAMEWORK_STORAGE));
  }

  @Test
  public void substVarsExpandsInnermostFirstAndRefusesCycles()
  {
    Properties props = new Properties();
    props.setProperty("x", "1");
    props.setProperty("a1", "A");
    props.setProperty("self", "${self}");
    // The innermost ${x} expands first to 1, which gives ${a1}, which is A; so "p${a${x}}q"
    // becomes "pAq".
    assertEquals("pAq", Main.substVars("p${a${x}}q", "k", null, props));
    // An undefined variable expands to an empty string.
    assertEquals("pq", Main.substVars("p${nope}q", "k", null, props));
    // "self" refers to itself, and that cycle is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> Main.substVars(props.getProperty("self"), "self", null, props));
  }

  @Test
  public void registersPoolsAndSecretsWhileTheFrameworkRuns() throws Exception
  {
    File secret = new File(dir, "token");
    Files.writeString(secret.toPath(), "t0ken");
    // Pool sizes 2 and 1, the master key for the encrypted secrets.d, and the temporary directory
    // as secrets prefix are passed as framework properties.
    Framework framework = AutoProcessorTest.startFramework(new File(dir, "cache"), Map.of(
        Main.EXECUTOR_POOL_SIZE_PROPERTY, "2",
        Main.SCHEDULED_EXECUTOR_POOL_SIZE_PROPERTY, "1",
        Main.SECRETS_MASTER_KEY_PROPERTY, MASTER_KEY,
        Main.SECRETS_PREFIX_PROPERTY, dir.getAbsolutePath()));
    BundleContext context = framework.getBundleContext();
    // Both pool services are found with the same pool.name filter.
    ServiceReference<ExecutorService> executorRef = context.getServiceReferences(ExecutorService.class, "(pool.name=sched-util)").iterator().next();
    ServiceReference<ScheduledExecutorService> scheduledRef = context.getServiceReferences(ScheduledExecutorService.class, "(pool.name=sched-util)").iterator().next();
    @SuppressWarnings("rawtypes")
    ServiceReference<BiFunction> secretsRef = context.getServiceReferences(BiFunction.class, "(store.name=osgi-runner-secrets)").iterator().next();
    ExecutorService executor = context.getService(executorRef);
    assertEquals("ran", executor.submit(() -> "ran").get());
    @SuppressWarnings("unchecked")
    BiFunction<String, String, String> secrets = context.getService(secretsRef);

    // Secrets are bound to a PID: the same reference asked for under another PID throws.
    assertEquals("s3cret", secrets.apply("test.pid", "prop:db.password"));
    assertThrows(RuntimeException.class, () -> secrets.apply("other.pid", "prop:db.password"));
    assertEquals("t0ken", secrets.apply("test.pid", "file:" + secret.getAbsolutePath()));
    assertEquals(System.getenv("PATH"), secrets.apply("test.pid", "env:PATH"));
    // The plain reference "void" yields an empty string.
    assertEquals("", secrets.apply("test.pid", "void"));
    // An unknown scheme prefix throws.
    assertThrows(RuntimeException.class, () -> secrets.apply("test.pid", "ldap:db.password"));

    Main.stopFramework(framework);
    framework.waitForStop(10000);
    // getBundle returns null once a service is unregistered, so stopping the framework removes all
    // three services and shuts the executor down.
    assertNull(executorRef.getBundle());
    assertNull(scheduledRef.getBundle());
    assertNull(secretsRef.getBundle());
    assertTrue(executor.isShutdown());
  }

  public static class TestProvider extends Provider
  {
    public TestProvider()
    {
      super("RunnerTestProvider", "1.0", "a provider for MainTest");
    }
  }

  @Test
  public void registersTheConfiguredSecurityProviders() throws Exception
  {
    // The leading comma leaves an empty entry, which must not stop the named provider from being
    // added.
    Main.registerSecurityProviders(Map.of(Main.SECURITY_PROVIDERS_PROPERTY, "," + TestProvider.class.getName()));
    try
    {
      assertNotNull(Security.getProvider("RunnerTestProvider"));
    }
    finally
    {
      // The provider is removed so that the JVM-wide provider list is the same for later tests.
      Security.removeProvider("RunnerTestProvider");
    }
  }

  @Test
  public void cleansTheCacheOnlyWhenAsked() throws Exception
  {
    File cache = new File(dir, "cache");
    File stale = new File(cache, "stale.txt");
    File sub = new File(cache, "sub");
    sub.mkdirs();
    Files.writeString(new File(sub, "f").toPath(), "x");
    Files.writeString(stale.toPath(), "x");
    // Without the clean property, the existing cache contents survive framework creation.
    Map<String, String> config = Map.of(Constants.FRAMEWORK_STORAGE, cache.getAbsolutePath());
    Framework framework = Main.instantiateFramework(config);
    framework.stop();
    framework.waitForStop(10000);
    assertTrue(stale.exists() && sub.exists());

    Map<String, String> clean = new HashMap<>(config);
    clean.put(Main.CLEAN_CACHE_PROPERTY, "true");
    framework = Main.instantiateFramework(clean);
    // With clean set to true, the contents are removed but the cache directory itself stays.
    assertFalse(stale.exists() || sub.exists());
    assertTrue(cache.isDirectory());
    framework.stop();
    framework.waitForStop(10000);
  }

  private void keytool(String... args) throws Exception
  {
    String[] cmd = new String[args.length + 1];
    // Uses keytool from the running JDK so that no PATH lookup is needed.
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  @Test
  public void trustsTheCaCertificatesOfPkiD() throws Exception
  {
    File keyStore = new File(dir, "ca.p12");
    // The certificate goes into the etc path's pki.d/ca-certificates, where registerTLSRootCAs
    // finds it.
    File caDir = new File(System.getProperty(Main.ETC_PATH_PROPERTY), "pki.d/ca-certificates");
    caDir.mkdirs();
    File crt = new File(caDir, "test-ca.crt");
    // bc:c marks the self-signed certificate as a CA. A validity of 2 days is enough for the test.
    keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Runner Test CA", "-ext", "bc:c",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit");
    keytool("-exportcert", "-rfc", "-alias", "ca", "-file", crt.getPath(), "-keystore", keyStore.getPath(), "-storepass", "changeit");
    try
    {
      Main.registerTLSRootCAs(Map.of());
    }
    finally
    {
      // The certificate file is deleted right after registration, so the handshake below passes
      // only if the certificate was already loaded.
      crt.delete();
    }

    // A server presenting the CA's own certificate is trusted by the default SSLContext now.
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream is = new FileInputStream(keyStore))
    {
      store.load(is, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "changeit".toCharArray());
    SSLContext serverContext = SSLContext.getInstance("TLS");
    // Null trust managers are enough: the server only presents the CA's own certificate.
    serverContext.init(kmf.getKeyManagers(), null, null);
    try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      Thread accept = new Thread(() -> {
        try (Socket s = server.accept())
        {
          ((SSLSocket) s).startHandshake();
        }
        catch (IOException e)
        {
          // the client reports the outcome
        }
      });
      accept.start();
      try (SSLSocket client = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort()))
      {
        // An untrusted server certificate makes this handshake throw, which fails the test.
        client.startHandshake();
      }
      // The join is bounded, so a stuck server thread cannot hang the test.
      accept.join(10000);
    }
  }
}

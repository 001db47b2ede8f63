/*
 * Boots an OSGi framework from the command line: class loading fixes the framework factory and the
 * install, etc and etc-override directories, then main loads system.properties, merges conf.d
 * properties into the framework configuration, registers security providers and extra TLS root
 * CAs, and creates, starts and waits on the framework. Each properties source is read base etc
 * directory first, then each override directory in the order given, so later files replace earlier
 * keys. "${name}" references are expanded by substVars. One stop Runnable serves both the Unix
 * signal handlers and a JVM shutdown hook.
 */
package org.evdevia.osgi.runner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class Main
{
  public static final String                                               FRAMEWORK_FACTORY_RESOURCE      = "META-INF/services/org.osgi.framework.launch.FrameworkFactory";
  /**
   * The install, etc and etc-override names are read from System properties while the class loads.
   * The remaining osgi.runner names are read from the merged configuration map built by
   * loadConfigProperties.
   */
  public static final String                                               INSTALL_PATH_PROPERTY           = "osgi.runner.installPath";
  public static final String                                               ETC_PATH_PROPERTY               = "osgi.runner.etcPath";
  /**
   * Its value is a comma-separated list of directories. Each existing one is republished as this
   * name plus "." and its 1-based position in the list.
   */
  public static final String                                               ETC_OVERRIDE_PATH_PROPERTY      = "osgi.runner.etcOverridePath";
  public static final String                                               SECURITY_PROVIDERS_PROPERTY     = "osgi.runner.securityProviders";
  public static final String                                               CLEAN_CACHE_PROPERTY            = "osgi.runner.cleanCache";
  public static final String                                               EXECUTOR_POOL_SIZE_PROPERTY     = "osgi.runner.executorPoolSize";
  public static final String                                               SCHEDULED_EXECUTOR_POOL_SIZE_PROPERTY = "osgi.runner.scheduledExecutorPoolSize";
  public static final String                                               STOP_EXECUTOR_TRIES_PROPERTY    = "osgi.runner.stopExecutorTries";
  public static final String                                               REVOCATION_CHECK_PROPERTY       = "osgi.runner.doRevocationChecks";
  /**
   * Parsed as an int in instantiateFramework, with a default of 16384. A non-numeric value makes
   * that method throw NumberFormatException.
   */
  public static final String                                               SECRET_MAX_SIZE_PROPERTY        = "osgi.runner.maxSecretSize";
  public static final String                                               SECRETS_PREFIX_PROPERTY         = "osgi.runner.secretsPrefix";
  public static final String                                               SECRETS_MASTER_KEY_PROPERTY     = "osgi.runner.secretsMasterKey";

  /**
   * Delimiters of a variable reference such as "${java.home}". substVars works with their lengths,
   * so a longer opener would still be skipped correctly.
   */
  private static final String                                              DELIM_START  = "${";
  private static final String                                              DELIM_STOP   = "}";
  /**
   * Set exactly once by the static initializer, which throws rather than leave it unset. Every
   * later loader resolves system.properties, conf.d, pki.d and secrets.d against it.
   */
  private static final File                                                etcDir;
  /**
   * Stays null when no override property is given. It is an empty array when the property is given
   * but none of the listed directories exist, so loops must check for null but accept an empty
   * array.
   */
  private static final File                                               []etcOverrideDirs;
  /**
   * Created once from the class named on the first line of the service resource.
   * instantiateFramework uses it for every framework it builds.
   */
  private static final FrameworkFactory                                    frameworkFactory;
  
  /**
   * Only logged at class load to record the JVM environment. A property the running JVM does not
   * define prints as "null".
   */
  private static final String []                                           LOG_PROPERTIES = 
  {
      "java.home",
      "java.library.path",
      "java.endorsed.dirs",
      "java.ext.dirs",
      "java.io.tmpdir",
      "file.encoding",
      "file.separator",
      "java.specification.name",
      "java.specification.version",
      "java.runtime.name",
      "java.runtime.version",
      "java.vm.name",
      "java.vm.version"
  };
  /**
   * Timestamp prefix for every log line, in the JVM default time zone and without a zone suffix.
   */
  private static final DateFormat                                          DF           = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

  /**
   * Separate the comma-separated input string s into an array of strings. Each element s in the array is also trimmed.
   */
  private static String[] splitCommaSeparatedString(String s)
  {
    // A null input stays null so callers can tell "not configured" from "configured". For example
    // " a , b ,c " yields [a, b, c], while an empty string yields a single empty element that
    // callers have to skip.
    if (s == null)
      return null;
    else
      return s.trim().split("\\s*,\\s*");
  }
  
  /**
   * Perform substitution on system properties.
   */
  public static String substVars(String val, String currentKey, Map<String, String> cycleMap, Properties configProps) throws IllegalArgumentException
  {
    // If there is currently no cycle map, then create
    // one for detecting cycles for this invocation.
    if (cycleMap == null)
    {
      // The same map is passed into every recursive call, so keys seen earlier in one expansion
      // stay visible to later steps.
      cycleMap = new HashMap<>();
    }

    // Put the current key in the cycle map.
    cycleMap.put(currentKey, currentKey);

    // The outer loop looks for the first "}" that has a "${" before it. When the first "${" lies
    // after that "}", as in "}${x}", the search moves to the next "}".
    int stopDelim = -1;
    int startDelim = -1;

    do
    {
      // The search starts one past the previous stop, so each pass moves forward. With no "}" left
      // the value has nothing to replace and is returned as it is.
      stopDelim = val.indexOf(DELIM_STOP, stopDelim + 1);
      if (stopDelim < 0)
      {
        return val;
      }
      startDelim = val.indexOf(DELIM_START);
      if (startDelim < 0)
      {
        return val;
      }
      // This walks startDelim forward to the last "${" before stopDelim, so the innermost
      // reference is replaced first. In "${a${b}}" the first "}" is at 6 and the "${" at 0 is
      // replaced by the one at 3, giving the variable "b". The outer "${a...}" is then handled by
      // the recursive call.
      while (stopDelim >= 0)
      {
        int idx = val.indexOf(DELIM_START, startDelim + DELIM_START.length());
        if ((idx < 0) || (idx > stopDelim))
        {
          break;
        }
        else if (idx < stopDelim)
        {
          startDelim = idx;
        }
      }
    }
    while ((startDelim > stopDelim) && (stopDelim >= 0));

    // For "x${y}z" startDelim is 1 and stopDelim is 4, so the name is the text between them, "y".
    String variable = val.substring(startDelim + DELIM_START.length(), stopDelim);

    // The map holds the key being expanded, so a value such as "a=${a}" throws here instead of
    // recursing without end.
    if (cycleMap.get(variable) != null)
    {
      throw new IllegalArgumentException("recursive variable reference: " + variable);
    }

    // The configuration properties take precedence, then System properties. An unknown name
    // becomes an empty string, so "p${nope}q" ends up as "pq".
    String substValue = (configProps != null) ? configProps.getProperty(variable, null) : null;

    if (substValue == null)
    {
      substValue = System.getProperty(variable, "");
    }
    // The value is expanded with the variable in the cycle map, so "a=${b}", "b=${c}", "c=${b}"
    // throws as well.
    substValue = substVars(substValue, variable, cycleMap, configProps);
    
    // Remove the found variable from the cycle map, since
    // it may appear more than once in the value and we don't
    // want such situations to appear as a recursive reference.
    cycleMap.remove(variable);
    // Append the leading part of the value.
    val = val.substring(0, startDelim) + substValue + val.substring(stopDelim + DELIM_STOP.length(), val.length());
    // Now perform substitution again, since there could still
    // be substitutions to make.
    val = substVars(val, currentKey, cycleMap, configProps);
    // Return the value.
    return val;
  }
  
  /**
   * Runs once when Main is loaded, before main. Any failure is thrown as a RuntimeException, which
   * fails class initialisation and stops the launcher.
   */
  static
  {
    log("Setting up OSGi-Runner, system setup is:");
    for (String prop: LOG_PROPERTIES)
    {
      log(String.format(Locale.ENGLISH, " %s = %s", prop, System.getProperty(prop)));
    }
    log(String.format(Locale.ENGLISH, " TimeZone.getDefault() = %s", TimeZone.getDefault().getID()));
    log(String.format(Locale.ENGLISH, " Locale.getDefault() = %s", Locale.getDefault()));
    log("End of system setup, resolving OSGi framework from classpath.");
    
    File installPath;
    ClassLoader cl = Main.class.getClassLoader();
    // The service file names the factory class, and its URL also points at the jar that holds it.
    // Both facts are used below.
    URL frameworkURL = cl.getResource(FRAMEWORK_FACTORY_RESOURCE);
    if (frameworkURL == null)
      throw new RuntimeException("Unable to find [" + FRAMEWORK_FACTORY_RESOURCE + "] on the classpath, no OSGi framework implementation given.");
    
    // The installation path either must be supplied directly, or inferred from the framework jar file location
    String installPathProp = System.getProperty(INSTALL_PATH_PROPERTY);
    if (installPathProp == null)
    {
      // frameworkURL = [jar:file:/path/to/foo.jar!/META-INF/services/org.osgi.framework.launch.FrameworkFactory]
      String path = frameworkURL.getPath();
      // idx is where the "/" in front of the resource name must sit. The check below requires the
      // path to end with "/" plus the resource.
      int idx = path.length() - FRAMEWORK_FACTORY_RESOURCE.length() - 1;
      if (!path.endsWith(FRAMEWORK_FACTORY_RESOURCE) || idx >= path.length() || path.charAt(idx) != '/')
        throw new RuntimeException("Path [" + path + "] does not end with ["
            + '/'
            + FRAMEWORK_FACTORY_RESOURCE + "].");
      // epos is the last "/" before that point, so the substring is the directory that contains
      // the jar, not the jar file itself. For "file:/opt/app/lib/fw.jar!/META-INF/services/..."
      // the substring is "/opt/app/lib", and installPath becomes its parent, "/opt/app".
      int epos = path.lastIndexOf('/', idx - 1);
      if (epos < 0)
        throw new RuntimeException("Path [" + path + "] does not point to an absolute jar file.");
      int spos = 0;
      if (path.startsWith("file:"))
      {
        // Skips the "file:" scheme of a nested jar URL. A path without it is taken whole from
        // index 0.
        spos = 5;
      }
      String jarPathEncoded = path.substring(spos, epos);
      String jarPathDecoded;
      try
      {
        // The URL path is percent-encoded, so "%20" in a directory name must become a space before
        // it is used as a file name.
        jarPathDecoded = URLDecoder.decode(jarPathEncoded, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        throw new RuntimeException("Unable to decode JAR path [" + jarPathEncoded + "].");
      }
      File jarPath = new File(jarPathDecoded);
      if (!jarPath.exists())
        throw new RuntimeException("JAR path [" + jarPath + "] does not exist.");
      
      installPath = jarPath.getParentFile();
    }
    else
    {
      installPath = new File(installPathProp);
    }
    if (!installPath.exists())
      throw new RuntimeException("Installation path [" + installPath + "] does not exist.");
    log("Determined installation path [" + installPath + "].");
    // Writes the resolved absolute path back, so "${osgi.runner.installPath}" in later properties
    // files always resolves, even when it was inferred.
    System.setProperty(INSTALL_PATH_PROPERTY, installPath.getAbsolutePath());

    // The config path either must be supply directly, or inferred from the installation path.
    String etcPathProp = System.getProperty(ETC_PATH_PROPERTY);
    File etcPath;
    if (etcPathProp == null)
      etcPath = new File(installPath, "etc");
    else
      etcPath = new File(etcPathProp);
    if (!etcPath.exists())
      throw new RuntimeException("Config etc path [" + etcPath + "] does not exist.");
    // Published like the install path, so configuration files can refer to the absolute etc
    // directory.
    System.setProperty(ETC_PATH_PROPERTY, etcPath.getAbsolutePath());
    etcDir = etcPath;
    log("Determined etc path [" + etcDir + "].");
    
    // Now, optional override directories come into play
    String []etcOverridePathProp = splitCommaSeparatedString(System.getProperty(ETC_OVERRIDE_PATH_PROPERTY));
    File []etcOverridePaths;
    int nEtcOverridePaths;
    if (etcOverridePathProp == null)
    {
      etcOverridePaths = null;
      nEtcOverridePaths = 0;
    }
    else
    {
      etcOverridePaths = new File[etcOverridePathProp.length];
      nEtcOverridePaths = 0;
      for (int i = 0; i < etcOverridePathProp.length; ++i)
      {
        String path = etcOverridePathProp[i];
        File dir = new File(path);
        if (dir.exists())
        {
          // The suffix is the position in the configured list, not among the existing directories.
          // With "x,y" where only y exists, only the ".2" property is set.
          String prop = ETC_OVERRIDE_PATH_PROPERTY + "." + (i + 1);
          log("Config override etc path [" + dir + "] exists and will be provide as system property [" + prop + "].");
          System.setProperty(prop, dir.getAbsolutePath());
          etcOverridePaths[nEtcOverridePaths++] = dir;
        }
        else
        {
          log("Config override etc path [" + dir + "] does not exist, this path will be ignored.");
        }
      }
    }
    // Trims the array to the directories that exist, keeping their configured order, which is also
    // the order in which they override.
    etcOverrideDirs = etcOverridePaths == null ? null : Arrays.copyOf(etcOverridePaths, nEtcOverridePaths);
    if (etcOverrideDirs == null)
      log("etc override paths are not configured.");
    else
      log("Determined etc override paths " + Arrays.toString(etcOverrideDirs) + ".");
    
    // Now create the framework factory
    String frameworkFactoryClassName; 
    try (InputStream is = frameworkURL.openStream())
    {
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
      // Only the first line is read, so the service file must give the class name there, with no
      // comment line before it.
      frameworkFactoryClassName = reader.readLine();
    }
    catch (IOException e)
    {
      throw new RuntimeException("Cannot read [" + frameworkURL + "]", e);
    }
    try
    {
      log("Loading framework factory class [" + frameworkFactoryClassName + "].");
      @SuppressWarnings("unchecked") Class<? extends FrameworkFactory> frameworkFactoryClass = (Class<? extends FrameworkFactory>) cl.loadClass(frameworkFactoryClassName);
      // Needs a public no-argument constructor. Any reflective failure is turned into the
      // RuntimeException below.
      frameworkFactory = frameworkFactoryClass.getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new RuntimeException("Cannot load [" + frameworkFactoryClassName + "]", e);
    }
  }

  public static synchronized void log(String msg)
  {
    // Writes to stderr with the same "RUN" prefix as the rest of the launcher, so its output can
    // be told apart from framework logs. Synchronized, since DF is not thread-safe.
    System.err.println(DF.format(new Date()) + " RUN " + msg);
  }
  
  public static void loadSystemProperties() throws IOException
  {
    Properties props = new Properties();
    File confFile = new File(etcDir, "system.properties");
    // Override files are read only inside this branch, so without a base system.properties nothing
    // is loaded and no System property is changed.
    if (confFile.exists())
    {
      log("Loading system properties from [" + confFile + "].");
      try (InputStream is = new FileInputStream(confFile))
      {
        props.load(new InputStreamReader(is, "UTF-8"));
      }
      if (etcOverrideDirs != null)
      {
        for (File etcOverrideDir: etcOverrideDirs)
        {
          File confFile2 = new File(etcOverrideDir, "system.properties");
          if (confFile2.exists())
          {
            log("Loading system property overrides from [" + confFile2 + "].");
            try (InputStream is = new FileInputStream(confFile2))
            {
              // Loading into the same Properties object lets each later override file replace keys
              // from the base file or from earlier overrides.
              props.load(new InputStreamReader(is, "UTF-8"));
            }
          }
        }
      }
      for (Map.Entry<Object, Object> entry: props.entrySet())
      {
        String k = entry.getKey().toString();
        // References are resolved only against System properties here. A key from these files can
        // be referenced only after its own setProperty has already run in this loop.
        String v = substVars(entry.getValue().toString(), k, null, null);
        System.setProperty(k, v);
      }
    }
  }
  
  private final static void loadProperties(Properties props, File confDir) throws IOException
  {
    if (!confDir.exists())
      return;
    
    // Only names ending in ".properties" are loaded. Subdirectories and other files are ignored.
    File []configFiles = confDir.listFiles(new FilenameFilter()
    {
      @Override
      public boolean accept(File dir, String name)
      {
        return name.endsWith(".properties");
      }
    });
    // Files are sorted by path, so "10-x.properties" loads before "20-y.properties" and its keys
    // are overridden by the later file.
    Arrays.sort(configFiles);
    
    for (File configFile: configFiles)
    {
      log("Loading OSGi properties from [" + configFile + "].");
      try (InputStream is = new FileInputStream(configFile))
      {
        props.load(new InputStreamReader(is, "UTF-8"));
      }
    }
  }
  
  /**
   * Builds the map handed to the framework factory. It holds System properties with the felix.,
   * karaf. or org.osgi.framework. prefix, then every conf.d key from the etc directory and its
   * overrides, with conf.d winning on conflicts.
   */
  public static Map<String,String> loadConfigProperties() throws IOException
  {
    Properties props = new Properties();
    File confDir = new File(etcDir, "conf.d");
    loadProperties(props, confDir);
    if (etcOverrideDirs != null)
    {
      for (File etcOverrideDir: etcOverrideDirs)
      {
        File confDir2 = new File(etcOverrideDir, "conf.d");
        loadProperties(props, confDir2);
      }
    }
    // According to Felix there are certain properties in system.properties, which may be set in order to adjust
    // the behaviour of the framework. I am going now for a pragmatic solution: Copy system properties prefixed with 
    // "felix.", "karaf." or "org.osgi.framework." into the map directly.
    Map<String,String> ret = new HashMap<>(props.size());
    Enumeration<?> e = System.getProperties().propertyNames();
    while (e.hasMoreElements())
    {
      String key = e.nextElement().toString();
      // Copied without variable expansion. Any "${...}" in them was already expanded by
      // loadSystemProperties when they came from system.properties.
      if (key.startsWith("felix.") || key.startsWith("karaf.") || key.startsWith("org.osgi.framework."))
        ret.put(key, System.getProperty(key));
    }
    // Now, copy the properties found in the configuration directory into the result map.
    for (Map.Entry<Object, Object> entry: props.entrySet())
    {
      String k = entry.getKey().toString();
      // Expansion here checks the merged conf.d properties first and System properties second, so
      // a conf.d value can refer to another conf.d key or to a value set earlier in
      // system.properties.
      String v = substVars(entry.getValue().toString(), k, null, props);
      ret.put(k, v);
    }
    return ret;
  }
  
  public static void registerSecurityProviders(Map<String, String> configProperties) throws Exception 
  {
    // Looked up in the merged configuration, so it may be set in conf.d or as a prefixed System
    // property.
    String secProvProp = configProperties.get(SECURITY_PROVIDERS_PROPERTY);
    if (secProvProp == null)
      return;
    ClassLoader cl = Main.class.getClassLoader();
    String []classNames = splitCommaSeparatedString(secProvProp);
    for (String className: classNames)
    {
      // Skips empty entries, such as those from an empty value or a leading comma.
      if (!className.isEmpty())
      {
        log("Registering security provider [" + className + "].");
        @SuppressWarnings("unchecked") Class<? extends Provider> providerClass = (Class<? extends Provider>) cl.loadClass(className);
        // Security.addProvider appends at the lowest preference, so these providers do not
        // displace the JVM defaults. This runs before registerTLSRootCAs, so providers are in
        // place before certificates are parsed.
        Security.addProvider(providerClass.getDeclaredConstructor().newInstance());
      }
    }
  }

  public static void registerTLSRootCAs(Map<String, String> configProperties) throws Exception
  {
    if (etcDir != null)
    {
      File caDir = new File(etcDir, "pki.d/ca-certificates");
      if (caDir.isDirectory())
      {
        log("Loading additional RootCAs from [" + caDir + "]...");
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Only regular files ending in ".crt" are read, each expected to hold one X.509
        // certificate in a form CertificateFactory accepts.
        File []caFiles = caDir.listFiles(fn -> fn.isFile() && fn.getName().endsWith(".crt"));
        for (File p: caFiles)
        {
          log("Loading RootCA from [" + p + "]...");
          try (InputStream is = new FileInputStream(p))
          {
            X509Certificate ca = (X509Certificate)cf.generateCertificate(is);
            log("Adding RootCA [" + ca.getSubjectX500Principal().getName() + "] valid from [" + ca.getNotBefore() + "] to [" + ca.getNotAfter() + "].");
            trustAnchors.add(new TrustAnchor(ca, null));
          }
          catch (IOException | CertificateException e)
          {
            // One unreadable certificate aborts start-up instead of being skipped.
            throw new IllegalArgumentException("Unable to load RootCA from [" + p + "]", e);
          }
        }
        
        // With no certificate the JVM default SSLContext is left untouched. The extra CAs add to
        // the default trust and never replace it.
        if (trustAnchors.size() == 0)
        {
          log("Not altering default SSLContext, because no RootCA was found in [" + caDir + "].");
        }
        else
        {
          log("Registering default SSLContext with [" + trustAnchors.size() + "] additional RootCAs from [" + caDir + "].");
          TrustManagerFactory otmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          // A null KeyStore makes the factory use the JVM default trust store. Its issuers are
          // merged into the anchor set so that built-in roots stay trusted.
          otmf.init((KeyStore) null);
          for (TrustManager tm : otmf.getTrustManagers()) 
          {
            if (tm instanceof X509TrustManager)
            {
              X509TrustManager xtm = (X509TrustManager) tm;
              for (X509Certificate ca : xtm.getAcceptedIssuers()) 
              {
                trustAnchors.add(new TrustAnchor(ca, null));
              }
            }
          }
          TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          PKIXBuilderParameters pkixp = new PKIXBuilderParameters(trustAnchors, null);
          // Only the exact string "true" turns on revocation checks. Any other value, or none,
          // turns them off.
          if ("true".equals(configProperties.get(REVOCATION_CHECK_PROPERTY)))
          {
            log("PKIX Revocation checks are enabled via [" + REVOCATION_CHECK_PROPERTY + "=true].");
            pkixp.setRevocationEnabled(true);
          }
          else
          {
            log("PKIX Revocation checks are disabled, you may activate them by [" + REVOCATION_CHECK_PROPERTY + "=true].");
            pkixp.setRevocationEnabled(false);
          }
          CertPathTrustManagerParameters cptmp = new CertPathTrustManagerParameters(pkixp);
          tmf.init(cptmp);
          TrustManager []trustManagers = tmf.getTrustManagers();
          SSLContext sc = SSLContext.getInstance("TLS");
          sc.init(null, trustManagers, null);
          // Changes the process-wide default SSLContext. Only code that asks for the default after
          // this point, including the framework started later, uses the merged anchors.
          SSLContext.setDefault(sc);
          // Debug print out...
          log("List of trusted CA certificates...");
          int ntrusted = 0;
          for (TrustManager tm : trustManagers) 
          {
            if (tm instanceof X509TrustManager)
            {
              X509TrustManager xtm = (X509TrustManager) tm;
              for (X509Certificate ca : xtm.getAcceptedIssuers()) 
              {
                log("  [" + ca.getSubjectX500Principal().getName() + "] valid from [" + ca.getNotBefore() + "] to [" + ca.getNotAfter() + "].");
                ++ntrusted;
              }
            }
          }
          log("End of list of [" + ntrusted + "] trusted CA certificates from [" + trustManagers.length + "] trust managers.");
        }
      }
    }
  }

  /**
   * Records the type of the latest event for each bundle and lets a caller block until all
   * registered start bundles reach a final state. All access is synchronized on the instance, so
   * bundleChanged can notifyAll the thread waiting in waitForFinalStatus.
   */
  private static class BundleTrackerImpl implements BundleTracker, FrameworkListener, BundleListener
  {
    private final long                   timeout;
    private final Map<Long, Bundle>      startBundles;
    private final Map<Long, Integer>     bundleStates;
    
    public BundleTrackerImpl(long timeout)
    {
      super();
      this.timeout = timeout;
      this.startBundles = new HashMap<>();
      this.bundleStates = new HashMap<>();
    }

    @Override
    public synchronized void frameworkEvent(FrameworkEvent event)
    {
      log("Got framework event [bundle=" + event.getBundle() + ", type=" + Util.formatFrameworkEventType(event.getType()) + "]");
    }

    @Override
    public synchronized void addStartBundle(Bundle bundle)
    {
      // Keyed by bundle id, so adding the same bundle twice does not count it twice.
      this.startBundles.put(bundle.getBundleId(), bundle);
    }

    @Override
    public synchronized BundlesOverallStatus getOverallStatus()
    {
      BundlesOverallStatus transientStatus = BundlesOverallStatus.TRANSIENT;
      boolean haveTransient = false;
      for (Map.Entry<Long, Bundle> e: startBundles.entrySet())
      {
        // The recorded value is the type of the last bundle event
        Integer state = bundleStates.get(e.getKey());
        // A bundle with no event yet forces a null result instead of TRANSIENT, unless another
        // bundle has already failed. The loop keeps going so that a failure can still win.
        if (state == null)
        {
          transientStatus = null; // This is bad, continue to verify bundle states
          haveTransient = true;
          continue;
        }
        switch(state)
        {
        case BundleEvent.STARTED:
        case BundleEvent.UPDATED:
          // Those are ok
          break;
        case BundleEvent.STOPPED:
        case BundleEvent.UNINSTALLED:
        case BundleEvent.UNRESOLVED:
          // Any start bundle in one of these states fails the whole set at once, even while others
          // are still pending.
          return BundlesOverallStatus.FAILURE;
        default:
          // Those are ok, however non-final
          haveTransient = true;
          break;
        }
      }
      // Gives SUCCESS only when every start bundle last reported STARTED or UPDATED, which
      // includes the case of no start bundles at all. For example, STARTED plus RESOLVED gives
      // TRANSIENT, and STARTED plus no event gives null.
      return haveTransient ? transientStatus : BundlesOverallStatus.SUCCESS;
    }

    @Override
    public long getTimeout()
    {
      return this.timeout;
    }

    @Override
    public synchronized BundlesOverallStatus waitForFinalStatus() throws InterruptedException
    {
      // The timeout runs from entry, not from each wake-up. With a 10000 ms timeout and 4000 ms
      // gone, the next wait is at most 6000 ms.
      long now = System.currentTimeMillis();
      BundlesOverallStatus status = getOverallStatus();
      // A null status counts as non-final, so the loop keeps waiting.
      while (status != BundlesOverallStatus.SUCCESS && status != BundlesOverallStatus.FAILURE)
      {
        long waitMillis = this.timeout - (System.currentTimeMillis() - now);
        if (waitMillis <= 0)
        {
          log("Warning: Overall bundle status [" + status + "] non-final, expect problems...");
          break;
        }
        log("Overall bundle status is [" + status + "], will wait for another [" + waitMillis + "] milliseconds.");
        // wait releases the monitor, so bundleChanged can record events and notifyAll wakes this
        // thread to check again.
        wait(waitMillis);
        status = getOverallStatus();
      }
      log("Overall bundle status is [" + status + "].");
      return status;
    }

    @Override
    public synchronized void bundleChanged(BundleEvent event)
    {
      log("Got bundle event [bundle=" + event.getBundle() + ", type=" + Util.formatBundleEventType(event.getType()) + "]");
      // Only the latest event type is kept, so a bundle that went from STARTED to STOPPED counts
      // as failed.
      bundleStates.put(event.getBundle().getBundleId(), event.getType());
      this.notifyAll();
    }
  }
  
  private static void rmForce(File f) throws IOException
  {
    if (f.isDirectory())
    {
      // Children are deleted depth-first, because File.delete removes a directory only when it is
      // empty. The first failure throws and leaves the rest in place.
      for (File c: f.listFiles())
      {
        rmForce(c);
      }
    }
    if (!f.delete())
      throw new IOException("Cannot delete file " + f);
  }
  
  public static Framework instantiateFramework(Map<String, String> configProperties) throws Exception
  {
    // A pool size of 0 means no managed thread pool unless the other size is positive, as checked
    // below.
    int executorPoolSize = Integer.parseInt(configProperties.getOrDefault(EXECUTOR_POOL_SIZE_PROPERTY, "0"));
    int scheduledExecutorPoolSize = Integer.parseInt(configProperties.getOrDefault(SCHEDULED_EXECUTOR_POOL_SIZE_PROPERTY, "0"));
    int stopExecutorTries = Integer.parseInt(configProperties.getOrDefault(STOP_EXECUTOR_TRIES_PROPERTY, "30"));
    // The configured key takes precedence. The environment variable is used only when the key is
    // absent from the configuration.
    String secretsMasterKey = configProperties.getOrDefault(SECRETS_MASTER_KEY_PROPERTY, System.getenv("OSGI_SECRETS_MK"));
    String []secretsPrefixes = splitCommaSeparatedString(configProperties.get(SECRETS_PREFIX_PROPERTY));
    int maxSecretSize = Integer.parseInt(configProperties.getOrDefault(SECRET_MAX_SIZE_PROPERTY, "16384"));

    if ("true".equals(configProperties.get(CLEAN_CACHE_PROPERTY)))
    {
      // Try to delete framework cache directory prior to instantiating the framework. 
      // This helps upon certain upgrade scenarios.
      String cachePath = configProperties.get(Constants.FRAMEWORK_STORAGE);
      if (cachePath != null)
      {
        File cacheDir = new File(cachePath);
        if (cacheDir.isDirectory())
        {
          log("Cleaning cache directory [" + cacheDir + "].");
          // Deletes only the contents of the storage directory, never the directory itself. It
          // runs before newFramework, so the framework starts with empty storage.
          for (File c: cacheDir.listFiles())
          {
            rmForce(c);
          }
        }
      }
    }
    
    log("Instantiating OSGi framework.");
    Framework framework = frameworkFactory.newFramework(configProperties);
    // init gives the framework a BundleContext without starting bundles. The listeners below are
    // therefore added before any bundle starts and see every start event.
    framework.init();
    
    if (executorPoolSize > 0 || scheduledExecutorPoolSize > 0)
    {
      log("Adding listener for osgi-runner managed ThreadPool.");
      StartExecutorThreadPoolListener setpl = new StartExecutorThreadPoolListener(executorPoolSize, scheduledExecutorPoolSize, stopExecutorTries);
      framework.getBundleContext().addBundleListener(setpl);
    }
    else
    {
      log("osgi-runner managed ThreadPool is not configured.");
    }
    
    // The service is registered when either part is configured. The store is set only with a
    // master key, and the reader only with prefixes.
    if (secretsMasterKey != null || secretsPrefixes != null)
    {
      SecretsBiFunction service = new SecretsBiFunction();
      if (secretsMasterKey != null)
      {
        File secretsDir = new File(etcDir, "secrets.d");
        log("Loading secrets from properties files in [" + secretsDir + "].");
        Properties props = new Properties();
        // Secrets files follow the same order as conf.d: sorted files of the base secrets.d, then
        // each override directory, with later keys winning.
        loadProperties(props, secretsDir);
        if (etcOverrideDirs != null)
        {
          for (File override: etcOverrideDirs)
          {
            File secretsOverrideDir = new File(override, "secrets.d");
            log("Loading additional secrets from properties files in [" + secretsOverrideDir + "].");
            loadProperties(props, secretsOverrideDir);
          }
        }
        SecretsStore store = new SecretsStore(props, secretsMasterKey);
        service.setSecretsStore(store);
      }
      if (secretsPrefixes != null)
      {
        log("Configuring secret reader with prefixes " + Arrays.toString(secretsPrefixes) + " and maximal secret size [" + maxSecretSize + "].");
        SecretsReader reader = new SecretsReader(secretsPrefixes, maxSecretSize);
        service.setSecretsReader(reader);
      }
      SecretsListener storeListener = new SecretsListener(service);
      framework.getBundleContext().addBundleListener(storeListener);
    }
    
    return framework;
  }
  
  public static void startFramework(Framework framework) throws BundleException
  {
    log("Starting OSGi framework " + framework.getSymbolicName() + "-v" + framework.getVersion() + ".");
    // Starts the framework and moves it to its start level. Bundles named in the configuration are
    // handled later by AutoProcessor.
    framework.start();
  }

  public static void stopFramework(Framework framework) throws BundleException
  {
    log("Stopping OSGi framework " + framework.getSymbolicName() + "-v" + framework.getVersion() + ".");
    framework.stop();
  }
  
  public static void waitForFramework(Framework framework) throws BundleException, InterruptedException
  {
    log("OSGi framework " + framework.getSymbolicName() + "-v" + framework.getVersion() + " is up and runnning...");
    // A timeout of 0 waits with no time limit, so the main thread blocks here until the framework
    // stops from inside or through the stop Runnable.
    framework.waitForStop(0);
    log("OSGi framework " + framework.getSymbolicName() + "-v" + framework.getVersion() + " has stopped, leaving now.");
  }
  
  public static void main(String []args) throws Exception
  {
    // Used only by BundleTrackerImpl. The --timeout argument is given in seconds and multiplied by
    // 1000, and 10 seconds applies when none is given.
    long timeout = 10*1000L;
    boolean debug = false;
    boolean synchronous = false;
    if (args != null)
    {
      for (int iarg = 0; iarg < args.length; ++iarg) 
      {
        if ("--debug".equals(args[iarg]))
        {
          debug = true;
        }
        else if ("--synchronous".equals(args[iarg]))
        {
          synchronous = true;
        }
        else if ("--timeout".equals(args[iarg]) && iarg + 1 < args.length)
        {
          try
          {
            // The value is always consumed, because iarg is advanced before parsing, so a
            // non-numeric value is not read again as an option. A "--timeout" with nothing after
            // it falls through to the unknown-option warning.
            timeout = Long.valueOf(args[++iarg]) * 1000;
          }
          catch (NumberFormatException e)
          {
            log("Warning: Argument [" + args[iarg] + "] for --timeout is non-numeric.");
          }
        }
        else
        {
          log("Warning: Encountered unknown cmdline option [" + args[iarg] + "]");
        }
      }
    }
    
    // Load system properties
    loadSystemProperties();

    // Dump system properties to stderr if requested. This will occur after reading system.properties
    if (debug)
    {
      log("System properties are:");
      for (Map.Entry<Object, Object> entry: System.getProperties().entrySet())
      {
        // Never print the secrets master key
        System.err.println(" " + entry.getKey() + " = " + (SECRETS_MASTER_KEY_PROPERTY.equals(entry.getKey()) ? "***" : entry.getValue()));
      }
    }
    
    // Load configuration properties
    Map<String, String> configProperties = loadConfigProperties();
    
    // Dump configuration properties to stderr if requested. This will occur after reading the conf.d properties
    if (debug)
    {
      log("Final configuration is:");
      for (Map.Entry<String, String> entry: configProperties.entrySet())
      {
        // Never print the secrets master key
        System.err.println(" " + entry.getKey() + " = " + (SECRETS_MASTER_KEY_PROPERTY.equals(entry.getKey()) ? "***" : entry.getValue()));
      }
    }
    
    // Register security providers
    registerSecurityProviders(configProperties);
    
    // Setup TLS RootCAs, if present in pki.d/ca-certificates of the etc directory, after reading the security providers
    registerTLSRootCAs(configProperties);
    
    // Instantiate the OSGi framework
    Framework framework = instantiateFramework(configProperties);

    // Prepare bundle tracker and listen for events, if we're in debug mode or synchronous mode
    BundleTrackerImpl tracker = null;
    // Debug mode only logs events through the tracker, while synchronous mode also hands the
    // tracker to AutoProcessor. It is registered before start so that no start event is missed.
    if (debug || synchronous)
    {
      tracker = new BundleTrackerImpl(timeout);
      framework.getBundleContext().addFrameworkListener(tracker);
      framework.getBundleContext().addBundleListener(tracker);
    }
    
    // Prepare stop runnable, this will be used in two cases:
    // 1.) Register shutdown hook
    // 2.) Register INT, TERM and HUP signal handlers
    Runnable stopRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // A framework that has stopped is back in RESOLVED, so a second run of this Runnable,
          // from the shutdown hook after a signal, does nothing.
          if (framework.getState() != Bundle.RESOLVED)
          {
            stopFramework(framework);
            framework.waitForStop(0);
            log("OSGi framework has successfully been stopped.");
          }
        }
        catch (Exception e)
        {
          log("Error stopping framework, details follow...");
          e.printStackTrace();
        }
      }
    };
    
    // Signal handlers are installed only where the file separator is "/". Failure to install them
    // is logged and start-up goes on with just the shutdown hook.
    if (File.separatorChar == '/')
    {
      try
      {
        SignalHandler handler = new SignalHandler() {
          @Override
          public void handle(Signal sig)
          {
            log("Stopping framework upon signal [" + sig.getName() + "]...");
            stopRunnable.run();
          }
        };
        log("Installing signal handlers for signals [INT,TERM,HUP].");
        Signal.handle(new Signal("INT"), handler);
        Signal.handle(new Signal("TERM"), handler);
        Signal.handle(new Signal("HUP"), handler);
      }
      catch (Throwable e)
      {
        log("Error registering signal handlers, details follow...");
        e.printStackTrace();
      }
    }
    // The hook also stops the framework when the JVM exits for other reasons, such as on platforms
    // without the signal handlers.
    Runtime.getRuntime().addShutdownHook(new Thread(stopRunnable));
    
    // Start the framework itself
    startFramework(framework);

    // Handle the autoprocess section, also pass the tracker if we're in synchronous mode 
    AutoProcessor.process(configProperties, framework.getBundleContext(), synchronous ? tracker : null);
    
    // Wait for the framework to stop--this allows for manual stop from within the OSGi framework 
    waitForFramework(framework);
  }

}

/*
 * Checks the secrets helpers in isolation: SecretsReader's path prefixes and size limit,
 * SecretsStore's refusal of altered ciphertext, an unaccepted algorithm name and a rejected master
 * key, and SecretsBiFunction's refusal of both lookup forms when built with no arguments.
 */
package org.evdevia.osgi.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SecretsTest
{
  @TempDir
  File dir;

  @Test
  public void readerKeepsToItsPrefixesAndSizeLimit() throws Exception
  {
    File inside = new File(dir, "secret");
    // Two allowed prefixes, only the second being the temp directory, and a limit of 8: a 7-byte
    // file is read back, while an 8-byte one raises SecurityException, so a file must be smaller
    // than the limit.
    SecretsReader reader = new SecretsReader(new String[] { "/nowhere/", dir.getAbsolutePath() + "/" }, 8);
    Files.writeString(inside.toPath(), "1234567");
    assertEquals("1234567", reader.readSecret(inside.getAbsolutePath()));
    Files.writeString(inside.toPath(), "12345678");
    assertThrows(SecurityException.class, () -> reader.readSecret(inside.getAbsolutePath()));
    assertThrows(IllegalArgumentException.class, () -> reader.readSecret("/etc/hostname"));
    // This path starts with the temp directory as text but climbs out of it with .. segments to
    // /etc/hostname, so matching the raw string against the prefix alone would not reject it.
    assertThrows(IllegalArgumentException.class, () -> reader.readSecret(dir.toPath().resolve(dir.toPath().relativize(Path.of("/etc/hostname"))).toString()));
  }

  @Test
  public void storeRefusesATamperedValue() throws Exception
  {
    Properties props = new Properties();
    SecretsStore store = new SecretsStore(props, MainTest.MASTER_KEY);
    store.encrypt("pid", "key", "value");
    assertEquals("value", store.decrypt("pid", "key"));
    String stored = props.getProperty("key");
    // at lands two characters past the first '}'; swapping that one character between A and B
    // changes the stored ciphertext while leaving the header intact, so GCM tag verification
    // fails.
    int at = stored.indexOf('}') + 2;
    props.setProperty("key", stored.substring(0, at) + (stored.charAt(at) == 'A' ? 'B' : 'A') + stored.substring(at + 1));
    assertThrows(AEADBadTagException.class, () -> store.decrypt("pid", "key"));
    // Renaming the algorithm in the stored value to one the store does not accept is refused with
    // IllegalArgumentException.
    props.setProperty("key", stored.replace("AES-GCM", "DES"));
    assertThrows(IllegalArgumentException.class, () -> store.decrypt("pid", "key"));
    assertThrows(IllegalArgumentException.class, () -> new SecretsStore(props, "c2hvcnQ="));
  }

  @Test
  public void unconfiguredPartsAreRefused()
  {
    // With the no-argument constructor, both the "prop:" and "file:" forms are refused, the
    // UnsupportedOperationException arriving as the cause of a RuntimeException.
    RuntimeException e = assertThrows(RuntimeException.class, () -> new SecretsBiFunction().apply("pid", "prop:key"));
    assertInstanceOf(UnsupportedOperationException.class, e.getCause());
    e = assertThrows(RuntimeException.class, () -> new SecretsBiFunction().apply("pid", "file:/tmp/x"));
    assertInstanceOf(UnsupportedOperationException.class, e.getCause());
  }
}

/*
 * Runs both key tools on a temporary directory. GenerateHostKey writes host.key as a serialized
 * KeyPair and throws IOException if the file already exists. MigrateKeysProperties turns
 * keys.properties into authorized_keys and throws IOException on a second run.
 */
package org.evdevia.osgi.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KeyToolsTest
{
  @TempDir
  File dir;

  @Test
  public void generateHostKeyWritesAKeyPairAndRefusesToOverwriteIt() throws Exception
  {
    // The arguments are the target directory, the key algorithm and the key size.
    String[] args = { dir.getPath(), "RSA", "2048" };
    GenerateHostKey.main(args);
    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(dir, "host.key"))))
    {
      assertEquals("RSA", ((KeyPair) ois.readObject()).getPrivate().getAlgorithm());
    }
    assertThrows(IOException.class, () -> GenerateHostKey.main(args));
  }

  @Test
  public void migrateTurnsKeysPropertiesIntoAuthorizedKeys() throws Exception
  {
    String key = Base64.getEncoder().encodeToString(new byte[] { 0, 0, 0, 7, 's', 's', 'h', '-', 'r', 's', 'a', 0, 0, 0, 1, 35 });
    String notAKey = Base64.getEncoder().encodeToString(new byte[] { 0, 0, 0, 9, 'x' });
    // The input holds a comment, an entry with a group, an empty key, the value named notAKey, and
    // an entry without a comma. The expected file holds just one line, built from the first entry,
    // with its name doubled as the comment.
    Files.writeString(new File(dir, "keys.properties").toPath(),
        "# comment\nkaraf = " + key + ",_g_:admingroup\nempty = ,x\nother = " + notAKey + ",x\nplain = " + key + "\n");
    MigrateKeysProperties.migrate(dir.toPath(), dir.toPath());
    assertEquals("ssh-rsa " + key + " karaf-karaf\n", Files.readString(new File(dir, "authorized_keys").toPath()));
    assertThrows(IOException.class, () -> MigrateKeysProperties.migrate(dir.toPath(), dir.toPath()));
  }
}

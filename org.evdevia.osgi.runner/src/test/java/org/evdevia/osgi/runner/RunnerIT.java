/*
 * Starts the runner laid out under target as a separate JVM and drives it over SSH with Apache
 * MINA SSHD. The test authorises a fresh RSA key, reserves a free port and hands it over as
 * gogo.ssh.port, then retries until the SSH server answers. Once authenticated, it checks the
 * bundle listing and polls a JDBC query through execute, then stops the process and reads its log
 * for an orderly framework stop.
 */
package org.evdevia.osgi.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.jupiter.api.Test;

/**
 * Starts the runner that the build laid out under target, as the README does, and uses it over
 * SSH.
 */
public class RunnerIT
{
  /**
   * Runs one command on its own exec channel and returns the exit status, a colon, then stdout and
   * stderr merged into one buffer, e.g. "0:ANSWER\n42\n"; callers test that prefix and text.
   */
  private static String execute(ClientSession session, String command) throws Exception
  {
    try (ClientChannel channel = session.createExecChannel(command))
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      channel.setOut(out);
      channel.setErr(out);
      channel.open().verify(Duration.ofSeconds(10));
      channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(30));
      return channel.getExitStatus() + ":" + out.toString(StandardCharsets.UTF_8);
    }
  }

  @Test
  public void runnerServesTheShellOverSsh() throws Exception
  {
    File target = new File("target");
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair key = kpg.generateKeyPair();
    // The trailing " it" is the key's comment field; the file is written before the process starts
    // so the runner sees the new key.
    Files.writeString(new File(target, "etc/sshd.d/authorized_keys").toPath(), PublicKeyEntry.toString(key.getPublic()) + " it\n");
    int port;
    // Port 0 lets the OS choose a free port; the socket is closed again at once so the runner can
    // bind that port itself.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    Process runner = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dgogo.ssh.port=" + port,
        "-cp", "lib/*", Main.class.getName()).directory(target).redirectErrorStream(true)
        .redirectOutput(new File(target, "runner-it.log")).start();
    SshClient client = SshClient.setUpDefaultClient();
    client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
    client.start();
    try
    {
      ClientSession session = null;
      // The runner needs time to start, so connecting is retried every 500 ms; the failure of
      // attempt 120, the 121st, is rethrown instead of retried.
      for (int i = 0; session == null; i++)
      {
        try
        {
          session = client.connect("it", "127.0.0.1", port).verify(Duration.ofSeconds(10)).getSession();
        }
        catch (Exception e)
        {
          if (i == 120)
            throw e;
          Thread.sleep(500);
        }
      }
      session.addPublicKeyIdentity(key);
      session.auth().verify(Duration.ofSeconds(10));

      String ls = execute(session, "extras:ls");
      assertTrue(ls.startsWith("0:"), ls);
      // the system bundle and the 18 bundles of the sample conf.d
      assertEquals(20, ls.split("\\|Active ", -1).length, ls);
      // Config Admin hands the sample DataSource to pax-jdbc a moment after the start.
      String sql = "";
      // Polls at most 60 times, 500 ms apart, until the command exits with status 0; the last
      // output, failing or not, is what the assert reports.
      for (int i = 0; i < 60 && !sql.startsWith("0:"); i++)
      {
        Thread.sleep(500);
        sql = execute(session, "jdbc:execute sample \"select 6*7 as answer\"");
      }
      assertEquals("0:ANSWER\n42\n", sql);
    }
    finally
    {
      client.stop();
      // The log check below needs the runner to stop its framework in an orderly way after
      // destroy; waitFor allows up to 30 seconds for that before the log is read.
      runner.destroy();
      runner.waitFor(30, TimeUnit.SECONDS);
    }
    assertTrue(Files.readString(new File(target, "runner-it.log").toPath()).contains("OSGi framework has successfully been stopped."));
  }
}

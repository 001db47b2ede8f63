package org.evdevia.osgi.gogo.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.jline.reader.Candidate;
import org.jline.reader.impl.DefaultParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Logs in over SSH to the server that the Activator starts on a real Felix framework, with the
 * gogo runtime's activator started on the framework's context.
 */
public class SshTest {

	@TempDir
	static File dir;

	static Framework framework;

	static BundleContext context;

	static BundleActivator gogo;

	static Activator ssh;

	static int port;

	static KeyPair key;

	static SshClient client;

	static KeyPair newKey() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	@BeforeAll
	static void startFramework() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		key = newKey();
		Files.writeString(new File(dir, "authorized_keys").toPath(), PublicKeyEntry.toString(key.getPublic()) + " test\n");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, new File(dir, "cache").getPath(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				"gogo.ssh.port", String.valueOf(port),
				"gogo.ssh.etcPath", dir.getPath()));
		framework.start();
		context = framework.getBundleContext();
		gogo = new org.apache.felix.gogo.runtime.activator.Activator();
		gogo.start(context);
		ssh = new Activator();
		ssh.start(context);
		client = SshClient.setUpDefaultClient();
		client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		client.start();
	}

	@AfterAll
	static void stopFramework() throws Exception {
		client.stop();
		ssh.stop(context);
		gogo.stop(context);
		framework.stop();
		framework.waitForStop(10000);
	}

	static ClientSession login(KeyPair identity) throws IOException {
		ClientSession session = client.connect("test", "127.0.0.1", port).verify(Duration.ofSeconds(10)).getSession();
		session.addPublicKeyIdentity(identity);
		session.auth().verify(Duration.ofSeconds(10));
		return session;
	}

	/** Runs the channel to its end; returns exit status, stdout and stderr. */
	static List<Object> run(ClientChannel channel) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		channel.setOut(out);
		channel.setErr(err);
		channel.open().verify(Duration.ofSeconds(10));
		channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(20));
		return List.of(channel.getExitStatus(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
	}

	@Test
	public void singleCommandsReturnOutputAndExitStatus() throws Exception {
		assertTrue(new File(dir, "host.key").isFile());
		try (ClientSession session = login(key)) {
			assertEquals(List.of(0, "hello\n", ""), run(session.createExecChannel("echo hello")));
			List<Object> failed = run(session.createExecChannel("nosuch:command"));
			assertEquals(1, failed.get(0));
			assertTrue(failed.get(2).toString().contains("nosuch:command"), failed.toString());
		}
	}

	@Test
	public void interactiveShellRunsCommandsUntilCtrlD() throws Exception {
		try (ClientSession session = login(key)) {
			ClientChannel shell = session.createShellChannel();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			shell.setOut(out);
			shell.setErr(out);
			shell.open().verify(Duration.ofSeconds(10));
			// Each line is typed once its prompt is shown, as a user would.
			String[] typed = { "echo from-the-shell\r", "nosuch:command\r", "\u0004" };
			for (int i = 0; i < typed.length; i++) {
				for (int n = 0; n < 200 && out.toString(StandardCharsets.UTF_8).split("g! ", -1).length < i + 2; n++)
					Thread.sleep(50);
				shell.getInvertedIn().write(typed[i].getBytes(StandardCharsets.UTF_8));
				shell.getInvertedIn().flush();
			}
			shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(20));
			String output = out.toString(StandardCharsets.UTF_8);
			assertEquals(0, shell.getExitStatus(), output);
			assertTrue(output.contains("Welcome to the Gogo shell over SSH, version 7.0.5."), output);
			// typed once, printed once
			assertEquals(3, output.split("from-the-shell", -1).length, output);
			assertTrue(output.contains("Command not found: nosuch:command"), output);
		}
	}

	@Test
	public void aKeyThatIsNotAuthorizedIsRefused() throws Exception {
		assertThrows(IOException.class, () -> login(newKey()).close());
	}

	static List<String> complete(GogoCompleter completer, String word) {
		List<Candidate> candidates = new ArrayList<>();
		completer.complete(null, new DefaultParser().parse(word, word.length()), candidates);
		List<String> values = new ArrayList<>();
		for (Candidate candidate : candidates)
			values.add(candidate.value());
		return values;
	}

	@Test
	public void completerFollowsCommandServices() throws Exception {
		Field field = Activator.class.getDeclaredField("gogoCompleter");
		field.setAccessible(true);
		GogoCompleter completer = (GogoCompleter) field.get(ssh);
		assertEquals(List.of("gogo:echo"), complete(completer, "gogo:ec"));
		ServiceRegistration<Object> registration = context.registerService(Object.class, new Object(),
				new Hashtable<>(Map.of("osgi.command.scope", "test", "osgi.command.function", "testcommand")));
		assertEquals(List.of("testcommand"), complete(completer, "testc"));
		assertEquals(List.of("test:testcommand"), complete(completer, "test:"));
		registration.unregister();
		assertEquals(List.of(), complete(completer, "testc"));
	}

}

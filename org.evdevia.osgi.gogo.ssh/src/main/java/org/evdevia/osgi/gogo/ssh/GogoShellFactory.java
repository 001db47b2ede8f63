package org.evdevia.osgi.gogo.ssh;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.apache.felix.service.command.Converter;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.shell.ShellFactory;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Size;
import org.jline.terminal.Terminal;
import org.jline.terminal.impl.ExternalTerminal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the Gogo shell over SSH: an interactive shell on a jline terminal, or a single command
 * line executed in a session of its own. Both run on the executor, never on an SSH thread.
 */
public class GogoShellFactory implements ShellFactory, CommandFactory {

	private static final Logger log = LoggerFactory.getLogger(GogoShellFactory.class);

	private final CommandProcessor processor;

	private final ExecutorService executor;

	private final GogoCompleter completer;

	private final String version;

	public GogoShellFactory(CommandProcessor processor, ExecutorService executor, GogoCompleter completer, String version) {
		this.processor = processor;
		this.executor = executor;
		this.completer = completer;
		this.version = version;
	}

	@Override
	public Command createShell(ChannelSession channel) {
		return new GogoCommand(null);
	}

	@Override
	public Command createCommand(ChannelSession channel, String command) {
		return new GogoCommand(command);
	}

	private static int getIntEnv(Map<String, String> env, String key, int def) {
		String v = env.get(key);
		try {
			return v == null ? def : Integer.parseInt(v.trim());
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The interactive shell when command is null, else that one command line.
	 */
	private final class GogoCommand implements Command {

		private final String command;

		private InputStream in;

		private OutputStream out;

		private OutputStream err;

		private ExitCallback callback;

		private volatile CommandSession session;

		private GogoCommand(String command) {
			this.command = command;
		}

		@Override
		public void setInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		@Override
		public void setExitCallback(ExitCallback callback) {
			this.callback = callback;
		}

		@Override
		public void start(ChannelSession channel, Environment env) {
			executor.submit(() -> {
				if (this.command == null)
					runShell(env.getEnv());
				else
					runCommand();
			});
		}

		/**
		 * Exit status 0, or 1 with the message on stderr when the command throws.
		 */
		private void runCommand() {
			PrintStream pout = new PrintStream(this.out, true);
			PrintStream perr = new PrintStream(this.err, true);
			int status = 0;
			this.session = processor.createSession(this.in, pout, perr);
			try {
				Object result = this.session.execute(this.command);
				if (result != null)
					pout.println(this.session.format(result, Converter.INSPECT));
			}
			catch (Exception e) {
				perr.println(e.getMessage());
				status = 1;
			}
			finally {
				this.session.close();
				pout.flush();
				perr.flush();
				this.callback.onExit(status);
			}
		}

		/**
		 * Reads a line at a time until end of input (Ctrl-D), which ends the shell with exit
		 * status 0. A failing line prints its message and the shell goes on.
		 */
		private void runShell(Map<String, String> env) {
			int status = 0;
			// Built directly: TerminalBuilder looks its providers up through the context class
			// loader, which does not see jline inside the framework.
			try (Terminal terminal = new ExternalTerminal("gogo-ssh", env.get(Environment.ENV_TERM), this.in, this.out, StandardCharsets.UTF_8)) {
				terminal.setSize(new Size(getIntEnv(env, Environment.ENV_COLUMNS, 80), getIntEnv(env, Environment.ENV_LINES, 24)));
				LineReader reader = LineReaderBuilder.builder().terminal(terminal).completer(completer).build();
				this.session = processor.createSession(terminal.input(), terminal.output(), terminal.output());
				terminal.writer().println("Welcome to the Gogo shell over SSH, version " + version + ".");
				terminal.writer().flush();
				while (true) {
					String line;
					try {
						line = reader.readLine("g! ");
					}
					catch (UserInterruptException e) {
						continue;
					}
					catch (EndOfFileException e) {
						break;
					}
					try {
						Object result = this.session.execute(line);
						if (result != null)
							terminal.writer().println(this.session.format(result, Converter.INSPECT));
					}
					catch (Exception e) {
						terminal.writer().println(e.getMessage());
					}
					terminal.writer().flush();
				}
			}
			catch (Exception e) {
				log.error("GoGo SSH shell failed", e);
				status = 1;
			}
			finally {
				if (this.session != null)
					this.session.close();
				this.callback.onExit(status);
			}
		}

		@Override
		public void destroy(ChannelSession channel) {
			if (this.session != null)
				this.session.close();
		}

	}

}

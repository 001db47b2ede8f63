/*
 * Keeps, for each command service reference, the command names that can complete a word, and
 * offers the ones that start with the word under the cursor. serviceChanged adds a reference's
 * names on REGISTERED and drops them on UNREGISTERING. complete reads every list without locking.
 */
package org.evdevia.osgi.gogo.ssh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.service.command.CommandProcessor;
import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Completes Gogo command names. It records the names of each command service, as scope:function
 * and as function, and follows command services as they come and go.
 */
public class GogoCompleter implements ServiceListener, Completer {

	/**
	 * Keyed by reference so that UNREGISTERING removes exactly the names its REGISTERED event
	 * added; any other event type leaves the map as it is.
	 */
	private final Map<ServiceReference<?>, List<String>> commands = new ConcurrentHashMap<>();

	/**
	 * The function property is a String or a String[].
	 */
	public void registerServiceReference(ServiceReference<?> reference) {
		Object scope = reference.getProperty(CommandProcessor.COMMAND_SCOPE);
		Object function = reference.getProperty(CommandProcessor.COMMAND_FUNCTION);
		// For example, scope "gogo" with functions {"echo", "grep"} gives gogo:echo, echo,
		// gogo:grep and grep.
		String[] functions = function instanceof String[] ? (String[]) function : new String[] { String.valueOf(function) };
		List<String> names = new ArrayList<>(2 * functions.length);
		for (String f : functions) {
			names.add(scope + ":" + f);
			names.add(f);
		}
		this.commands.put(reference, names);
	}

	@Override
	public void serviceChanged(ServiceEvent event) {
		if (event.getType() == ServiceEvent.REGISTERED)
			registerServiceReference(event.getServiceReference());
		else if (event.getType() == ServiceEvent.UNREGISTERING)
			this.commands.remove(event.getServiceReference());
	}

	@Override
	public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
		// An empty word matches every recorded name.
		String word = line.word();
		// The TreeSet sorts the names and merges duplicates, so a function name shared by two
		// scopes is offered once.
		Set<String> names = new TreeSet<>();
		for (List<String> list : this.commands.values())
			for (String name : list)
				if (name.startsWith(word))
					names.add(name);
		for (String name : names)
			candidates.add(new Candidate(name));
	}

}

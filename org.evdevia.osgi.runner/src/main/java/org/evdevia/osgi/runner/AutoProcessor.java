package org.evdevia.osgi.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * Installs and starts the bundles named in the configuration. Each of the keys
 * <code>felix.auto.install.&lt;level&gt;</code> and <code>felix.auto.start.&lt;level&gt;</code>
 * holds a space-separated list of bundle URLs, and level becomes their start level; the keys
 * without a level leave the framework's default.
 * 
 */
public class AutoProcessor {
	public static final String AUTO_INSTALL_PROPERTY = "felix.auto.install";
	public static final String AUTO_START_PROPERTY = "felix.auto.start";

	/**
	 * All listed bundles are installed first, then those under felix.auto.start are started,
	 * fragments excepted. A failing bundle is logged and the others go on. With a tracker, each
	 * started bundle is added to it and the final status is awaited and logged.
	 */
	public static void process( Map<String,String> configProperties, BundleContext context, BundleTracker tracker )
	{
		List<Bundle> startBundles = new ArrayList<>();
		// Sorted keys give a stable install order from one start to the next.
		for ( Map.Entry<String,String> entry: new TreeMap<>( configProperties ).entrySet() )
		{
			String key = entry.getKey();
			boolean start = key.startsWith( AUTO_START_PROPERTY );
			if ( !start && !key.startsWith( AUTO_INSTALL_PROPERTY ) )
				continue;
			String suffix = key.substring( start ? AUTO_START_PROPERTY.length() : AUTO_INSTALL_PROPERTY.length() );
			int level = 0;
			try
			{
				if ( suffix.startsWith( "." ) )
					level = Integer.parseInt( suffix.substring( 1 ) );
				else if ( !suffix.isEmpty() )
					continue;
			}
			catch ( NumberFormatException e )
			{
				Main.log( "Warning: Ignoring [" + key + "], its start level is not a number." );
				continue;
			}
			for ( String location: entry.getValue().trim().split( "\\s+" ) )
			{
				if ( location.isEmpty() )
					continue;
				try
				{
					Bundle bundle = context.getBundle( location );
					if ( bundle == null )
					{
						Main.log( "Installing bundle [" + location + "]." );
						bundle = context.installBundle( location );
					}
					if ( level > 0 )
						bundle.adapt( BundleStartLevel.class ).setStartLevel( level );
					if ( start && bundle.getHeaders().get( Constants.FRAGMENT_HOST ) == null )
						startBundles.add( bundle );
				}
				catch ( Exception e )
				{
					Main.log( "Error installing bundle [" + location + "]: " + e );
				}
			}
		}

		for ( Bundle bundle: startBundles )
		{
			try
			{
				if ( tracker != null )
					tracker.addStartBundle( bundle );
				Main.log( "Starting bundle [" + bundle + "]." );
				bundle.start();
			}
			catch ( Exception e )
			{
				Main.log( "Error starting bundle [" + bundle + "]: " + e );
			}
		}

		if ( tracker != null )
		{
			try
			{
				Main.log( "Final status of the started bundles is [" + tracker.waitForFinalStatus() + "]." );
			}
			catch ( InterruptedException e )
			{
				Main.log( "Waiting for the final status of the started bundles has been interrupted." );
				Thread.currentThread().interrupt();
			}
		}
	}
}

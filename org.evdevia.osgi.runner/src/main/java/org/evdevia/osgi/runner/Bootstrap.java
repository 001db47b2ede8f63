package org.evdevia.osgi.runner;

import java.util.Map;

import org.osgi.framework.launch.Framework;

/**
 * This is a simplified version of the {@link Main}-class, which starts or
 * stops the framework depending on the single command line argument
 * <code>start</code> or <code>stop</code>.
 * 
 */
public class Bootstrap {

	/**
	 * Static so that a later "stop" call in the same JVM acts on the framework created by "start".
	 */
	private static Framework framework;

	public static void main( String[] args ) throws Exception 
	{
		String mode = null;
		// Any argument count other than exactly one leaves mode null and ends in the
		// IllegalArgumentException below.
		if ( args != null && args.length == 1 )
			mode = args[0];

		if ( "start".equals( mode ) )
		{
			Main.loadSystemProperties();
			Map<String,String> configProperties = Main.loadConfigProperties();
			Main.registerSecurityProviders( configProperties );
			Main.registerTLSRootCAs( configProperties );
			framework = Main.instantiateFramework( configProperties );
			Main.startFramework( framework );
			// Auto-processing here runs on the started framework's bundle context, unlike Daemon,
			// which does it before starting.
			AutoProcessor.process( configProperties, framework.getBundleContext(), null );
			Main.waitForFramework( framework );
		} 
		else if ( "stop".equals( mode ) )
			Main.stopFramework( framework );
		else
			throw new IllegalArgumentException( "Unrecognized command line parameters sepcified (must be \"start\" or \"stop\")." );

	}

}

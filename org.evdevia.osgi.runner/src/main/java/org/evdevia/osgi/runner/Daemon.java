package org.evdevia.osgi.runner;

import java.util.Map;

import org.osgi.framework.launch.Framework;

/**
 * This is a simplified version of the {@link Main}-class. It implements the
 * init, start, stop and destroy phases of a daemon.
 * 
 */
public class Daemon {
	private Framework framework;

	public void init( String[] arguments ) throws Exception 
	{
		Main.loadSystemProperties();
		Map<String,String> configProperties = Main.loadConfigProperties();
		Main.registerSecurityProviders( configProperties );
		Main.registerTLSRootCAs( configProperties );
		framework = Main.instantiateFramework( configProperties );
		// Bundles are auto-processed in init, before start() starts the framework.
		AutoProcessor.process( configProperties, framework.getBundleContext(), null );
	}


	public void start() throws Exception 
	{
		Main.startFramework( framework );
	}


	public void stop() throws Exception 
	{
		Main.stopFramework( framework );
		Main.waitForFramework( framework );
	}


	public void destroy() 
	{
		// Only drops the reference; the framework is stopped only if stop() ran before.
		framework = null;
	}

}

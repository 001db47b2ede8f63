/*
 * Turns the bit flags of a bundle or framework event type into readable text. Each known constant
 * is tested in turn, and the names of the set bits are joined with '|'. Bits with no listed
 * constant are dropped, and a type of zero gives an empty string.
 */
package org.evdevia.osgi.runner;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;

/**
 * Common utility functions.
 * 
 */
public abstract class Util {

	private static void appendFlag( StringBuffer sb, int type, int mask, String v )
	{
		if ( ( type & mask ) != 0 )
		{
			// The separator goes only between names, so a single flag yields just its name.
			if ( sb.length() > 0 )
				sb.append( '|' );
			sb.append( v );
		}
	}

	public static String formatBundleEventType( int type )
	{
		StringBuffer sb = new StringBuffer();
		// Names appear in the order of these calls, not by bit value: a type with the STARTED and
		// RESOLVED bits set gives "RESOLVED|STARTED".
		appendFlag( sb, type, BundleEvent.INSTALLED,	"INSTALLED" );
		appendFlag( sb, type, BundleEvent.LAZY_ACTIVATION,	"LAZY_ACTIVATION" );
		appendFlag( sb, type, BundleEvent.RESOLVED,	"RESOLVED" );
		appendFlag( sb, type, BundleEvent.STARTED,	"STARTED" );
		appendFlag( sb, type, BundleEvent.STARTING,	"STARTING" );
		appendFlag( sb, type, BundleEvent.STOPPED,	"STOPPED" );
		appendFlag( sb, type, BundleEvent.STOPPING,	"STOPPING" );
		appendFlag( sb, type, BundleEvent.UNINSTALLED,	"UNINSTALLED" );
		appendFlag( sb, type, BundleEvent.UNRESOLVED,	"UNRESOLVED" );
		appendFlag( sb, type, BundleEvent.UPDATED,	"UPDATED" );
		return sb.toString();
	}

	public static String formatFrameworkEventType( int type )
	{
		StringBuffer sb = new StringBuffer();
		appendFlag( sb, type, FrameworkEvent.ERROR,	"ERROR" );
		appendFlag( sb, type, FrameworkEvent.INFO,	"INFO" );
		appendFlag( sb, type, FrameworkEvent.PACKAGES_REFRESHED,	"PACKAGES_REFRESHED" );
		appendFlag( sb, type, FrameworkEvent.STARTED,	"STARTED" );
		appendFlag( sb, type, FrameworkEvent.STARTLEVEL_CHANGED,	"STARTLEVEL_CHANGED" );
		appendFlag( sb, type, FrameworkEvent.STOPPED,	"STOPPED" );
		appendFlag( sb, type, FrameworkEvent.STOPPED_BOOTCLASSPATH_MODIFIED,	"STOPPED_BOOTCLASSPATH_MODIFIED" );
		appendFlag( sb, type, FrameworkEvent.STOPPED_UPDATE,	"STOPPED_UPDATE" );
		appendFlag( sb, type, FrameworkEvent.WAIT_TIMEDOUT,	"WAIT_TIMEDOUT" );
		appendFlag( sb, type, FrameworkEvent.WARNING,	"WARNING" );
		return sb.toString();
	}
}

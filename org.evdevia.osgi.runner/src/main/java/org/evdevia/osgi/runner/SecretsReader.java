package org.evdevia.osgi.runner;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;

/**
 * Reads secrets from files whose path starts with one of the configured
 * prefixes, limited to a configured maximal length.
 * 
 */
public class SecretsReader {
	private final String[] pathPrefixes;
	private final int maxLength;

	
	public SecretsReader( String[] pathPrefixes, int maxLength )
	{
		this.pathPrefixes = pathPrefixes;
		this.maxLength = maxLength;
	}

	
	/**
	 * The path, with its "." and ".." segments resolved, must begin with one of the configured
	 * prefixes, compared as plain strings; otherwise nothing is opened.
	 */
	public String readSecret( String path ) throws Exception
	{
		boolean ok = false;
		String normalized = Paths.get( path ).normalize().toString();
		for ( String pfx: pathPrefixes )
		{
			if ( normalized.startsWith( pfx ) )
			{
				ok = true;
				break;
			}
		}
		if ( !ok )
			throw new IllegalArgumentException( "File [" + path + "] is not in the known list of path prefixes" );
		
		try ( FileInputStream fis = new FileInputStream( normalized );
			  InputStreamReader reader = new InputStreamReader( fis, "UTF-8" ); )
		{
			char[] buf = new char[maxLength];
			int off = 0;
			// Counts characters, not bytes. At most maxLength-1 characters are returned: filling
			// the buffer ends the loop before end of stream is seen, so e.g. maxLength 64 accepts
			// 63 characters, and maxLength 0 always throws.
			while ( off < maxLength )
			{
				int n = reader.read( buf, off, maxLength-off );
				if ( n < 0 )
					return new String( buf, 0, off );
				off += n;
			}
			throw new SecurityException( "File [" + path + "] contains more then the configured maximal number of byte." );
		}
	}
}

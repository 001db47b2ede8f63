package org.evdevia.osgi.runner;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * When migrating from karaf, this can be used to migrate authorized keys from
 * the src-dir to the dest-dir. Run as:
 * <code>MigrateKeysProperties &lt;srcDir&gt; &lt;destDir&gt;;</code>
 */
public class MigrateKeysProperties {
    /**
     * Exits with 1 on a wrong argument count; every other failure is thrown by migrate.
     */
    public static void main( String[] args ) throws IOException
    {
        if ( args == null || args.length != 2 )
        {
            System.err.println( "usage: MigrateKeysProperties <srcDir> <adestDir>." );
            System.err.println( "example: MigrateKeysProperties /etc/osgi-runner/karaf.d /etc/osgi-runner/sshd.d" );
            System.exit( 1 );
        }

        Path srcDir = FileSystems.getDefault().getPath( args[0] );
        Path destDir = FileSystems.getDefault().getPath( args[1] );

        migrate( srcDir, destDir );
    }


    /**
     * Writes one authorized_keys line "<algo> <base64> karaf-<user>" per matching keys.properties
     * line. Both files use UTF-8, and an existing authorized_keys aborts the run before anything
     * is written, so it is never overwritten.
     */
    public static void migrate( Path srcDir, Path destDir ) throws IOException
    {
        // Do basic validation according to filesystem permissions
        if ( !Files.exists( srcDir ) )
        {
            throw new IOException( "Source directory [" + srcDir + "] does not exist." );
        }
        if ( !Files.isDirectory( srcDir ) )
        {
            throw new IOException( "Source directory [" + srcDir + "] is not a directory." );
        }
        if ( !Files.isReadable( srcDir ) )
        {
            throw new IOException( "Source directory [" + srcDir + "] is not readable." );
        }

        if ( !Files.exists( destDir ) )
        {
            throw new IOException( "Destination directory [" + destDir + "] does not exist." );
        }
        if ( !Files.isDirectory( destDir ) )
        {
            throw new IOException( "Destination directory [" + destDir + "] is not a directory." );
        }
        if ( !Files.isWritable( destDir ) )
        {
            throw new IOException( "Destination directory [" + destDir + "] is not writable." );
        }

        Path keysProperties = srcDir.resolve( "keys.properties" );
        if ( !Files.exists( keysProperties ) )
        {
            throw new IOException( "Key properties file [" + keysProperties + "] does not exists." );
        }

        Path authorizedKeys = destDir.resolve( "authorized_keys" );
        if ( Files.exists( authorizedKeys ) )
        {
            throw new IOException( "Authorized keys file [" + authorizedKeys + "] already exists." );
        }

        Charset utf8 = Charset.forName( "UTF-8" );
        // Pattern is  USERNAME = BASE64_PUBLIC_KEY, other parts
        Pattern keyPattern = Pattern.compile( "\\s*([\\p{Alnum}_]+)\\s*=\\s*([A-Za-z0-9+/]*={0,2})\\s*,.*" );

        int nkeys = 0;
        try ( 
            Reader reader = Files.newBufferedReader( keysProperties, utf8 );
            LineNumberReader lnr = new LineNumberReader( reader );
            Writer writer = Files.newBufferedWriter( authorizedKeys, utf8 ); )
        {
            String line;
            while ( (line = lnr.readLine() ) != null )
            {
                Matcher matcher = keyPattern.matcher( line );
                // Lines not matching the pattern, such as comments or entries without a
                // comma-separated tail, are skipped silently and not counted.
                if ( matcher.matches() )
                {
                    String user = matcher.group( 1 );
                    String key = matcher.group( 2 );
                    // Decode and retrieve algo
                    byte[] ba = Base64.getDecoder().decode( key );
                    // The decoded blob starts with a 4-byte big-endian length followed by the
                    // algorithm name; e.g. bytes 00 00 00 07 give len 7, the length of "ssh-rsa".
                    // Fewer than 4 bytes give len -1.
                    int len = ba.length < 4 ? -1 : ((ba[0] & 0xff) << 24) | ((ba[1] & 0xff) << 16) | ((ba[2] & 0xff) << 8) | (ba[3] & 0xff);
                    // A negative length or one beyond the remaining bytes means the value is no key
                    // blob, so the line is skipped and nothing is written for it.
                    if ( len < 0 || len > ba.length - 4 )
                    {
                        // Hm, not a key line
                        continue;
                    }

                    String algo = new String( ba, 4, len, utf8 );

                    writer.write( algo );
                    writer.write( " " );
                    // The base64 text from the source line is written unchanged, not re-encoded
                    // from the decoded bytes.
                    writer.write( key );
                    writer.write( " karaf-" );
                    writer.write( user );
                    writer.write( "\n" );
                    System.out.println( "Successfully converted key [" + user + "] with typ [" + algo + "]." );

                    // Counts only lines actually written to authorized_keys.
                    nkeys++;
                }
            }
        }

        System.out.println( "Successfully converted [" + nkeys + "] keys of [" + keysProperties + "] to [" + authorizedKeys + "]." );
    }
}

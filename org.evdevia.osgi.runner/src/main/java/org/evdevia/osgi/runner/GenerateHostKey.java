/*
 * Generates an RSA key pair from three command-line arguments and stores it, Java-serialized, as
 * host.key in the given directory. Arguments are checked in order: count, then algorithm and size,
 * then the directory, and last that host.key is absent, so this tool never overwrites an existing
 * key file.
 */
package org.evdevia.osgi.runner;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * Generates a legacy serialized host.key key pair. Run as:
 * <code>GenerateHostKey &lt;etcDir&gt; &lt;algorithm&gt; &lt;keySize&gt;;</code>
 */
public class GenerateHostKey {
    public static void main( String[] args ) throws Exception
    {
        if ( args == null || args.length != 3 )
        {
            System.err.println( "usage: GenerateHostKey <etcDir> <algorithm> <keySize>." );
            System.err.println( "example: GenerateHostKey /etc/osgi-runner/sshd.d RSA 2048" );
            System.exit( 1 );
        }

        Path etcDir = FileSystems.getDefault().getPath( args[0] );
        String algorithm = args[1];
        // A non-numeric size makes parseInt throw NumberFormatException here, before the algorithm
        // check runs.
        int keySize = Integer.parseInt( args[2] );

        if ( !"RSA".equals( algorithm ) )
        {
            System.err.println( "Only algorithm [RSA] is supported for legacy host.key generation." );
            // A bad algorithm or size exits with status 64, while a wrong argument count exits
            // with 1 and directory problems throw IOException.
            System.exit( 64 );
        }
        // Both bounds are inclusive: 2048 and 8192 pass, while 1024 or 16384 exit.
        if ( keySize < 2048 || keySize > 8192 )
        {
            System.err.println( "Only key sizes in the range [2048,8192] are supported for legacy host.key generation." );
            System.exit( 64 );
        }

        if ( !Files.exists( etcDir ) )
        {
            throw new IOException( "Configuration directory [" + etcDir + "] does not exist." );
        }
        if ( !Files.isDirectory( etcDir ) )
        {
            throw new IOException( "Configuration directory [" + etcDir + "] is not a directory." );
        }
        if ( !Files.isWritable( etcDir ) )
        {
            throw new IOException( "Configuration directory [" + etcDir + "] is not writable." );
        }

        // Check that host.key does not yet exist
        Path hostKey = etcDir.resolve( "host.key" );
        if ( Files.exists( hostKey ) )
        {
            throw new IOException( "Host key [" + hostKey + "] already exists." );
        }

        // Now generate the key
        KeyPairGenerator kpg = KeyPairGenerator.getInstance( algorithm );
        kpg.initialize( keySize, new SecureRandom() );
        System.out.println( "Generating [" + algorithm + "-" + keySize + "] legacy host.key" );
        KeyPair kp = kpg.generateKeyPair();

        // Resources close in reverse order, so the object stream is flushed and closed before the
        // file stream.
        try ( OutputStream fos = Files.newOutputStream( hostKey ); ObjectOutputStream oos = new ObjectOutputStream( fos ); )
        {
            // The whole KeyPair, private key included, is written with Java serialization, so it
            // can only be read back through an ObjectInputStream.
            oos.writeObject( kp );
        }

        System.out.println( "Successfully stored [" + algorithm + "-" + keySize + "] key pair to [" + hostKey + "]." );
    }
}

/*
 * Resolves a secret for a configuration PID from a key whose prefix picks the source: prop:
 * decrypts from the secrets store, file: reads through the secrets reader, env: reads an
 * environment variable, and the exact key void yields an empty string. The store and reader come
 * from the setters and may stay null, in which case their scheme fails.
 */
package org.evdevia.osgi.runner;

import java.util.function.BiFunction;

/**
 * An implementaion of {@link BiFunction} that implements the following syntax
 * 
 * <pre>
 * &lt;key&gt;: (void | file | env | prop) ':' &lt;any&gt;
 * </pre>
 * 
 */
public class SecretsBiFunction implements BiFunction<String,String,String> {
    private SecretsReader secretsReader;
    private SecretsStore  secretsStore;

    @Override
    public String apply( String pid, String key )
    {
        try
        {
            Main.log( "PID [" + pid + "] is requesting secret for key [" + key + "]" );
            // The prefix is cut off before lookup, so "prop:db.pw" asks the store for "db.pw"
            // under the same pid, and "env:HOME" reads HOME.
            if ( key.startsWith( "prop:" ) )
            {
                if ( secretsStore == null )
                    throw new UnsupportedOperationException( "OSGi secrets store is not configured, define OSGI_SECRETS_MK environment variable or osgi.runner.secretsMasterKey config variable." );
                return secretsStore.decrypt( pid, key.substring( 5 ) );
            }
            else if ( key.startsWith( "file:" ) )
            {
                if ( secretsReader == null )
                    throw new UnsupportedOperationException( "OSGi secrets reader is not configured, define osgi.runner.secretsPrefix config variable." );
                return secretsReader.readSecret( key.substring( 5 ) );
            }
            else if ( key.startsWith( "env:" ) )
            {
                // An unset variable gives null rather than an error.
                return System.getenv( key.substring( 4 ) );
            }
            else if ( key.equals( "void" ) )
            {
                return "";
            }
            else
            {
                throw new IllegalArgumentException( "Unsupported key scheme, must be [prop:], [env:] or [file:]" );
            }
        }
        catch ( Exception e )
        {
            // Every failure reaches the caller as a RuntimeException naming the key and pid, with
            // the original cause attached. This includes an unsupported scheme and a missing store
            // or reader.
            throw new RuntimeException( "Fetching secret key [" + key + "] for PID [" + pid + "]", e );
        }
    }


    public void setSecretsReader( SecretsReader secretsReader )
    {
        this.secretsReader = secretsReader;
    }


    public void setSecretsStore( SecretsStore secretsStore )
    {
        this.secretsStore = secretsStore;
    }

}

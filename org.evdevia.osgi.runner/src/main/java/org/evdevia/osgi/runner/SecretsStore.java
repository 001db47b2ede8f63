package org.evdevia.osgi.runner;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.function.BiFunction;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted secrets store backed by a {@link Properties} object. Values
 * are encrypted with AES-GCM using a newly generated random 12 byte IV.
 * 
 * <p>
 * An encrypted entry in the properties has this format:
 * </p>
 * 
 * <pre>
 * property_key = {AES-GCM,iv}encrypted
 * </pre>
 * 
 * <p>
 * Both <code>iv</code> and <code>encrypted</code> are base64 encoded.
 * </p>
 * 
 * <p>
 * The key used for AES-GCM is diversified per service pid and key: the
 * SHA-256 hash of pid and key is split into two blocks of 16 bytes, which are
 * XOR'ed into a single block. This block is encrypted with the 32 byte master
 * key using AES-ECB and the result is used as diversified key.
 * </p>
 * 
 */
public class SecretsStore implements BiFunction<String,String,String> {
    /**
     * Always 32 bytes, enforced by the constructor.
     */
    private final byte[]     masterKey;
    private final Properties properties;

    private static final int GCM_IV_LENGTH  = 12; // bytes
    private static final int GCM_TAG_LENGTH = 16; // bytes
    private static final String AES_GCM_ALGO = "AES-GCM";

    private final static SecureRandom secureRandom = new SecureRandom();


    /**
     * masterKey is base64 and must decode to exactly 32 bytes, e.g. a 44-character string ending
     * in one '='. Invalid base64 throws IllegalArgumentException from the decoder.
     */
    public SecretsStore( Properties properties, String masterKey )
    {
        Base64.Decoder dec = Base64.getDecoder();
        byte[] mk = dec.decode( masterKey );
        if ( mk.length != 32 )
            throw new IllegalArgumentException( "Secrets store must be initialized with a 32 byte AES-256 master key." );

        this.properties = properties;
        this.masterKey = mk;
    }


    public Properties getProperties()
    {
        return properties;
    }


    /**
     * This is the process of generating the diversified key from the service pid
     * and key.
     * 
     * @throws Exception
     */
    public byte[] diversifyMasterKey( String pid, String key ) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance( "SHA-256");
        md.update( pid.getBytes( "UTF-8" ) );
        // Separate pid and key by a newline
        md.update( (byte)'\n' );
        md.update( key.getBytes( "UTF-8" ) );
        // Both newline separators are part of the hash input; changing either one changes every
        // derived key and leaves stored values undecryptable.
        md.update( (byte)'\n' );
        byte[] diversifier = md.digest();
        // Fold the 32 byte hash into a single 16 byte block
        for ( int i = 0; i < 16; ++ i )
            diversifier[i] ^= diversifier[i+16];

        // ECB without padding on exactly one 16-byte block yields 16 bytes, so the diversified GCM
        // key is AES-128 although the master key is 32 bytes.
        Cipher cipher = Cipher.getInstance( "AES/ECB/NoPadding" );
        SecretKeySpec mk = new SecretKeySpec( masterKey, "AES" );
        cipher.init( Cipher.ENCRYPT_MODE, mk );
        return cipher.doFinal( diversifier, 0, 16 );
    }


    /**
     * The result is stored under key only; pid enters just the key derivation, so decrypt must be
     * given the same pid to succeed.
     */
    public void encrypt( String pid, String key, String value ) throws Exception
    {
        byte[] diversified = diversifyMasterKey( pid, key );

        Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
        SecretKeySpec cryptor = new SecretKeySpec( diversified, "AES" );

        // Random IV, stored along with the encrypted value
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh random IV on every call, so encrypting the same value twice stores different
        // strings.
        secureRandom.nextBytes( iv );
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec( GCM_TAG_LENGTH * Byte.SIZE, iv );

        // Encrypt, add tag to encrypted text
        cipher.init( Cipher.ENCRYPT_MODE, cryptor, gcmParameterSpec );
        // The 16-byte tag is appended, so encrypted is the UTF-8 length of value plus 16 bytes.
        byte[] encrypted = cipher.doFinal( value.getBytes( "UTF-8" ) );
        
        Base64.Encoder b64Enc = Base64.getEncoder();
        // The 12 IV bytes always encode to exactly 16 base64 characters without padding, e.g.
        // "{AES-GCM,<16 chars>}<ciphertext>".
        String encryptedValue = "{" + AES_GCM_ALGO + "," + b64Enc.encodeToString( iv ) + "}" + b64Enc.encodeToString( encrypted );
        properties.setProperty( key , encryptedValue );
    }


    public String decrypt( String pid, String key ) throws Exception
    {
        String encryptedValue = properties.getProperty( key );
        if ( encryptedValue == null )
            throw new IllegalArgumentException( "There no value with key [" + key + "]." );
        if ( !encryptedValue.startsWith( "{" ) )
            throw new IllegalArgumentException( "Encyrpted value does not contain an encryption tag." );
        // Searching from index 1 skips the opening brace.
        int endOfTags = encryptedValue.indexOf( '}', 1 );
        if ( endOfTags < 0 )
            throw new IllegalArgumentException( "Encyrpted value does not contain the end of an encryption tag." );

        // The algorithm is checked before the argument count, so an unknown algorithm is reported
        // even when its arity is also wrong.
        String[] tags = encryptedValue.substring( 1, endOfTags ).split( "," );
        String algo = tags[0];
        if ( !AES_GCM_ALGO.equals( algo ) )
            throw new IllegalArgumentException( "Encyrpted value contains encryption tag with unknown algorithm [" + algo + "]." );
        if ( tags.length != 2 )
            throw new IllegalArgumentException( "Encyrpted value contains encryption tag for algorithm [" + algo + "] with wrong number of arguments." );

        // Get iv and encrypted bytes
        Base64.Decoder b64Dec = Base64.getDecoder();
        byte[] iv = b64Dec.decode( tags[1] );
        byte[] encrypted = b64Dec.decode( encryptedValue.substring( endOfTags + 1 ) );

        byte[] diversified = diversifyMasterKey( pid, key );

        Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
        SecretKeySpec cryptor = new SecretKeySpec( diversified, "AES" );
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec( GCM_TAG_LENGTH * Byte.SIZE, iv );
        // Init, decrypt and validate auth tag
        cipher.init( Cipher.DECRYPT_MODE, cryptor, gcmParameterSpec );
        // doFinal checks the tag: a different pid, key or master key, or an altered stored value,
        // throws AEADBadTagException instead of returning data.
        byte[] decrypted = cipher.doFinal( encrypted );
        return new String( decrypted, "UTF-8" );
    }


    @Override
    public String apply( String pid, String key )
    {
        try
        {
            if ( !key.startsWith( "prop:" ) )
                throw new IllegalArgumentException( "Unsuported key scheme, must be [prop:] or [file:]" );
            return decrypt( pid, key );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( "Fetching secret key [" + key + "] for PID [" + pid + "]", e );
        }
    }
}

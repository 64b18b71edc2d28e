package com.velrerix.insight.agent.dispatch.transform.impl;

import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor;
import com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider;
import com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer;
import com.velrerix.insight.intercept.ConfigUtils;
import com.velrerix.insight.util.ExceptionUtils;
import com.velrerix.insight.util.FileUtil;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.io.Base64;
import com.velrerix.insight.util.props.PropertiesUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * A base class for creating various crypto {@link EncodingTransformerFactory}
 * implementations where the {@link StreamEncodingTransformer} return value
 * is same as the factory instance.
 * 
 */
public abstract class AbstractCryptoEncodingTransformerFactory
        extends AbstractEncodingTransformerFactory
        implements StreamEncodingTransformer {

    /**
     * Property name used to look for the cipher mode
     */
    public static final String  MODE_PROP="mode";
    /**
     * Property name used to look for the cipher padding
     */
    public static final String  PADDING_PROP="padding";

    private final String    encryptionAlgorithm;
    /**
     * Written once by createEncodingTransformer and read by every stream call; volatile so other
     * threads see the published config. Null until that first successful call.
     */
    private volatile CipherConfig   cipherConfig /* =null */;
    /**
     * Creates a new instance of the class
     * @param cryptAlgorithm The encryption/decryption algorithm name
     */
    protected AbstractCryptoEncodingTransformerFactory (String cryptAlgorithm)
    {
        // Rejects null and empty names up front, so getEncryptionAlgorithm never returns an empty
        // value.
        if (StringUtil.isEmpty(cryptAlgorithm))
            throw new IllegalArgumentException("No crypto algorithm specified");

        encryptionAlgorithm = cryptAlgorithm;
    }

    /**
     * @return Ciphers configuration initialized via {@link #createEncodingTransformer()}
     */
    public CipherConfig getCipherConfiguration ()
    {
        return cipherConfig;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory#isStreamingTransformer()
     */
    @Override
    public final boolean isStreamingTransformer ()
    {
        return true;    // this is a streaming transformer...
    }

    /**
     * @return The encryption algorithm name
     */
    public final String getEncryptionAlgorithm ()
    {
        return encryptionAlgorithm;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.EncodingTransformerFactory#createEncodingTransformer()
     */
    @Override
    public StreamEncodingTransformer createEncodingTransformer ()
    {
        // Lazy init with no lock: two threads may both build a config, and the last write wins.
        // Each build reads the same keys file, so the results match in content.
        if (cipherConfig == null)
        {
            try
            {
                cipherConfig = initCiphers(getTransformerURI());
            }
            catch(Exception e)
            {
                // Checked security and IO failures are rethrown unchecked, because
                // createEncodingTransformer declares no checked exceptions.
                throw ExceptionUtils.toRuntimeException(e, true);
            }
        }

        // The factory is its own transformer, so every caller shares this instance and its
        // cipherConfig.
        return this;
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareStreamHeaders(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersProvider)
     */
    @Override
    public void prepareStreamHeaders (EncodeHeadersProvider hdrs)
    {
        if (hdrs == null)
            throw new IllegalArgumentException("No headers provided");
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareOutputStream(java.io.OutputStream)
     */
    @Override
    public OutputStream prepareOutputStream (OutputStream out) throws IOException
    {
        final Cipher    eCipher;
        try
        {
            // A new Cipher is built for each stream, because a Cipher holds state for one stream
            // and cannot be shared across concurrent streams.
            if ((eCipher=getEncodingCipher()) == null)
                throw new StreamCorruptedException("No encryptor");
        }
        catch(GeneralSecurityException e)
        {
            // Only the exception type and message are kept; the cause chain is dropped.
            throw new IOException("Failed (" + e.getClass().getSimpleName() + ") to create encoder: " + e.getMessage());
        }

        // Bytes are only encrypted as they pass through, and the final padded block is written
        // when the returned stream is closed.
        return new CipherOutputStream(out, eCipher);
    }

    /*
     * @see com.velrerix.insight.agent.dispatch.transform.StreamEncodingTransformer#prepareInputStream(com.velrerix.insight.agent.dispatch.encode.EncodeHeadersAccessor, java.io.InputStream)
     */
    @Override
    public InputStream prepareInputStream (EncodeHeadersAccessor hdrs, InputStream in) throws IOException
    {
        // The headers are checked but not otherwise used when decoding.
        if (hdrs == null)
            throw new IllegalArgumentException("No headers provided");

        final Cipher    dCipher;
        try
        {
            if ((dCipher=getDecodingCipher()) == null)
                throw new StreamCorruptedException("No encryptor");
        }
        catch(GeneralSecurityException e)
        {
            throw new IOException("Failed (" + e.getClass().getSimpleName() + ") to create decoder: " + e.getMessage());
        }

        return new CipherInputStream(in, dCipher);
    }

    /**
     * Calls {@link #getEncodingCipher(CipherConfig)} with current ciphers' configuration
     * @return The encoding {@link Cipher} instance
     * @throws GeneralSecurityException If cannot create cipher
     */
    public Cipher getEncodingCipher () throws GeneralSecurityException
    {
        return getEncodingCipher(getCipherConfiguration());
    }

    /**
     * Calls {@link #getCipherInstance(CipherConfig, CipherMode)} with {@link CipherMode#ENCRYPT}
     * @param config The {@link CipherConfig} to use
     * @return The encoding {@link Cipher} appropriate to the provided configuration
     * @throws GeneralSecurityException If failed to create the {@link Cipher} instance
     */
    protected Cipher getEncodingCipher (CipherConfig config) throws GeneralSecurityException
    {
        return getCipherInstance(config, CipherMode.ENCRYPT);
    }

    /**
     * Calls {@link #getDecodingCipher(CipherConfig)} with current ciphers' configuration
     * @return The decoding {@link Cipher} instance
     * @throws GeneralSecurityException If cannot create cipher
     */
    public Cipher getDecodingCipher () throws GeneralSecurityException
    {
        return getDecodingCipher(getCipherConfiguration());
    }

    /**
     * Calls {@link #getCipherInstance(CipherConfig, CipherMode)} with {@link CipherMode#DECRYPT}
     * @param config The {@link CipherConfig} to use
     * @return The decoding {@link Cipher} appropriate to the provided configuration
     * @throws GeneralSecurityException If failed to create the {@link Cipher} instance
     */
    protected Cipher getDecodingCipher (CipherConfig config) throws GeneralSecurityException
    {
        return getCipherInstance(config, CipherMode.DECRYPT);
    }

    /**
     * @param config The {@link CipherConfig} to use
     * @param mode The required mode {@link CipherMode#ENCRYPT} or {@link CipherMode#DECRYPT}
     * @return The appropriate {@link Cipher} according to current configuration
     * @throws GeneralSecurityException If failed to create the instance
     */
    protected Cipher getCipherInstance (CipherConfig config, CipherMode mode) throws GeneralSecurityException
    {
        if (config == null)
            throw new IllegalStateException("No current cipher configuration");

        // Any mode other than ENCRYPT takes the decryption key. loadSecretKeys sets both keys to
        // the same secret key.
        final Key   key=CipherMode.ENCRYPT.equals(mode) ? config.getEncryptionKey() : config.getDecryptionKey();
        // A null parameter spec makes the cipher init with the key alone.
        return createCipherInstance(config.getName(), key, mode, config.getAlgorithmParameters());
    }

    /**
     * Initializes the ciphers information currently the {@link #getEncodingCipher()}
     * and {@link #getDecodingCipher()} will use
     * @param uri The original crypto transformer URI
     * @return The initialized {@link CipherConfig}
     * @throws GeneralSecurityException If failed to init the configuration
     * @throws IOException If failed to init the configuration
     */
    protected CipherConfig initCiphers (URI uri) throws GeneralSecurityException, IOException
    {
        final String    host=uri.getHost(), auth=uri.getAuthority();
        final int       sepPos=StringUtil.isEmpty(auth) ? (-1) : auth.indexOf(':');
        final int       atPos=StringUtil.isEmpty(auth) ? (-1) : auth.indexOf('@');
        // When the authority has a '@', the part before it is the user. Otherwise, when it has no
        // ':', the whole authority becomes the user.
        String          user=(atPos >= 0) ? auth.substring(0, atPos) : ((sepPos < 0) ? auth : auth.substring(0, sepPos));
        // When there is no user, or the user equals the host, no user was given, so user matching
        // is skipped.
        if ((user == null) || user.equals(host))  // means no user specified
            user = null;
        return initCiphers(uri.getPath(), uri.getHost(), user, StringUtil.parseURIQuery(uri));
    }

    /**
     * Initializes the ciphers information currently the {@link #getEncodingCipher()}
     * and {@link #getDecodingCipher()} will use
     * @param keyFilePath The secret keys file path
     * @param host If non-empty/non-ignored then signifies a host allowed to match the key
     * @param user If non-empty/non-ignored then signifies a user allowed to match the key
     * @param props User specified properties (mode, padding, IV/salt, count, etc.)
     * @return The initialized {@link CipherConfig}
     * @throws GeneralSecurityException If failed to init the configuration
     * @throws IOException If failed to init the configuration
     */
    protected CipherConfig initCiphers (
            String keyFilePath, String host, String user, Map<String,String> props)
                throws GeneralSecurityException, IOException
    {
        return initCiphers(keyFilePath, host, user, PropertiesUtil.toPropertySource(props));
    }

    /**
     * Initializes the ciphers information currently the {@link #getEncodingCipher()}
     * and {@link #getDecodingCipher()} will use
     * @param keyFilePath The secret keys file path
     * @param host If non-empty/non-ignored then signifies a host allowed to match the key
     * @param user If non-empty/non-ignored then signifies a user allowed to match the key
     * @param props User specified properties (mode, padding, IV/salt, count, etc.)
     * @return The initialized {@link CipherConfig}
     * @throws GeneralSecurityException If failed to init the configuration
     * @throws IOException If failed to init the configuration
     */
    protected CipherConfig initCiphers (
            String keyFilePath, String host, String user, PropertySource props)
                throws GeneralSecurityException, IOException
    {
        final String            algorithm=getEncryptionAlgorithm();
        final File              keysFile=resolveKeysFileLocation(algorithm, keyFilePath);
        // Throws NoSuchAlgorithmException when no line in the file matches the algorithm, host and
        // user.
        final KeyValPair<Key,Key>  keyPair=loadSecretKeys(keysFile, algorithm, host, user);
        final CipherConfig      result=new CipherConfig();
        // Mode and padding must be given together or both left out; see createCipherName.
        result.name = createCipherName(algorithm, props.getProperty(MODE_PROP), props.getProperty(PADDING_PROP));
        result.encryptKey = keyPair.getKey();
        result.decryptKey = keyPair.getValue();
        // Runs after the name and keys are set, because subclasses build the IV or salt from the
        // cipher name and the key.
        result.params = createEncryptionParameters(result.name, keyPair, props);
        return result;
    }

    /**
     * @param keyFilePath The file path to the keys file
     * @param algorithm The encryption algorithm
     * @param host If non-empty/non-ignored then signifies a host allowed to match the key
     * @param user If non-empty/non-ignored then signifies a user allowed to match the key
     * @return A {@link KeyValPair} of Key and Value are required to be same instance. See
     * {@link #readSecretKey(File, String, String, String, String)}
     * @throws GeneralSecurityException If failed to load or decode keys
     * @throws IOException If failed to load or decode keys
     */
    protected KeyValPair<Key,Key> loadSecretKeys (File keyFilePath, String algorithm, String host, String user)
                throws GeneralSecurityException, IOException
    {
        // The key type is null, so an entry of any key type can match; the first matching line
        // wins.
        final CryptoKeyEntry    entry=readSecretKey(keyFilePath, algorithm, host, user, null);
        final byte[]            keyData=entry.getKeyData();
        // The raw decoded bytes become a symmetric key. The same instance serves both directions.
        final Key               secretKey=new SecretKeySpec(keyData, 0, keyData.length, algorithm);
        return new KeyValPair<>(secretKey, secretKey);
    }

    /**
     * @param cipherName The {@link Cipher} name
     * @param keyPair The {@link KeyValPair} of Key and Value are required to be same instance
     * @param props The user specified initialization properties
     * @return The parameters to use when initializing the Cipher
     * @throws GeneralSecurityException If failed to generate the parameters
     * @throws IOException If failed to generate the parameters
     */
    protected abstract AlgorithmParameterSpec createEncryptionParameters (String cipherName, KeyValPair<Key,Key> keyPair, PropertySource props)
                throws GeneralSecurityException, IOException;

    /**
     * Resolves the path to the keys file
     * @param algorithm The relevant algorithm
     * @param keyFilePath The override key file path (if any)
     * @return The resolved file location
     */
    protected File resolveKeysFileLocation (String algorithm, String keyFilePath)
    {
        final ConfigUtils   inst=ConfigUtils.getInstance();
        final File          confDir=inst.getConfDir();
        // An empty path falls back to the conf directory itself. A relative path is resolved
        // against that directory.
        final File          keyFile=StringUtil.isEmpty(keyFilePath) ? confDir : FileUtil.resolveAbsoluteFile(confDir, keyFilePath);
        // A directory is taken to hold the file KEYS_FILE_NAME. A path that does not exist is
        // returned unchanged, and opening it fails later.
        if (keyFile.exists() && keyFile.isDirectory())
            return new File(keyFile, KEYS_FILE_NAME);
        else
            return keyFile;
    }

    /**
     * Creates a proper cipher name based on the algorithm/mode/padding
     * @param algorithm The required algorithm
     * @param mode The required mode - if both mode and padding are empty then just use the algorithm
     * @param padding The required padding - if both mode and padding are empty then just use the algorithm
     * @return The resolved cipher name
     */
    protected String createCipherName (String algorithm, String mode, String padding)
    {
        if (StringUtil.isEmpty(algorithm))
            throw new IllegalArgumentException(
                    "createCipherName(" + algorithm + "," + mode + "," + padding + ")"
                  + " incomplete cipher specification (no algorithm)");

        // Returns the bare algorithm, for example "AES", so the provider's default mode and
        // padding apply.
        if (StringUtil.isEmpty(mode) && StringUtil.isEmpty(padding))
            return algorithm;
        
        // if reached here need to combine all components
        if (StringUtil.isEmpty(mode) || StringUtil.isEmpty(padding))
            throw new IllegalArgumentException(
                    "createCipherName(" + algorithm + "," + mode + "," + padding + ")"
                  + " incomplete cipher specification (no mode or padding)");

        // For example, "AES", "CBC" and "PKCS5Padding" give "AES/CBC/PKCS5Padding".
        return algorithm + "/" + mode + "/" + padding;
    }

    /**
     * Call's the {@link Cipher} static {@link Cipher#getInstance(String)} method
     * @param cipherName The name to use
     * @param key The {@link Key} to use
     * @param mode The {@link CipherMode} to use
     * @param params The {@link AlgorithmParameterSpec} to use
     * @return The {@link Cipher} instance
     * @throws GeneralSecurityException If failed to create the instance
     */
    public static final Cipher createCipherInstance (String cipherName, Key key, CipherMode mode, AlgorithmParameterSpec params) throws GeneralSecurityException
    {
        final Cipher    c=Cipher.getInstance(cipherName);
        if (params == null)
            c.init(mode.getModeValue(), key);
        else
            c.init(mode.getModeValue(), key, params);

        return c;
    }

    /**
     * @param keyFilePath The secret keys file path
     * @param algorithm The expected algorithm - index 1 in <code>[key-type] [key] [user@host]</code> prefix
     * @param host If non-empty/non-ignored then signifies a host allowed to match the key
     * @param user If non-empty/non-ignored then signifies a user allowed to match the key
     * @param keyType The expected key type - index 2 in the <code>[key-type] [key] [user@host]</code> prefix 
     * (may be empty/null - in which case ignored)
     * @return The matching {@link CryptoKeyEntry} - Note: only 1st match is returned if more than one available
     * @throws GeneralSecurityException If failed to locate a match
     * @throws IOException If failed to load or parse the secret keys file
     */
    public static final CryptoKeyEntry readSecretKey (File keyFilePath, String algorithm, String host, String user, String keyType)
            throws GeneralSecurityException, IOException
    {
        // The file is read with the platform default charset.
        final BufferedReader    rdr=new BufferedReader(new FileReader(keyFilePath));
        try
        {
            return readSecretKey(rdr, algorithm, host, user, keyType);
        }
        finally
        {
            rdr.close();
        }
    }

    /**
     * @param keyUrl The secret keys {@link URL}
     * @param algorithm The expected algorithm - index 1 in <code>[key-type] [key] [user@host]</code> prefix
     * @param host If non-empty/non-ignored then signifies a host allowed to match the key
     * @param user If non-empty/non-ignored then signifies a user allowed to match the key
     * @param keyType The expected key type - index 2 in the <code>[key-type] [key] [user@host]</code> prefix 
     * (may be empty/null - in which case ignored)
     * @return The matching {@link CryptoKeyEntry} - Note: only 1st match is returned if more than one available
     * @throws GeneralSecurityException If failed to locate a match
     * @throws IOException If failed to load or parse the secret keys file
     */
    public static final CryptoKeyEntry readSecretKey (URL keyUrl, String algorithm, String host, String user, String keyType)
            throws GeneralSecurityException, IOException
    {
        final BufferedReader    rdr=new BufferedReader(new InputStreamReader(keyUrl.openStream()));
        try
        {
            return readSecretKey(rdr, algorithm, host, user, keyType);
        }
        finally
        {
            rdr.close();
        }
    }

    /**
     * @param rdr The {@link BufferedReader} to use to load the keys definitions
     * @param algorithm The expected algorithm - index 1 in <code>[key-type] [key] [user@host]</code> prefix
     * @param host If non-empty/non-ignored then signifies a host allowed to match the key
     * @param user If non-empty/non-ignored then signifies a user allowed to match the key
     * @param keyType The expected key type - index 2 in the <code>[key-type] [key] [user@host]</code> prefix 
     * (may be empty/null - in which case ignored)
     * @return The matching {@link CryptoKeyEntry} - Note: only 1st match is returned if more than one available
     * @throws GeneralSecurityException If failed to locate a match
     * @throws IOException If failed to load or parse the secret keys file
     */
    public static final CryptoKeyEntry readSecretKey (BufferedReader rdr, String algorithm, String host, String user, String keyType)
            throws GeneralSecurityException, IOException
    {
        if (StringUtil.isEmpty(algorithm))
            throw new GeneralSecurityException("No algorithm specified");

        // Lines are tried in file order. A badly formed line stops the scan with an exception
        // instead of being skipped.
        for (String line=rdr.readLine(); line != null; line=rdr.readLine())
        {
            final CryptoKeyEntry    entry=parseCryptoKeyEntry(line.trim());
            // The algorithm and key type are compared case-insensitively. An empty keyType accepts
            // entries with or without a type.
            if ((entry != null) && algorithm.equalsIgnoreCase(entry.getAlgorithm())
             && ((StringUtil.isEmpty(keyType)) || keyType.equalsIgnoreCase(entry.getKeyType()))
             && (entry.matchUserAndHost(host, user)))
                return entry;
        }

        // This exception is reached only when the whole file has been read without a match.
        throw new NoSuchAlgorithmException("No secret key bytes found for " + algorithm);
    }

    /**
     * Parses a SSH-style entry of the form
     * <code>[prefix-algorithm[-key-type]] [secret-key-Base64] [user@host]</code>
     * @param line The line to parse - ignored if empty/null or start with '#'
     * @return The parsed {@link CryptoKeyEntry} - null if line empty or commented out.
     * May have empty {@link CryptoKeyEntry#getKeyType()} or {@link CryptoKeyEntry#getHost()}
     * @throws IOException If the line is not properly formatted
     */
    public static final CryptoKeyEntry parseCryptoKeyEntry (final String    line) throws IOException
    {
        // The caller has already trimmed the line, so a comment must begin with '#' in the first
        // non-blank position.
        if (StringUtil.isEmpty(line) || (line.charAt(0) == COMMENT_CHAR))
            return null;    // skip empty or commented out definitions

        // The key data lies between the first and last space. A line needs at least two spaces,
        // and the first must not be at position zero.
        final int   startPos=line.indexOf(' '), endPos=line.lastIndexOf(' ');
        if ((startPos <= 0) || (endPos <= startPos))
            throw new StreamCorruptedException("Bad format (no key data delimiters): " + line);

        final String    algorithmAndType=line.substring(0, startPos).trim();
        // The first '-' ends the prefix. For example, "ssh-aes-secret" gives algorithm "aes" and
        // key type "secret", while "ssh-aes" gives "aes" with no key type.
        final int       algStartPos=algorithmAndType.indexOf('-'), algEndPos=algorithmAndType.lastIndexOf('-');
        if (algStartPos <= 0)
            throw new StreamCorruptedException("Bad algorithm (" + algorithmAndType + "): " + line);

            // skip the prefix up to the 1st '-', the rest is:  algorithm[-key-type]
        final String    algorithm=(algStartPos != algEndPos) ? algorithmAndType.substring(algStartPos + 1, algEndPos) : algorithmAndType.substring(algStartPos + 1),
                        keyType=(algStartPos != algEndPos) ? algorithmAndType.substring(algEndPos + 1) : null;
        // Extra spaces around the key data are trimmed away.
        final String    encData=line.substring(startPos + 1, endPos).trim();
        if (StringUtil.isEmpty(encData))
            throw new StreamCorruptedException("Missing key bytes for algorithm=" + algorithmAndType + ": " + line);
        
        // A line that ends with its last space has no user@host and is rejected below.
        final String    userAndHost=(endPos < (line.length() - 1)) ? line.substring(endPos + 1).trim() : null;
        final int       sepPos=StringUtil.isEmpty(userAndHost) ? (-1) : userAndHost.indexOf('@');
        // The upper bound is checked against the whole line, not userAndHost, so "bob@" passes
        // here with an empty host.
        if ((sepPos <= 0) || (sepPos >= (line.length() - 1)))
            throw new StreamCorruptedException("Missing user and/or host for algorithm=" + algorithmAndType + ": " + line);

        final CryptoKeyEntry    entry=new CryptoKeyEntry();
        entry.setAlgorithm(algorithm);
        entry.setKeyType(keyType);
        entry.setHost(userAndHost.substring(sepPos + 1));
        entry.setUser(userAndHost.substring(0, sepPos));
        // A bad Base64 string fails in the decoder, after the other fields have been set on an
        // entry that is then discarded.
        entry.setKeyData(Base64.decodeToBytes(encData));
        
        return entry;
    }

    /**
     * Default name used for the file holding the public/private keys
     */
    public static final String  KEYS_FILE_NAME="crypto-keys.pub";

    /**
     * Holds information about the crypto keys handled by the transformer(s)
     * 
     */
    public static class CryptoKeyEntry {
        private String  algorithm, keyType, user, host;
        private byte[]  keyData;

        public CryptoKeyEntry ()
        {
            super();
        }

        public String getAlgorithm ()
        {
            return algorithm;
        }

        public void setAlgorithm (String value)
        {
            algorithm = value;
        }

        public String getKeyType ()
        {
            return keyType;
        }

        public void setKeyType (String value)
        {
            keyType = value;
        }

        public String getUser ()
        {
            return user;
        }

        public void setUser (String value)
        {
            user = value;
        }

        public String getHost ()
        {
            return host;
        }

        public void setHost (String value)
        {
            host = value;
        }

        public byte[] getKeyData ()
        {
            return keyData;
        }

        public void setKeyData (byte[] value)
        {
            keyData = value;
        }

        @Override
        public int hashCode ()
        {
            return StringUtil.hashCode(getAlgorithm(), false)
                 + StringUtil.hashCode(getKeyType(), false)
                 + StringUtil.hashCode(getHost(), false)
                 + StringUtil.hashCode(getUser(), false)
                 + Arrays.hashCode(getKeyData());
        }

        @Override
        public boolean equals (Object obj)
        {
            if (obj == null)
                return false;
            if (this == obj)
                return true;
            if (getClass() != obj.getClass())
                return false;

            final CryptoKeyEntry    other=(CryptoKeyEntry) obj;
            return ((0 == StringUtil.safeCompare(getAlgorithm(), other.getAlgorithm(), false))
                 && (0 == StringUtil.safeCompare(getKeyType(), other.getKeyType(), false))
                 && (0 == StringUtil.safeCompare(getHost(), other.getHost(), false))
                 && (0 == StringUtil.safeCompare(getUser(), other.getUser(), false))
                 && Arrays.equals(getKeyData(), other.getKeyData()));
        }

        @Override
        public String toString ()
        {
            final String    kt=getKeyType();
            final byte[]    kd=getKeyData();
            return "ssh-" + getAlgorithm() + (StringUtil.isEmpty(kt) ? "" : ("-" + kt)) + " "
                 + ((kd == null) || (kd.length <= 0) ? "<no-key>" : Base64.encodeToString(kd)) + " "
                 + getUser() + "@" + getHost()
                 ;
        }
        /**
         * Checks if the specified host/user values are matched by this entry - taking
         * into consideration any ignored host/user value
         * @param expHost The expected host (may be empty/null/ignored - which means "don't care")
         * @param expUser The expected user (may be empty/null/ignored - which means "don't care")
         * @return TRUE if the host/user values match the {@link #getHost()} / {@link #getUser()}
         * accordingly - or the specified host/user is empty/null/ignored
         */
        public boolean matchUserAndHost (String expHost, String expUser)
        {
            // "ignored", in any case, counts the same as an empty value. When both user and host
            // are don't-care, any entry matches.
            if ((StringUtil.isEmpty(expUser) || IGNORED_USER_VALUE.equalsIgnoreCase(expUser))
             && (StringUtil.isEmpty(expHost) || IGNORED_HOST_VALUE.equalsIgnoreCase(expHost)))
                return true;    // don't care about either

            // A given user must match case-insensitively before the host is checked.
            if ((!StringUtil.isEmpty(expUser)) && (!IGNORED_USER_VALUE.equalsIgnoreCase(expUser))
             && (!expUser.equalsIgnoreCase(getUser())))
                return false;

            if ((!StringUtil.isEmpty(expHost)) && (!IGNORED_HOST_VALUE.equalsIgnoreCase(expHost)))
                return expHost.equalsIgnoreCase(getHost());

            return true;    // user matched and host is "don't care"
        }

        /**
         * Value that can be used to signify that
         * user is irrelevant
         */
        public static final String    IGNORED_USER_VALUE="ignored";
        /**
         * Value that can be used to signify that
         * host is irrelevant
         */
        public static final String    IGNORED_HOST_VALUE="ignored";
    }

    /**
     * Holds information about the {@link Cipher}s handled by the transformer(s)
     *
     */
    public static class CipherConfig {
        private Key                     encryptKey, decryptKey;
        private String                  name;
        private AlgorithmParameterSpec  params;

        CipherConfig ()
        {
            super();
        }

        public String getName ()
        {
            return name;
        }

        /**
         * @return {@link Key} used for encryption
         */
        public Key getEncryptionKey ()
        {
            return encryptKey;
        }

        /**
         * @return {@link Key} used for decryption
         */
        public Key getDecryptionKey ()
        {
            return decryptKey;
        }

        /**
         * @return Parameters to use when initializing the Cipher - may be null if none
         */
        public AlgorithmParameterSpec getAlgorithmParameters ()
        {
            return params;
        }

        /*
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString ()
        {
            return getName();
        }
    }

    public enum CipherMode {
        /**
         * Maps each mode to the javax.crypto opmode constant that Cipher.init expects.
         */
        ENCRYPT (Cipher.ENCRYPT_MODE),
        DECRYPT (Cipher.DECRYPT_MODE);

        private final int    mode;
        public final int getModeValue ()
        {
            return mode;
        }

        private CipherMode (int value)
        {
            mode = value;
        }
    }
    /**
     * Value used to mark an entry as a comment line
     */
    public static final char    COMMENT_CHAR='#';

    /**
     * Prints one key line per scheme, in the same format that parseCryptoKeyEntry reads. A failure
     * on one scheme does not stop the remaining ones.
     */
    public static void main (String[] args)
    {
        if ((args == null) || (args.length <= 0))
        {
            System.err.println("Please provide at least one encryption scheme name - e.g., AES, DES, RSA, etc.");
            return;
        }
        else    // generate all required keys
        {
            for (String argVal : args)
            {
                try
                {
                    final KeyValPair<String,String> kvp=generateKeys(argVal.toUpperCase());
                    final String                    privateKey=kvp.getKey(), publicKey=kvp.getValue();
                    System.out.println(privateKey);
                    // Symmetric keys come back as the same string twice, so they are printed once.
                    if (!privateKey.equals(publicKey))
                        System.out.println(publicKey);
                }
                catch(Exception e)
                {
                    System.err.println("Failed (" + e.getClass().getSimpleName() + ")"
                            + " to generate keys for " + argVal + ": " + e.getMessage());
                }
            }
        }
    }
    /**
     * Used to generate crypto keys when running as as a "static" method (i.e., {@link #main(String[])}
     * method invoked). Tries a key pair first and falls back to a single secret key
     * @param algorithm The algorithm to use
     * @return A {@link KeyValPair} whose Key is the <u>private</u> key and whose value
     * is the <u>public</u> key - as Base64-encoded bytes. If the key generated only has
     * one value, then the {@link KeyValPair} has TWO entries with the SAME value.
     * @throws Exception If cannot generate keys for this algorithm
     */
    static final KeyValPair<String,String> generateKeys (String algorithm) throws Exception
    {
        try
        {
            // Asymmetric algorithms such as RSA have a KeyPairGenerator. Symmetric ones such as
            // AES throw NoSuchAlgorithmException and fall through to KeyGenerator.
            final KeyPairGenerator  kpg=KeyPairGenerator.getInstance(algorithm);
            final KeyPair           kp=kpg.generateKeyPair();
            final String            privateKey=getKeyString(algorithm, kp.getPrivate(), "private"), 
                                    publicKey=getKeyString(algorithm, kp.getPublic(), "public");
            return new KeyValPair<>(privateKey, publicKey);
        }
        catch(NoSuchAlgorithmException e)
        {
            // A symmetric key gets no type suffix, so its line reads "ssh-aes <key> user@host".
            final KeyGenerator  gen=KeyGenerator.getInstance(algorithm);
            final String        key=getKeyString(algorithm, gen.generateKey(), null);
            return new KeyValPair<>(key, key);
        }
    }

    static final String getKeyString (String algorithm, Key key, String type)
    {
        final byte[]        bytes=key.getEncoded();
        final String        keyValue=Base64.encodeToString(bytes);
        String              hostname=null;
        try
        {
            // If the local host name cannot be resolved, "localhost" is used in its place.
            final InetAddress   localhost=InetAddress.getLocalHost();
            hostname = localhost.getHostName();
        }
        catch(IOException e)
        {
            // ignored
        }
        if (StringUtil.isEmpty(hostname))
            hostname = "localhost";

        String  username=System.getProperty("user.name");
        if (StringUtil.isEmpty(username))
            username = "unknown";

        // The algorithm is lowercased here, and readSecretKey compares it case-insensitively.
        return "ssh-" + algorithm.toLowerCase() + (StringUtil.isEmpty(type) ? "" : ("-" + type))
             + " " + keyValue
             + " " + username + "@" + hostname;
    }
}

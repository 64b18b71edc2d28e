/*
 * Configures the crypto factory base for DES in CBC mode only. Cipher names are forced to CBC,
 * with PKCS5Padding unless another padding is given. Encryption parameters are a fixed 8-byte
 * initialization vector, returned only when a single shared key is used.
 */
package com.velrerix.insight.agent.dispatch.transform.impl.des;

import com.velrerix.insight.agent.dispatch.transform.impl.AbstractCryptoEncodingTransformerFactory;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

public class DesEncodingTransformerFactory extends AbstractCryptoEncodingTransformerFactory {
    /**
     * Initialize a DES factory
     */
    public DesEncodingTransformerFactory() {
        super("DES");
    }

    /**
     * An empty mode falls back to CBC and any other mode throws, so the base only ever receives
     * CBC. For example (null, null) reaches super as ("CBC", "PKCS5Padding"), while an explicit
     * padding is passed through unchanged.
     */
    @Override
    protected String createCipherName(String algName, String mode, String padding) {
        if (StringUtil.isEmpty(mode)) {
            mode = "CBC";   // Insight default
        } else if (!mode.equals("CBC")) {
            throw new IllegalStateException("createCipherName(" + mode + ") non-CBC N/A");
        }
        
        if (StringUtil.isEmpty(padding)) {
            padding = "PKCS5Padding";   // Insight defaults
        }
        
        return super.createCipherName(algName, mode, padding);
    }

    @Override
    protected AlgorithmParameterSpec createEncryptionParameters(String cipherName, KeyValPair<Key,Key> keys, PropertySource props) throws GeneralSecurityException, IOException {
        // Checks a name that may have been built elsewhere: only names containing "/CBC/" get an
        // initialization vector.
        if (!cipherName.contains("/CBC/")) {
            throw new GeneralSecurityException("initCiphers(" + cipherName + ") non CBC cipher");
        }
        
        Key encKey=keys.getKey(), decKey=keys.getValue();
        // This is a reference comparison, so both halves of the pair must be the very same Key
        // object.
        if (encKey != decKey) {
            throw new IllegalStateException("createEncryptionParameters(" + cipherName + ") asymmetrical keys") ;
        }
        
        // Set up the initialization vector for insight
        byte[] initializationVector = { (byte)0x8E, 0x12, 0x39, (byte)0x9C, 0x07, 0x72, 0x6F, 0x5A };
        // Prepare the parameter to the ciphers
        return new IvParameterSpec(initializationVector);
    }
}

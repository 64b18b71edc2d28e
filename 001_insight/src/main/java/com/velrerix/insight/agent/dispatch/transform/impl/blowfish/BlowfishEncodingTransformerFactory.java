/*
 * Supplies Blowfish settings to the crypto transformer factory base, in the same way as the AES
 * factory. CBC is the only accepted mode and PKCS5Padding is the default padding. One shared key
 * receives an IvParameterSpec.
 */
package com.velrerix.insight.agent.dispatch.transform.impl.blowfish;

import com.velrerix.insight.agent.dispatch.transform.impl.AbstractCryptoEncodingTransformerFactory;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

public class BlowfishEncodingTransformerFactory extends AbstractCryptoEncodingTransformerFactory {
    public BlowfishEncodingTransformerFactory () {
        super("Blowfish");
    }

    @Override
    protected String createCipherName (String algorithm, String mode, String padding) {
        // A null or empty mode defaults to CBC, and any other explicit mode, such as "ECB", throws
        // an IllegalStateException.
        String effMode=StringUtil.isEmpty(mode) ? "CBC" : mode;
        if (!effMode.equals("CBC")) {
            throw new IllegalStateException("createCipherName(" + mode + ") non-CBC N/A");
        }

        String effPadding=StringUtil.isEmpty(padding) ? "PKCS5Padding" : padding;
        return super.createCipherName(algorithm, effMode, effPadding);
    }

    @Override
    protected AlgorithmParameterSpec createEncryptionParameters (String cipherName, KeyValPair<Key,Key> keyPair, PropertySource props)
            throws GeneralSecurityException, IOException {
        // Expects the algorithm/mode/padding form built by createCipherName, such as
        // Blowfish/CBC/PKCS5Padding.
        if (!cipherName.contains("/CBC/")) {
            throw new GeneralSecurityException("initCiphers(" + cipherName + ") non CBC cipher");
        }

        Key encryptKey= keyPair.getKey(), decryptKey= keyPair.getValue();
        // Compares references, so both entries of the pair must be the very same Key object.
        if (encryptKey != decryptKey) {
            throw new IllegalStateException("createEncryptionParameters(" + cipherName + ") asymmetrical keys");
        }

        byte[] initializationVector={
                '1', '2', '3', '4', '5', '6', '7', '8',
        };
        // The vector has eight entries, matching the 64-bit Blowfish block size that CBC requires
        // of an IV.
        return new IvParameterSpec(initializationVector);
    }
}

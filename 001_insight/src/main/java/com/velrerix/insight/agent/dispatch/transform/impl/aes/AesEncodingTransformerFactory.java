/*
 * Supplies AES settings to the shared crypto transformer factory base. The cipher name is
 * restricted to CBC mode, with PKCS5Padding as the default padding. The encryption parameters are
 * an IvParameterSpec and require one key used in both directions.
 */
package com.velrerix.insight.agent.dispatch.transform.impl.aes;

import com.velrerix.insight.agent.dispatch.transform.impl.AbstractCryptoEncodingTransformerFactory;
import com.velrerix.insight.util.KeyValPair;
import com.velrerix.insight.util.StringUtil;
import com.velrerix.insight.util.props.PropertySource;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

public class AesEncodingTransformerFactory extends AbstractCryptoEncodingTransformerFactory {
    public AesEncodingTransformerFactory () {
        super("AES");
    }

    @Override
    protected String createCipherName (String algorithm, String mode, String padding) {
        // Example: a null mode and an empty padding give CBC and PKCS5Padding, while mode "ECB"
        // throws an IllegalStateException.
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
        // AES/CBC/PKCS5Padding.
        if (!cipherName.contains("/CBC/")) {
            throw new GeneralSecurityException("initCiphers(" + cipherName + ") non CBC cipher");
        }

        Key encryptKey= keyPair.getKey(), decryptKey= keyPair.getValue();
        // Compares references, so the encrypt and decrypt entries must be the same Key object; two
        // distinct but equal keys are rejected.
        if (encryptKey != decryptKey) {
            throw new IllegalStateException("createEncryptionParameters(" + cipherName + ") asymmetrical keys");
        }

        byte[] initializationVector={
                0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
                0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F
        };
        // The vector has 16 entries, matching the AES block size that CBC requires of an IV.
        return new IvParameterSpec(initializationVector);
    }
}

/* Stand-in for the Vuze client (the maker's, not used here): a key pair on the curve prime192v2, whose public
 * key is an uncompressed point. Data is encrypted for another public key by key
 * agreement between the own private key and that key (ECDH, BouncyCastle), then
 * AES-GCM: only the holder of the other private key can read it, and a reply only
 * decrypts if that holder made it. */
package com.galderia.azureus.core.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

public class CryptoHandler {
    private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("prime192v2");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final int IV_LENGTH = 12;

    private final SecureRandom random = new SecureRandom();
    private final AsymmetricCipherKeyPair keys;

    CryptoHandler() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, random));
        keys = generator.generateKeyPair();
    }

    public byte[] getPublicKey(String reason) {
        return ((ECPublicKeyParameters) keys.getPublic()).getQ().getEncoded(false);
    }

    public byte[] encrypt(byte[] other_public_key, byte[] data, String reason) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, other_public_key, iv).doFinal(data);
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
        return result;
    }

    public byte[] decrypt(byte[] other_public_key, byte[] data, String reason) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("not encrypted data");
        }
        return cipher(Cipher.DECRYPT_MODE, other_public_key, Arrays.copyOf(data, IV_LENGTH))
                .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private Cipher cipher(int mode, byte[] other_public_key, byte[] iv) throws GeneralSecurityException {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(keys.getPrivate());
        BigInteger secret = agreement.calculateAgreement(
                new ECPublicKeyParameters(CURVE.getCurve().decodePoint(other_public_key), DOMAIN));
        byte[] key = MessageDigest.getInstance("SHA-256").digest(BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), secret));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}

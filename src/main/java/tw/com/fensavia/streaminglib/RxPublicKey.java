package tw.com.fensavia.streaminglib;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * The device's RSA-1024 public key. exchangeKey encrypts the session key with it, and the device
 * decrypts it with the matching private key.
 */
public class RxPublicKey {
    private static final String RX_PUBLIC_KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCxnT/MgKDLM4rPwrxtJudPDmO35l6oC60gaSsZamZMqx90o1an47UKsYTkNOR1IP29S+2TiSBK5P1RthIIAbLCi3OFTAQMqJ3cDuJyUtA2cXJ0L6Ew9uXvB/PRRJNV0dKjOThshjWQRsN25nkKwc9jQBzDyMcgceuqOh87lHhisQIDAQAB";

    public static PublicKey getRxPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] encoded = Base64.decode(RX_PUBLIC_KEY, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }
}

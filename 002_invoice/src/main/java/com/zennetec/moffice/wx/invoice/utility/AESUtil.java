package com.zennetec.moffice.wx.invoice.utility;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the login password, as the login server expects it: AES/ECB/PKCS5Padding under the
 * shared key, Base64-encoded.
 */
public class AESUtil {

    private static final String KEY = "wkp2.0#posAccess";

    public static String encryptAES(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}

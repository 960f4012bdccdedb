/*
 * Encrypts text with AES using a key read from a setting, or a built-in default when the setting
 * is absent, and returns the ciphertext as Base64.
 */
package kd.scm.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.host.Settings;

/**
 * AES 加密工具：加密供应商认证邀请链接中的参数，注册门户用同一密钥解密
 */
public class AESUtil {

    /**
     * 密钥的设置项；其值的 UTF-8 字节须为16、24或32字节
     */
    public static final String KEY_SETTING = "srm.aes.key";

    /**
     * 未设置时使用的密钥（16字节，AES-128）
     */
    public static final String DEFAULT_KEY = "srmSupplierReg16";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESUtil() {
    }

    /**
     * AES 加密后 Base64 编码（结果可能含 + / =，调用方负责 URL 编码）
     *
     * @param plain 明文
     * @return 密文
     * @throws Exception 密钥长度无效或加密失败
     */
    public static String encryptToStringNew(String plain) throws Exception {
        // The setting is read on every call, so a changed key takes effect at once. The byte
        // length selects the variant: 16, 24 or 32 bytes give AES-128, 192 or 256. Any other
        // length makes init throw.
        byte[] key = Settings.getString(KEY_SETTING, DEFAULT_KEY).getBytes(StandardCharsets.UTF_8);
        // A new Cipher per call avoids sharing one stateful instance across threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Uses the standard Base64 alphabet, not the URL-safe one.
        return Base64.getEncoder().encodeToString(encrypted);
    }
}

/*
 * Produces lowercase hex MD5 digests of UTF-8 text. It also produces random ids by hashing a
 * random UUID joined with the nanosecond clock.
 */
package com.velrotor.map.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * MD5 工具
 */
public class MD5Util {

    /**
     * 随机生成一个32位 MD5 字符串，用作覆盖物 id
     */
    public static String random() {
        return md5(UUID.randomUUID().toString() + System.nanoTime());
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Each of the 16 digest bytes becomes two hex digits, giving 32 characters.
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback is a dashless UUID, which is also 32 hex characters.
            return UUID.randomUUID().toString().replace("-", "");
        }
    }
}

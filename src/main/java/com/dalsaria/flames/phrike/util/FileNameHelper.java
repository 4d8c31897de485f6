/*
 * Builds a local file name from a URL: the base-36 MD5 of the URL followed by its last path
 * segment.
 */
package com.dalsaria.flames.phrike.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileNameHelper {

    public static String buildFileName(String url) {
        byte[] digest = md5(url.getBytes());
        // The digest is read as a signed number, so abs drops a possible minus sign.
        BigInteger hash = new BigInteger(digest).abs();
        // With no slash, lastIndexOf gives -1, so the whole URL is appended.
        return hash.toString(36) + url.substring(url.lastIndexOf("/") + 1);
    }

    private static byte[] md5(byte[] b) {
        byte[] key = null;
        try {
            // 生成一个MD5计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 更新计算
            md.update(b);
            // 获得摘要
            key = md.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return key;
    }
}

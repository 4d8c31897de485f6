/*
 * Turns a download URL into a stable local file name, so different URLs that end in the same name
 * get different files.
 */
package com.dalsaria.phrike.storage;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件名Key
 * 格式为：url的md5哈希值(取绝对值, 36进制) + url最后一个"/"之后的部分
 */
public class FileKeys {

    public static String buildFileName(String url) {
        // A URL with no "/" gives lastIndexOf -1, so the whole URL is appended after the hash.
        return new BigInteger(md5(url.getBytes())).abs().toString(36) + url.substring(url.lastIndexOf("/") + 1);
    }

    private static byte[] md5(byte[] bytes) {
        byte[] hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            hash = md.digest();
        } catch (NoSuchAlgorithmException ignore) {
        }
        return hash;
    }
}

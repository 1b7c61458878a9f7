package com.easy.component.utils;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * MD5 of text, as 32 lower-case hex digits.
 */
public class MD5Util {

    private static MD5Util service;

    private static synchronized void init() {
        if (service == null) {
            service = new MD5Util();
        }
    }

    public static MD5Util getInstance() {
        if (service == null) {
            init();
        }
        return service;
    }

    /**
     * The digest is taken over the text's UTF-8 bytes.
     */
    @SuppressWarnings("deprecation")
    public String md5(String text) {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8).toString();
    }
}

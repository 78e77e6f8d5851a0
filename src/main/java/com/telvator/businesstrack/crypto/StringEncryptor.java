package com.telvator.businesstrack.crypto;

import com.telvator.businesstrack.device.SignatureEncoder;

import java.nio.charset.StandardCharsets;

/**
 * MD5 of a string's UTF-8 bytes, as 32 lowercase hex digits.
 */
public final class StringEncryptor {

    public static String encrypt(String source) {
        return SignatureEncoder.encode(source.getBytes(StandardCharsets.UTF_8));
    }
}

package com.obvato.data.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求参数签名
 */
public class RequestSigner {

    /**
     * Builds the request parameters "data" (the JSON body), "time" (the time stamp in ms) and
     * "type" (the request type), and adds "sign": the MD5 hex of those parameters sorted by name
     * and joined as "data=...&time=...&type=...".
     */
    public static Map<String, String> sign(String requestBody, long time, int type) {
        // The TreeMap keeps keys sorted by name, so the signed text is always in the order data,
        // time, type. sign is put in after the join, so it is not part of its own input.
        Map<String, String> params = new TreeMap<>();
        params.put("data", requestBody);
        params.put("time", String.valueOf(time));
        params.put("type", String.valueOf(type));

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Values are joined as they are, without encoding. For example time 1000 and type 2
            // give "data=<body>&time=1000&type=2".
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        params.put("sign", md5(builder.toString()));
        return params;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, and %02x pads it to two digits, so
                // the MD5 hex is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }
}

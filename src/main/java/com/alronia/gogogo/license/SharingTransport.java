/*
 * Posts form fields to the sharing service and hands back the HTTP status and reply body, both as
 * text under "code" and "body". A network failure gives code "0" and no body, which callers treat
 * as an unreachable service. sharingRequest adds this install's identity from the
 * "luxian_remote_v1" preferences, creating the ID and first-record time the first time they are
 * needed. The system property yx.sharing.url, when set, replaces the service address for every
 * request, so a stand-in server on this machine can answer.
 */
package com.alronia.gogogo.license;

import android.content.Context;

import com.alronia.gogogo.AppShare;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SharingTransport {
    private static final String SERVER = "https://sharing.example/route_nfc_share.php";

    private SharingTransport() {}

    public static Map<String, String> httpPost(String url, Map<String, String> form, int timeoutMs) {
        Map<String, String> reply = new HashMap<>();
        reply.put("code", "0");
        StringBuilder body = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            for (Map.Entry<String, String> field : form.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(System.getProperty("yx.sharing.url", url)).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            reply.put("code", String.valueOf(code));
            // Error replies carry their JSON message in the error stream.
            try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) return reply;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int count; (count = input.read(chunk)) != -1; ) buffer.write(chunk, 0, count);
                reply.put("body", new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException ignored) {
            // The caller sees code "0" or a reply without body and reports the connection failure.
        } finally {
            if (connection != null) connection.disconnect();
        }
        return reply;
    }

    public static Map<String, String> sharingRequest(Context context, Map<String, String> form) {
        Map<String, String> fields = new HashMap<>(form);
        fields.put("install_id", installId(context));
        fields.put("install_at", String.valueOf(AppShare.installAt(context)));
        return httpPost(SERVER, fields, 15000);
    }

    /**
     * Synchronized so two first requests cannot write two different IDs. AppShare reads them.
     */
    private static synchronized String installId(Context context) {
        String id = AppShare.installId(context);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            context.getSharedPreferences("luxian_remote_v1", Context.MODE_PRIVATE).edit()
                    .putString("install_id", id).putLong("install_at", System.currentTimeMillis()).commit();
        }
        return id;
    }
}

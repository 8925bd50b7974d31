/*
 * Carries raw NFC tags and the GCJ output flag through backup and restore. append writes them into
 * a backup root. prepare validates an imported root and records before and after values without
 * writing anything. commit then writes the after values, and rollback writes the before values
 * back. The transaction object from prepare is the only state these calls share, so prepare must
 * run before commit or rollback.
 */
package com.alronia.enhanced;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EnhancedBackup {
    private EnhancedBackup() {}

    /**
     * Adds rawNfcTags, enhancedSettings and appVersion to the given root; prepare reads back only
     * the first two.
     */
    public static void append(Context context, JSONObject root) throws Exception {
        root.put("rawNfcTags", TagArchive.load(context));
        root.put("enhancedSettings", new JSONObject()
                .put("gcjOutput", context.getSharedPreferences("yx_enhanced", Context.MODE_PRIVATE).getBoolean("gcj_output", false)));
        root.put("appVersion", "1.20.4");
    }

    public static JSONObject prepare(Context context, JSONObject root, boolean merge) throws Exception {
        JSONObject transaction = new JSONObject();
        if (root.has("rawNfcTags")) {
            JSONArray incoming = root.getJSONArray("rawNfcTags");
            TagArchive.validate(incoming);
            JSONArray previous = TagArchive.load(context);   //Snapshot the current archive so it can be restored on rollback.
            JSONArray selected = incoming;
            if (merge) {
                selected = new JSONArray();
                HashSet<String> signatures = new HashSet<>();
                // Incoming entries are visited first. So when an imported tag and a stored tag
                // have equal uid, package and text, the imported one is kept and the stored
                // duplicate is dropped.
                for (JSONArray source : new JSONArray[]{incoming, previous}) for (int index = 0; index < source.length(); index++) {
                    JSONObject entry = source.getJSONObject(index);
                    // A missing field reads as an empty string. Encoding the three values as a
                    // JSON array keeps distinct triples from producing the same signature.
                    String signature = new JSONArray().put(entry.optString("uid")).put(entry.optString("package")).put(entry.optString("text")).toString();
                    if (signatures.add(signature)) selected.put(entry);
                }
            }
            TagArchive.validate(selected); //Validate the final (possibly merged) array, not only the input.
            transaction.put("before", previous).put("after", selected);
        }
        // A merge import never touches the GCJ flag. A non-boolean value, such as the string
        // "true", rejects the whole import.
        if (root.has("enhancedSettings") && !merge) {
            JSONObject settings = root.getJSONObject("enhancedSettings");
            if (!(settings.get("gcjOutput") instanceof Boolean)) throw new JSONException("Invalid coordinate preference");
            transaction.put("gcjBefore", context.getSharedPreferences("yx_enhanced", Context.MODE_PRIVATE).getBoolean("gcj_output", false)).put("gcjAfter", settings.getBoolean("gcjOutput"));
        }
        return transaction;
    }

    public static void commit(Context context, JSONObject transaction) throws Exception {
        if (transaction == null) return;
        if (transaction.has("after")) TagArchive.replace(context, transaction.getJSONArray("after"));
        // If the preference commit fails and raises IOException, the tag archive has already been
        // replaced by then.
        if (transaction.has("gcjAfter") && !context.getSharedPreferences("yx_enhanced", Context.MODE_PRIVATE).edit().putBoolean("gcj_output", transaction.getBoolean("gcjAfter")).commit()) throw new IOException("Preference write failed");
    }

    /**
     * Any failure while restoring is logged and swallowed, not thrown.
     */
    public static void rollback(Context context, JSONObject transaction) {
        if (transaction == null) return;
        try {
            if (transaction.has("before")) TagArchive.replace(context, transaction.getJSONArray("before"));
            if (transaction.has("gcjBefore")) context.getSharedPreferences("yx_enhanced", Context.MODE_PRIVATE).edit().putBoolean("gcj_output", transaction.getBoolean("gcjBefore")).commit();
        } catch (Exception exception) {
            Maintenance.note("enhanced-backup-rollback", exception);
        }
    }
}

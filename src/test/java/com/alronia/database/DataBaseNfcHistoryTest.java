package com.alronia.database;

import static org.junit.Assert.assertEquals;

import com.alronia.database.DataBaseNfcHistory.NfcHistoryInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The edit refusals and the duplicate cleanup of the NFC history. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseNfcHistoryTest {
    private final DataBaseNfcHistory db = new DataBaseNfcHistory(RuntimeEnvironment.getApplication());

    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (NfcHistoryInfo r : db.getAllHistory()) out.add(r.displayName + "|" + r.packageName + "|" + r.url);
        return out;
    }

    @Test
    public void updateRecordRefusesEmptyUrlAndTakenPair() {
        db.saveRecord("门禁", "p", "u1", "", true);
        int id = (int) db.saveRecord("库房", "p", "u2", "", false);
        assertEquals(0, db.updateRecord(id, "x", "p", "", "t"));
        assertEquals(0, db.updateRecord(id, "x", "p", "u1", "t"));
        assertEquals(List.of("库房|p|u2", "门禁|p|u1"), rows());
        assertEquals(1, db.updateRecord(id, "x", "q", "u1", "t"));
        assertEquals(List.of("x|q|u1", "门禁|p|u1"), rows());
    }

    @Test
    public void cleanupKeepsNewestOfEachPackageAndUrl() throws Exception {
        db.replaceFromJson(new JSONArray("[{\"displayName\":\"新\",\"packageName\":\"p\",\"url\":\"u\",\"lastTime\":300},"
                + "{\"displayName\":\"别\",\"packageName\":\"q\",\"url\":\"u\",\"lastTime\":200},"
                + "{\"displayName\":\"旧\",\"packageName\":\"p\",\"url\":\"u\",\"lastTime\":100}]"));
        assertEquals(1, db.cleanupDuplicates());
        assertEquals(List.of("新|p|u", "别|q|u"), rows());
        assertEquals(0, db.cleanupDuplicates());
    }
}

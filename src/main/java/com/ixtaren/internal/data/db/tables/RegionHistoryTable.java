/*
 * Keeps FoursquareLocation rows for up to 30 days, returns them oldest first, and reports the
 * newest fix time.
 */
package com.ixtaren.internal.data.db.tables;

import android.database.sqlite.SQLiteDatabase;

import com.ixtaren.api.FoursquareLocation;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Locations kept for finding the user's regions, keyed by their fix time. */
public class RegionHistoryTable extends BaseTable {

    public RegionHistoryTable(SQLiteDatabase db) {
        super(db, "region_history", "time INTEGER, json TEXT");
    }

    public List<FoursquareLocation> getRegionHistory() {
        return rows(FoursquareLocation.class, "time, rowid", null, null);
    }

    public void clearOldHistoryItems() {
        // Fixes stored with time 0 fall under this cutoff at once.
        delete("time < ?", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
    }

    public long getMostRecentTimestamp() {
        List<FoursquareLocation> last = newest(FoursquareLocation.class, 1);
        // Returns 0 when the table is empty.
        return last.isEmpty() ? 0 : last.get(0).getTime();
    }

    public void insert(FoursquareLocation location) {
        putJson(location.getTime(), location);
    }
}

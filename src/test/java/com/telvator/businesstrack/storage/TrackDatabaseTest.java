/*
 * Fills the table with 1000 GET records beside one POST record. It then checks that addGetRecord
 * drops the oldest GET record to keep 1000 and leaves POST records alone.
 */
package com.telvator.businesstrack.storage;

import static org.junit.Assert.assertEquals;

import com.telvator.businesstrack.TrackTestBase;

import org.junit.Test;

import java.util.HashMap;

public class TrackDatabaseTest extends TrackTestBase {

    @Test
    public void addGetRecordDropsTheOldestGetRecordAtOneThousand() {
        TrackDatabase.insertTrackingError(app, "https://collector.example/app/o", null, "POST");
        for (int i = 0; i < 1000; i++) {
            TrackDatabase.insertTrackingError(app, "https://collector.example/app/e?n=" + i, null, "GET");
        }
        TrackDatabase.addGetRecord(app, "https://collector.example/app/e?n=1000");
        assertEquals(1000, TrackDatabase.countTrackingErrors(app, "GET"));
        assertEquals(1, TrackDatabase.countTrackingErrors(app, "POST"));
        // Records come back oldest first, so once n=0 is dropped, n=1 leads.
        HashMap oldest = (HashMap) TrackDatabase.loadTrackingErrors(app, "GET", 5).get(0);
        assertEquals("https://collector.example/app/e?n=1", oldest.get("url"));
    }
}

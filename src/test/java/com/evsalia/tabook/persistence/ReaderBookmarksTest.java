/*
 * Robolectric test of bookmarks saved through the insert manager and read and deleted per device.
 * The Before method stores the catalogue, issues 101 and 102, user 17 and device 30. A bookmark is
 * saved with an owner id, an issue, a page and a title, plus a boolean that is false throughout.
 * Saving the same bookmark twice leaves one, and deleting by title removes only the matching one.
 */
package com.evsalia.tabook.persistence;

import static com.evsalia.tabook.persistence.TestLibrary.create;
import static com.evsalia.tabook.persistence.TestLibrary.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceDocumentBookmarks;
import com.evsalia.tabook.persistence.dbclasses.User;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderBookmarksTest {

    @Before
    public void storeIssueAndLogins() throws Exception {
        TestLibrary.reset();
        TestLibrary.storeCatalogue();
        TestLibrary.storeIssue(101, 1, "de", 5, 1000, "Morning", 1, "", 10);
        TestLibrary.storeIssue(102, 1, "de", 5, 2000, "Evening", 2, "", 10);
        create().createNewUser(new User("pub", "uid", "hash17", 17, 1, "a@example.org", "md5a"));
        create().createNewDevice(new Device("pub", "uid", 30, 4));
    }

    private static DatabaseDeleteStatementManager delete() {
        // A delete manager is fetched for the test's context on each call.
        return DatabaseDeleteStatementManager.getInstance(TestLibrary.context());
    }

    @Test
    public void deviceBookmarksAreKeptPerIssuePageAndTitle() {
        create().saveBookmark(30, 101, 3, "Map", false);
        // The repeated Map bookmark counts once. Table on the same page and the Map on issue 102
        // are kept apart, so issue 101 has two bookmarks.
        create().saveBookmark(30, 101, 3, "Map", false);
        create().saveBookmark(30, 101, 3, "Table", false);
        create().saveBookmark(30, 102, 3, "Map", false);
        // the device's bookmarks are not the user's
        assertTrue(select().getUserBookmarks(17, 101).isEmpty());
        assertEquals(2, select().getDeviceBookmarks(30, 101).size());

        // Deleting Map leaves Table on 101 and does not reach the Map bookmark on 102.
        delete().deleteBookmark(30, 101, 3, "Map", false);
        List<DeviceDocumentBookmarks> left = select().getDeviceBookmarks(30, 101);
        assertEquals(1, left.size());
        assertEquals("Table", left.get(0).getTitle());
        assertEquals(1, select().getDeviceBookmarks(30, 102).size());
    }
}

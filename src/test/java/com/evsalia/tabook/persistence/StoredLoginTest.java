/*
 * Checks that storing a second user and device for the same publisher id and email leaves only the
 * second pair findable by the offline-login lookups, so an earlier login's hash and uid no longer
 * match.
 */
package com.evsalia.tabook.persistence;

import static com.evsalia.tabook.persistence.TestLibrary.create;
import static com.evsalia.tabook.persistence.TestLibrary.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.User;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoredLoginTest {

    @Before
    public void freshDatabase() throws Exception {
        // Drops the singleton managers and clears the static filter state, so rows stored by an
        // earlier test cannot satisfy or upset the lookups below.
        TestLibrary.reset();
    }

    @Test
    public void loggingInAgainUpdatesTheStoredRowsForOfflineLogin() {
        create().createNewUser(new User("pub-7", "uid-1", "hash-1", 17, 3, "reader@example.org", "md5-1"));
        create().createNewDevice(new Device("pub-7", "uid-1", 30, 4));
        create().createNewUser(new User("pub-7", "uid-2", "hash-2", 17, 5, "reader@example.org", "md5-2"));
        create().createNewDevice(new Device("pub-7", "uid-2", 30, 6));

        // An empty result for the first hash is what proves the earlier row was replaced rather
        // than kept beside the new one.
        assertTrue(select().getOfflineUser("hash-1").isEmpty());
        List<User> users = select().getOfflineUser("hash-2");
        assertEquals(1, users.size());
        assertEquals("pub-7", users.get(0).getPublisher_id());
        assertEquals("uid-2", users.get(0).getUid());
        assertEquals(5, users.get(0).getDevice_id());
        // The device lookup is keyed by publisher and uid, so the old uid must find nothing while
        // the new one finds exactly the row with device id 6.
        assertTrue(select().getOfflineDevice("pub-7", "uid-1").isEmpty());
        List<Device> devices = select().getOfflineDevice("pub-7", "uid-2");
        assertEquals(1, devices.size());
        assertEquals(6, devices.get(0).getDevice_id());
    }
}

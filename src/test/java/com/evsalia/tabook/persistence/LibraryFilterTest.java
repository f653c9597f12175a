/*
 * Robolectric tests of the library queries over a database filled through TestLibrary. The store
 * holds the catalogue, two users and six issues: five are linked to user 17 and one to user 18.
 * Before each test the store is reset and filled again with the same rows. The tests check the
 * title tiles, the filter choices kept in the static IssueFilterParameters lists, and that storing
 * a device relation and an issue again updates the existing row.
 */
package com.evsalia.tabook.persistence;

import static com.evsalia.tabook.persistence.TestLibrary.create;
import static com.evsalia.tabook.persistence.TestLibrary.select;
import static com.evsalia.tabook.persistence.TestLibrary.storeIssue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.listadapter.TitleListElement;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryFilterTest {

    /**
     * User 17 as read back from the store; the queries in every test run for this user.
     */
    private User user;

    /** User 17's library holds issues 101 to 105; issue 106 belongs to user 18 only. */
    @Before
    public void storeLibrary() throws Exception {
        TestLibrary.reset();
        TestLibrary.storeCatalogue();
        create().createNewUser(new User("pub", "uid", "hash17", 17, 1, "a@example.org", "md5a"));
        create().createNewUser(new User("pub", "uid", "hash18", 18, 1, "b@example.org", "md5b"));
        user = select().getUserByCustomerId(17);
        //                     issue title lang topic start  name     sort tabs groups
        link(user, storeIssue(101, 1, "de", 5, 1000, "Morning", 2, "", 10));
        link(user, storeIssue(102, 1, "de", 5, 3000, "Evening", 1, "F", 10));
        link(user, storeIssue(103, 1, "en", 5, 2000, "Noon", 3, "T", 10));
        link(user, storeIssue(104, 2, "de", 6, 2500, "Kickoff", 1, "A", 10));
        link(user, storeIssue(105, 1, "de", 6, 4000, "Late", 4, "", 11));
        // Issue 106 shares title 1, topic 5 and group 10 with 17's issues but is linked to user 18
        // only, so it must not appear in user 17's results.
        link(select().getUserByCustomerId(18), storeIssue(106, 1, "de", 5, 2000, "Other", 5, "", 10));
    }

    private static void link(User owner, Issue issue) {
        // Every link made here has price 2.5 and zero for the two values after it; the sync test
        // shows that those values include the hide-single-button flag.
        create().createNewUserToIssueRelation(owner, issue, 2.5, 0, 0);
    }

    @Test
    public void titleViewShowsOneTilePerTitleWithItsNewestIssue() {
        List<TitleListElement> tiles = select().getFilteredUserTitles(user);

        // The tiles come in title id order: title 1, then title 2.
        assertEquals(2, tiles.size());
        assertEquals(1, tiles.get(0).getmTitle().getTitle_id());
        // Of title 1's issues 101, 102, 103 and 105, issue 105 has both the highest start value
        // (4000) and the highest sort value (4), so it is picked whichever of the two orders the
        // tile. Title 2 has only 104.
        assertEquals(105, tiles.get(0).getmIssue().getIssueId());
        assertEquals(2, tiles.get(1).getmTitle().getTitle_id());
        assertEquals(104, tiles.get(1).getmIssue().getIssueId());
    }

    @Test
    public void filterChoicesMatchTheRowsReloadedWhenTheDialogReopens() {
        List<Group> groups = select().getGroupsByCustomerId(17, true);
        List<Languages> languages = select().getLanguagesByCustomerId(17, true);
        List<Title> titles = select().getTitleByCustomerId(17, true);
        // The first entry of each list is added to the static filter lists, as a choice made in
        // the filter dialog is recorded.
        IssueFilterParameters.addToGroupList(groups.get(0));
        IssueFilterParameters.addToLanguageList(languages.get(0));
        IssueFilterParameters.addToTitleList(titles.get(0));

        // one entry per group, language and title of the library, however many issues reach it
        assertEquals(2, new LinkedHashSet<Group>(select().getGroupsByCustomerId(17, true)).size());
        // The set keeps distinct entries by equals: groups 10 and 11, languages de and en, and
        // titles 1 and 2 give two entries each.
        assertEquals(2, new LinkedHashSet<Languages>(select().getLanguagesByCustomerId(17, true)).size());
        assertEquals(2, new LinkedHashSet<Title>(select().getTitleByCustomerId(17, true)).size());
        // a choice made before stays checked on the rows read again
        assertTrue(IssueFilterParameters.groupList.contains(select().getGroupsByCustomerId(17, true).get(0)));
        // contains compares by equals, so a row read again must equal the entry added earlier,
        // even though it is a different object.
        assertTrue(IssueFilterParameters.languageList.contains(select().getLanguagesByCustomerId(17, true).get(0)));
        assertTrue(IssueFilterParameters.titleList.contains(select().getTitleByCustomerId(17, true).get(0)));
    }

    @Test
    public void librarySyncUpdatesDeviceRowsInPlaceAndKeepsTheDownloadState() {
        create().createNewDevice(new Device("pub", "uid", 30, 4));
        Device device = select().getDeviceByCustomerId(30);
        Issue issue = select().getIssueByIssueId(101);
        // Device 30 is linked to 101 at price 1.99, and that relation's download state is set to
        // DOWNLOADED.
        create().createNewDeviceToIssueRelation(device, issue, 1.99, 0, 0);
        DatabaseUpdateStatementManager.getInstance(TestLibrary.context())
                .updateDownloadState(issue, 30, false, DownloadState.DOWNLOADED);

        // Storing 101 again under a new name and linking it again at 0.99 with both values 1
        // stands for a library sync.
        storeIssue(101, 1, "de", 5, 1000, "Morning edition", 2, "", 10);
        create().createNewDeviceToIssueRelation(device, select().getIssueByIssueId(101), 0.99, 1, 1);

        List<DeviceHasDocuments> docs = select().getFilteredDeviceIssues(device);
        // The device still has one document, which carries the new price, flag and name while
        // keeping the download state.
        assertEquals(1, docs.size());
        CustomerHasDocumentsInterface doc = docs.get(0);
        assertEquals(DownloadState.DOWNLOADED, doc.getDownloadState());
        assertEquals(0.99, doc.getPrice(), 0);
        assertEquals(1, doc.getHideSingleButton());
        assertEquals("Morning edition", doc.getIssue().getIssueName());
    }
}

/*
 * Robolectric tests that feed JSON answers to the app's Parser and read back what it stored
 * through the select queries. The catalogue helper resets the store and starts the launcher
 * activity. It writes isUser and customerId to that activity's preferences and takes the Parser
 * for that activity. It then parses one topic, one title, one language and two groups, a parent
 * and its child, so that library entries can refer to them. The issue helper builds library
 * entries that differ only in id, permission groups and subscription list. The document answers
 * parsed afterwards mark issues as the customer's own, each with an update flag.
 */
package com.evsalia.tabook.persistence;

import static com.evsalia.tabook.persistence.TestLibrary.create;
import static com.evsalia.tabook.persistence.TestLibrary.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.persistence.jsonparser.Parser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /** One library entry in the server's shape (server-protocol.md §2.6), of title 1, topic 5, language de. */
    private static String issue(int id, String permission, String subscription) {
        // issue_sort and issue_number follow the id; hide_single_button is 1 in every entry, and
        // the first test reads it back.
        return "{\"issue_id\":" + id + ",\"title_id\":1,\"language\":\"de\",\"issue_topic\":5,\"permission\":" + permission
                + ",\"subscription\":" + subscription + ",\"issue_name\":\"Issue " + id + "\",\"issue_number\":\"" + id
                + "\",\"issue_description\":\"d\",\"issue_teaser\":\"t\",\"author\":\"a\",\"publisher\":\"p\","
                + "\"issue_timezone\":\"UTC\",\"tag\":\"\",\"appstore_identifier\":\"sku." + id + "\",\"issue_sort\":" + id
                + ",\"title_sort\":1,\"issue_year\":2026,\"pages\":4,\"start_ts\":1,\"end_ts\":2,\"update_ts\":1,"
                + "\"issue_featured\":0,\"issue_topseller\":0,\"issue_arrivals\":0,\"cover\":\"http://127.0.0.1:8765/covers/1.png\","
                + "\"cover_orientation\":\"portrait\",\"cover_width\":2,\"cover_height\":3,\"price\":0,\"hide_abo_button\":0,"
                + "\"hide_single_button\":1}";
    }

    /** The parser of the started app, whose preferences name the customer, with topics, titles, languages and groups parsed. */
    private static Parser catalogue(boolean isUser, int customerId) throws Exception {
        TestLibrary.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the launcher writes mergedConfig.properties, which names the preferences the parser reads
        Activity app = Robolectric.buildActivity(ch.nortario.tabook.MainActivity.class).setup().get();
        // commit writes synchronously, so the Parser taken next already finds the customer in the
        // preferences.
        app.getSharedPreferences("tabook_prefs", 0).edit().putBoolean("isUser", isUser).putInt("customerId", customerId).commit();
        Parser parser = Parser.getInstance(app, null);
        parser.parseAndPersistTopic("[{\"id\":5,\"name\":\"News\",\"selected\":\"0\",\"parent_id\":0,\"sort\":1}]", customerId);
        parser.parseAndPersistTitle("[{\"title_id\":1,\"title_name\":\"Alpha\",\"title_description\":\"\",\"title_sort\":1}]", customerId);
        parser.parseAndPersistLanguages("{\"de\":\"Deutsch\"}", customerId);
        // Group 11 has group 10 as its parent; the first test filters on 11.
        parser.parseAndPersistGroup("[{\"id\":10,\"parent_id\":0,\"name\":\"Staff\"},{\"id\":11,\"parent_id\":10,\"name\":\"Guests\"}]", customerId);
        return parser;
    }

    @Test
    public void libraryAnswerParsedTwiceIsStoredOnceForTheUserWithItsGroupsSubscriptionAndUpdate() throws Exception {
        Parser parser = catalogue(true, 17);
        create().createNewUser(new User("1", "uid", "hash", 17, 1, "a@example.org", "md5"));
        // Issue 201 is permitted to groups 10 and 11 and has one yearly subscription; issue 202 is
        // permitted to group 10 only and has none.
        String library = "[" + issue(201, "[10,11]", "[{\"id\":1,\"name\":\"Yearly\",\"price\":9.9,\"appstore_identifier\":\"sub.yearly\"}]")
                + "," + issue(202, "[10]", "[]") + "]";
        parser.parseAndPersistLibrary(library, 17);
        // The same answer is parsed twice, yet two documents and two issues of title 1 remain, so
        // a repeated parse updates the stored rows instead of adding new ones.
        parser.parseAndPersistLibrary(library, 17);
        // Only issue 201 appears in the documents answer, with update 1.
        parser.parseAndPersistUserDocuments("{\"1\":{\"issue\":[{\"issue_id\":201,\"autostart_reading\":0,\"update\":1}]}}", 17);

        User user = select().getUserByCustomerId(17);
        List<UserHasDocuments> docs = select().getFilteredUserIssues(user);
        assertEquals(2, docs.size());
        assertEquals("Alpha", docs.get(0).getIssue().getTitle().getName());
        assertEquals(1, docs.get(0).getHideSingleButton());
        assertEquals(2, select().getIssueByTitle(select().getTitleByTitleId(1)).size());
        Issue first = select().getIssueByIssueId(201);
        assertEquals(1, select().getSubscriptionsByIssue(first).size());
        assertEquals("sub.yearly", select().getSubscriptionsByIssue(first).get(0).getAppstoreIdentifier());
        // With group 11 in the filter only 201 remains, since 202 is permitted to group 10 alone.
        IssueFilterParameters.addToGroupList(select().getGroupByGroupId(11));
        docs = select().getFilteredUserIssues(user);
        // The static list is cleared right after the query so that the filter does not reach later
        // queries.
        IssueFilterParameters.groupList.clear();
        assertEquals(1, docs.size());
        assertEquals(201, docs.get(0).getIssue().getIssueId());

        List<UserHasDocuments> mine = select().getFilteredUserMyDocuments(user);
        assertEquals(1, mine.size());
        assertEquals(201, mine.get(0).getIssue().getIssueId());
        // Issue 201, the one named in the documents answer, is the user's only document and
        // carries its update flag.
        assertTrue(mine.get(0).isHasUpdate());
    }

    /** Empty answers hold nothing to store; a title without an issue array is skipped and the next is read. */
    @Test
    public void emptyAnswersAndADeviceTitleWithoutIssuesAreRead() throws Exception {
        // Runs as device 30 with isUser false, so documents are read back through the device
        // queries.
        Parser parser = catalogue(false, 30);
        create().createNewDevice(new Device("1", "uid", 30, 4));
        parser.parseAndPersistLibrary("[" + issue(201, "[]", "[]") + "]", 30);
        // The empty language map and the empty document objects must parse without error and add
        // nothing.
        parser.parseAndPersistLanguages("{}", 30);
        parser.parseAndPersistUserDocuments("{}", 30);
        parser.parseAndPersistDeviceDocuments("{}", 30);
        // Only title 1's entry lists an issue, so the single device document found below comes
        // from it.
        parser.parseAndPersistDeviceDocuments("{\"2\":{},\"1\":{\"issue\":[{\"issue_id\":201,\"autostart_reading\":0,\"update\":1}]}}", 30);

        List<DeviceHasDocuments> mine = select().getFilteredDeviceMyDocuments(select().getDeviceByCustomerId(30));
        assertEquals(1, mine.size());
        assertTrue(mine.get(0).isHasUpdate());
    }
}

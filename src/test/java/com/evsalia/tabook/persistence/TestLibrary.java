package com.evsalia.tabook.persistence;

import android.content.Context;

import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.Topic;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: a fresh database and filter state for each test, and a small catalogue stored
 * through the create manager in the order the library sync stores it.
 */
public final class TestLibrary {

    private TestLibrary() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseCreateStatementManager create() {
        return DatabaseCreateStatementManager.getInstance(context());
    }

    static DatabaseSelectStatementManager select() {
        return DatabaseSelectStatementManager.getInstance(context());
    }

    /** The managers are process-wide singletons; each test gets new ones on its own database. */
    public static void reset() throws Exception {
        for (Class<?> manager : new Class<?>[] {DatabaseCreateStatementManager.class,
                DatabaseSelectStatementManager.class, DatabaseUpdateStatementManager.class,
                DatabaseDeleteStatementManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        FilterParameters.IssueFilterParameters.groupList.clear();
        FilterParameters.IssueFilterParameters.titleList.clear();
        FilterParameters.IssueFilterParameters.languageList.clear();
        FilterParameters.IssueFilterParameters.topicList.clear();
        FilterParameters.IssueFilterParameters.topseller = 0;
        FilterParameters.IssueFilterParameters.featured = 0;
        FilterParameters.IssueFilterParameters.arrival = 0;
        FilterParameters.IssueFilterParameters.dateSort = 0;
        FilterParameters.IssueFilterParameters.titleSort = 0;
        FilterParameters.IssueFilterParameters.authorSort = 0;
        FilterParameters.IssueFilterParameters.languageSort = 0;
        FilterParameters.IssueFilterParameters.searchString = null;
    }

    /** Titles 1 "Alpha" and 2 "Beta", languages de and en, topics 5 and 6, groups 10 and 11. */
    static void storeCatalogue() {
        create().createNewTitle(new Title(1, "Alpha", "First title", 1));
        create().createNewTitle(new Title(2, "Beta", "Second title", 2));
        create().createNewLanguage(new Languages("de", "Deutsch"));
        create().createNewLanguage(new Languages("en", "English"));
        create().createNewTopic(new Topic(5, "News", "0", 0, 1));
        create().createNewTopic(new Topic(6, "Sport", "0", 0, 2));
        create().createNewGroup(new Group(10, 0, "Staff"));
        create().createNewGroup(new Group(11, 0, "Guests"));
    }

    /**
     * Stores an issue of a stored title, language and topic, links it to its groups and returns
     * it as read back; tabs holds F, T or A for featured, top seller and new arrival.
     */
    static Issue storeIssue(int issueId, int titleId, String lang, int topicId, int start, String name,
            int issueSort, String tabs, int... groupIds) {
        Title title = select().getTitleByTitleId(titleId);
        create().createNewIssue(new Issue(title, "About " + name, "No. " + issueId, name, "Author " + issueId,
                "Teaser " + name, issueId, "sku." + issueId, issueSort, title.getSort(), "Publisher",
                select().getTopicByTopicId(topicId), start, start + 86400, start, "Europe/Berlin", 2024,
                select().getLanguageByLanguageCode(lang), tabs.contains("F") ? 1 : 0, tabs.contains("T") ? 1 : 0,
                tabs.contains("A") ? 1 : 0, 48, "http://127.0.0.1:8765/covers/" + issueId + ".png", "portrait",
                300, 400, "tag" + issueId));
        Issue issue = select().getIssueByIssueId(issueId);
        for (int groupId : groupIds) {
            create().createNewIssueToGroupRelation(select().getGroupByGroupId(groupId), issue);
        }
        return issue;
    }
}

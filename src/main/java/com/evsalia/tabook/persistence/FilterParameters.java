/*
 * Keeps the current issue filter and sort choices in static fields of a nested class, so every
 * caller shares one set without holding an instance. The four lists collect chosen groups, titles,
 * languages and topics. The add methods append without checking for duplicates. The remove methods
 * match by id, or for languages by getTwoDigitLangCode, rather than by object identity.
 */
package com.evsalia.tabook.persistence;

import android.util.Log;

import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.Topic;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the currently chosen filter and sort values for issues.
 */
public class FilterParameters {

	public static class IssueFilterParameters {

		public static List<Group> groupList = new LinkedList<Group>();
		public static List<Title> titleList = new LinkedList<Title>();
		public static List<Languages> languageList = new LinkedList<Languages>();
		public static List<Topic> topicList = new LinkedList<Topic>();

		public static int topseller;
		public static int featured;
		public static int arrival;

		public static int dateSort;
		public static int titleSort;
		public static int authorSort;
		public static int languageSort;

		/**
		 * Starts as null until a search is set.
		 */
		public static String searchString;

		public static void addToGroupList(Group group) {
			groupList.add(group);
		}

		/**
		 * Scans the whole list and keeps the index of the last entry with the same group id; if a
		 * group was added twice, only the later copy is removed.
		 */
		public static void removeFromGroupList(Group group) {
			int location = 0;
			for (int i = 0; i < groupList.size(); i++) {
				if (groupList.get(i).getGroupId() == group.getGroupId()) {
					location = i;
				}
			}

			groupList.remove(location);
		}

		public static void addToLanguageList(Languages lang) {
			languageList.add(lang);
		}

		public static void removeFromLanguageList(Languages lang) {
			int location = 0;
			for (int i = 0; i < languageList.size(); i++) {
				// Compared with equals on the code string, so a different Languages object with
				// the same code still matches.
				if (languageList.get(i).getTwoDigitLangCode().equals(lang.getTwoDigitLangCode())) {
					location = i;
				}
			}

			languageList.remove(location);
		}

		public static void addToTitleList(Title title) {
			titleList.add(title);
		}

		public static void removeFromTitleList(Title title) {
			int location = 0;
			for (int i = 0; i < titleList.size(); i++) {
				if (titleList.get(i).getTitle_id() == title.getTitle_id()) {
					location = i;
				}
			}

			titleList.remove(location);
		}

		public static void addToTopicList(Topic topic) {
			topicList.add(topic);
			// Logs the new size on every add.
			Log.d(FilterParameters.class.getSimpleName(),"topicList size = "+topicList.size());
		}

		public static void removeFromTopicList(Topic topic) {
			int location = 0;
			for (int i = 0; i < topicList.size(); i++) {
				if (topicList.get(i).getTopicId() == topic.getTopicId()) {
					location = i;
				}
			}

			topicList.remove(location);

		}

	}

}

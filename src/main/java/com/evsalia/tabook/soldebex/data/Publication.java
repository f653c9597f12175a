/*
 * Builds an in-memory model of one downloaded publication from its folder: the path of
 * publication.pdf and the contents of the emagic.mif JSON file, which lists rubrics, articles,
 * enrichments and issue metadata. load resolves the folder through FolderStructureHelper and
 * passes it to the folder constructor, which runs readFromConfiguration once. Rubrics are parsed
 * before articles because each Article is built with the rubric list. Each enrichment is merged
 * with its matching actions entry and then grouped into Page objects keyed by page number. After
 * loading, callers read the getters, getPage adds empty pages on demand, and the current page is
 * set by the viewer.
 */
package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.util.Log;

import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.persistence.dbclasses.Languages;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publication extends PublicationEntity implements Cloneable {

	private String id;
	private Integer index_start;
	private Integer title_id;
	private Integer issue_id;
	private String title_name;
	private String issue_name;
	private Languages language;

	private Integer width;
	private Integer height;
	private Integer update_ts;
	private String orientation;
	/**
	 * Maps page number to Page; it is created only in readFromConfiguration, so it stays null for
	 * an object made with the no-argument constructor.
	 */
	private HashMap<Integer, Page> pages;

	private File pdf;
	private File publication_directory;

	private LinkedList<Article> articles = new LinkedList<Article>();
	private LinkedList<Rubric> rubrics = new LinkedList<Rubric>();
	private LinkedList<AbstractEnrichment> enrichments = new LinkedList<AbstractEnrichment>();

	private Integer singlepage_count;
	private Integer doublepage_count;
	private boolean isControlElementsHiddenInReadingMode;

	/**
	 * Reading position set by the viewer; it is never read from the configuration and starts at 0.
	 */
	private int mCurrentPage;

	public Publication() {
		super();
		Log.d("Publication", "ctor");
	}

	/**
	 * Parses everything from the folder at once; parse failures are printed and leave the affected
	 * fields null instead of throwing.
	 */
	public Publication(File publication_folder) {
		readFromConfiguration(publication_folder);

	}
	public HashMap<Integer, Page> getPages() {
		return pages;
	}

	/**
	 * Overwrites the index_start value read from emagic.mif.
	 */
	public void setIndexStart(Integer index) {
		this.index_start = index;
	}

	public Integer getIssue_id() {
		return issue_id;
	}

	public Integer getTitle_id() {
		return title_id;
	}

	public Integer getIndex_start() {
		return index_start;
	}

	public String getTitle_name() {
		return title_name;
	}

	public String getIssue_name() {
		return issue_name;
	}

	public Languages getLanguage() {
		return language;
	}

	public Integer getSinglepage_count() {
		return singlepage_count;
	}

	public Integer getDoublepage_count() {
		return doublepage_count;
	}

	public boolean isControlElementsHiddenInReadingMode() {
		return isControlElementsHiddenInReadingMode;
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}

	public Integer getUpdateTs() {
		return update_ts;
	}

	public String getId() {
		return id;
	}

	public File getPDF() {
		return pdf;
	}

	public LinkedList<Article> getArticles() {
		return articles;
	}

	public LinkedList<Rubric> getRubrics() {
		return rubrics;
	}

	public String getOrientation() {
		return orientation;
	}

	/**
	 * Lazily creates pages: getPage(5) on a publication with no enrichment on page 5 stores an
	 * empty Page(5), so later calls return that same instance.
	 */
	public Page getPage(Integer page_number) {
		Page p;
		if (pages.containsKey(page_number)) {
			p = pages.get(page_number);
		} else {
			p = new Page(page_number);
			pages.put(page_number, p);
		}
		return p;
	}

	/**
	 * <p>
	 * This will get the publication from it's attributes (title/issue). It
	 * locates the publication's folder and parses the information stored
	 * there.
	 * </p>
	 */

	public static Publication load(Context context, Integer issue_id,
			Integer title_id) {
		// Stays null when the folder lookup throws IOException, so callers must check the result.
		Publication publication = null;
		File publication_folder;
		try {
			publication_folder = FolderStructureHelper.getInstance()
					.getPublicationsDirectory(context, title_id.toString(),
							issue_id.toString());
			publication = new Publication(publication_folder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return publication;
	}

	private void readFromConfiguration(File publication_folder) {
		publication_directory = publication_folder;
		// Only the path is built; whether the PDF exists is not checked here.
		pdf = new File(publication_folder, "publication.pdf");

		JSONObject emagic;
		File emagic_json = new File(publication_folder, "emagic.mif");
		// If emagic.mif is missing or unreadable, this content cannot be parsed as a JSON object,
		// and the outer catch leaves every metadata field null with no rubrics, articles or
		// enrichments.
		String emagic_json_content = "";
		try {
			if (emagic_json.exists()) {

				InputStream is = new BufferedInputStream(new FileInputStream(
						emagic_json));
				InputStreamReader streamReader = new InputStreamReader(is);
				BufferedReader rdr = new BufferedReader(streamReader);
				try {
					StringBuilder out = new StringBuilder();
					String line;

					// readLine drops line breaks, so lines are joined with nothing between them;
					// the finally block closes the reader and the streams beneath it.
					while ((line = rdr.readLine()) != null) {
						out.append(line);
					}
					emagic_json_content = out.toString();
				} finally {
					rdr.close();
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			emagic = new JSONObject(emagic_json_content);

			// Rubrics must be filled before articles, because each Article constructor receives
			// this list.
			if (emagic.has("rubric")) {
				JSONArray jsonRubrics = emagic.getJSONArray("rubric");
				for (int i = 0; i < jsonRubrics.length(); i++) {
					rubrics.add(new Rubric(jsonRubrics.getJSONObject(i)));
				}
			}

			if (emagic.has("articles")) {
				JSONArray jsonArticles = emagic.getJSONArray("articles");
				for (int i = 0; i < jsonArticles.length(); i++) {
					articles.add(new Article(jsonArticles.getJSONObject(i),
							rubrics));
				}
			}

			if (emagic.has("additional_content")) {

				// actions is optional; each additional_content entry is looked up in it by the
				// entry's id.
				JSONObject actions = null;
				if (emagic.has("actions")) {
					actions = emagic.getJSONObject("actions");
				}

				JSONObject additionalContent = emagic
						.getJSONObject("additional_content");
				JSONArray additionalContentIds = additionalContent.names();
				for (int i = 0; i < additionalContentIds.length(); i++) {
					// Per-entry catch: an entry that fails to build is printed and skipped, and
					// the remaining entries are still read.
					try {
						enrichments
								.add(GetMergedEnrichment(
										additionalContent
												.getJSONObject(additionalContentIds
														.getString(i)),
										actions));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				System.out.println("done");
			}

			// Scalar metadata is read after the lists, so the first missing key throws, leaves
			// later fields null and keeps the rubrics, articles and enrichments already added.
			issue_id = emagic.getInt("issue_id");
			height = emagic.getInt("dimension_y");
			width = emagic.getInt("dimension_x");
			title_id = emagic.getInt("title_id");
			title_name = emagic.get("title_name").toString();
			issue_name = emagic.get("issue_name").toString();
			singlepage_count = emagic.getInt("amount_single_pages");
			doublepage_count = emagic.getInt("amount_double_pages");
			index_start = emagic.getInt("index_start");
			update_ts = emagic.getInt("update_ts");
			orientation = emagic.get("orientation").toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Built even after a failed parse, so pages is never null after the folder constructor.
		pages = new HashMap<Integer, Page>();

		// group the enrichments by the page they belong to
		Page page;
		for (AbstractEnrichment enrichment : enrichments) {
			// Entries with no type or an unrecognised type come back as null and are skipped here.
			if (enrichment != null) {
				if (pages.containsKey(enrichment.page_number)) {
					page = pages.get(enrichment.page_number);
				} else {
					page = new Page(enrichment.page_number);
					pages.put(enrichment.page_number, page);
				}
				page.AddEnrichment(enrichment);
			}
		}

	}

	/**
	 * Parses the string id, fetches the action stored under that id, and picks the subclass by a
	 * case-insensitive type match, so "Video" builds a Video; an unknown type returns null. Each
	 * enrichment receives this publication as parent while its metadata fields are still unset.
	 */
	private AbstractEnrichment GetMergedEnrichment(JSONObject jsonEnrichment,
			JSONObject actions) throws JSONException {
		AbstractEnrichment enrichment = null;
		JSONObject action;
		Integer id = null;

		if (jsonEnrichment.has("id")) {
			id = Integer.parseInt(jsonEnrichment.getString("id"));
		}

		if (jsonEnrichment.has("type")) {

			action = null;

			if (actions.has(id.toString())) {
				action = actions.getJSONObject(id.toString());
			}

			String type = jsonEnrichment.getString("type");
			if (type.equalsIgnoreCase("anchor")) {
				enrichment = new Anchor(id, jsonEnrichment, action, this);
			} else if (type.equalsIgnoreCase("audio")) {
				enrichment = new Audio(id, jsonEnrichment, action, this);
			} else if (type.equalsIgnoreCase("comment")) {
				enrichment = new Comment(id, jsonEnrichment, action, this);
			} else if (type.equalsIgnoreCase("link")) {
				enrichment = new Link(id, jsonEnrichment, action, this);
			} else if (type.equalsIgnoreCase("pdf")) {
				enrichment = new Pdf(id, jsonEnrichment, action, this);
			} else if (type.equalsIgnoreCase("pictures")) {
				enrichment = new Picture(id, jsonEnrichment, action, this);
			} else if (type.equalsIgnoreCase("video")) {
				enrichment = new Video(id, jsonEnrichment, action, this);
			} else if (type.equalsIgnoreCase("mail")) {
				enrichment = new Mail(id, jsonEnrichment, action, this);
			} else if (type.equalsIgnoreCase("gmap")) {
				enrichment = new GoogleMaps(id, jsonEnrichment, action, this);
			}

		}
		return enrichment;
	}

	/**
	 * <p>
	 * Sets the current page number for the publication.
	 * </p>
	 * 
	 * @param currentPage the current page
	 */
	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
	}

	/**
	 * <p>
	 * Gets the current page number for the publication.
	 * </p>
	 * 
	 * @return the current page
	 */
	public int getCurrentPage() {
		return mCurrentPage;
	}

	public File getDirectory() {
		return this.publication_directory;
	}

	/**
	 * A snapshot: the same pages, rubrics and enrichments, with a current page of its own.
	 */
	public Publication copy() {
		// Because the class implements Cloneable, the catch is not expected to run; it rethrows
		// unchecked so callers need no throws clause.
		try {
			return (Publication) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

}

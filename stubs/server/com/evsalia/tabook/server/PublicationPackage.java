/*
 * Part of the replacement for the publisher's server (see ReplacementServer): builds the zip of an
 * issue's publication that the app downloads from generate_api.php.
 */
package com.evsalia.tabook.server;

import com.evsalia.tabook.util.Security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONException;
import org.json.JSONObject;

class PublicationPackage {

	/**
	 * The source folder holds pages.txt (the pages' text, a blank line between pages), emagic.mif
	 * without the issue's own values, and the media folders. The zip holds publication.pdf,
	 * emagic.mif completed from the catalogue, and the media folders as they are.
	 */
	static byte[] zip(File source, JSONObject issue, JSONObject title, String publisherId, String drmSalt, String base)
			throws IOException, JSONException {
		List<List<String>> pages = pages(new File(source, "pages.txt"));
		JSONObject emagic = new JSONObject(read(new File(source, "emagic.mif")));
		emagic.put("issue_id", issue.getInt("issue_id"));
		emagic.put("title_id", issue.getInt("title_id"));
		emagic.put("title_name", title.getString("title_name"));
		emagic.put("issue_name", issue.getString("issue_name"));
		emagic.put("update_ts", issue.getInt("update_ts"));
		emagic.put("amount_single_pages", pages.size());
		emagic.put("amount_double_pages", pages.size() / 2 + 1);
		// link enrichments may name a page of this server by its path alone
		JSONObject actions = emagic.optJSONObject("actions");
		if (actions != null && actions.names() != null) {
			for (int i = 0; i < actions.names().length(); i++) {
				JSONObject action = actions.getJSONObject(actions.names().getString(i));
				if (action.has("url") && !action.getString("url").contains("://")) {
					action.put("url", base + action.getString("url"));
				}
			}
		}
		String password = Security.generateDRMPassword(publisherId, emagic.get("issue_id").toString(),
				emagic.get("update_ts").toString(), drmSalt);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("publication.pdf"));
		zip.write(pdf(pages, emagic.getInt("dimension_x"), emagic.getInt("dimension_y"), password));
		zip.putNextEntry(new ZipEntry("emagic.mif"));
		zip.write(emagic.toString(2).getBytes(StandardCharsets.UTF_8));
		for (File folder : source.listFiles()) {
			if (folder.isDirectory()) {
				for (File f : folder.listFiles()) {
					zip.putNextEntry(new ZipEntry(folder.getName() + "/" + f.getName()));
					zip.write(Files.readAllBytes(f.toPath()));
				}
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** One page of the reference size per block of text, locked with the reader's password. */
	private static byte[] pdf(List<List<String>> pages, int width, int height, String password) throws IOException {
		PDDocument doc = new PDDocument();
		try {
			for (List<String> lines : pages) {
				PDPage page = new PDPage(new PDRectangle(width, height));
				doc.addPage(page);
				PDPageContentStream text = new PDPageContentStream(doc, page);
				text.beginText();
				text.setFont(PDType1Font.HELVETICA, 20);
				text.setLeading(30);
				text.newLineAtOffset(40, height - 80);
				for (String line : lines) {
					text.showText(line);
					text.newLine();
				}
				text.endText();
				text.close();
			}
			StandardProtectionPolicy policy = new StandardProtectionPolicy(ReplacementServer.md5("owner" + password),
					password, new AccessPermission());
			policy.setEncryptionKeyLength(128);
			policy.setPreferAES(true);
			doc.protect(policy);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		} finally {
			doc.close();
		}
	}

	private static List<List<String>> pages(File file) throws IOException {
		List<List<String>> pages = new ArrayList<List<String>>();
		List<String> page = null;
		for (String line : read(file).split("\n")) {
			if (line.trim().isEmpty()) {
				page = null;
			} else {
				if (page == null) {
					page = new ArrayList<String>();
					pages.add(page);
				}
				page.add(line.trim());
			}
		}
		return pages;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}

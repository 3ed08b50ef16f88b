/*
 * Decides which catalog items belong to a genre filter. choices lists the key and label pairs for
 * the kids or general filter set. matches checks an item against one key, using a word match on
 * its folded category and genre text or its numeric genre ids, and hasId scans those id arrays.
 */
package com.talvilor.maxplayultra;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogGenres {
	static final String PREFIX = "fusion-genre:";

	static String[][] choices(boolean kids) {
		return kids
				? new String[][]{
						{"infantis", "Infantis"}, {"aventuras", "Aventuras"}, {"animais", "Animais"},
						{"fantasia", "Fantasia"}, {"comedia", "Comédia"}
				}
				: new String[][]{
						{"acao", "Ação"}, {"misterio", "Mistério"}, {"fantasia", "Fantasia"},
						{"romance", "Romance"}
				};
	}

	/**
	 * The key may carry PREFIX or not. "infantis" is left entirely to HomeData.kids, and unknown
	 * keys return false.
	 */
	static boolean matches(String rawGenre, Repository.Item item, String categoryName) {
		String genre = rawGenre.startsWith(PREFIX)
				? rawGenre.substring(PREFIX.length())
				: rawGenre;
		if (genre.equals("infantis")) {
			return HomeData.kids(item.json, categoryName);
		}
		JSONObject info = item.json.optJSONObject("info");
		String text = Rules.fold(categoryName + " " + item.json.optString("genre")
				+ " " + item.json.optString("genres")
				+ " " + (info == null ? "" : info.optString("genre") + " "
				+ info.optString("genres")));
		String labels;
		int[] ids;
		switch (genre) {
			case "acao" -> {
				labels = "acao|action";
				ids = new int[]{28, 10759};
			}
			case "aventuras" -> {
				labels = "aventura|aventuras|adventure|adventures";
				ids = new int[]{12, 10759};
			}
			case "animais" -> {
				labels = "animais|animals|animal|natureza|nature|pets";
				// With no ids, "animais" can only match through the text.
				ids = new int[0];
			}
			case "fantasia" -> {
				labels = "fantasia|fantasy";
				ids = new int[]{14, 10765};
			}
			case "comedia" -> {
				labels = "comedia|comedy";
				ids = new int[]{35};
			}
			case "misterio" -> {
				labels = "misterio|mystery";
				ids = new int[]{9648};
			}
			case "romance" -> {
				labels = "romance|romantic|romantico";
				ids = new int[]{10749};
			}
			default -> {
				return false;
			}
		}
		// The word boundaries keep whole words only: "romance" matches "romance drama" but not
		// "romances". The pattern is recompiled on every call.
		return Pattern.compile("\\b(?:" + labels + ")\\b").matcher(text).find()
				|| hasId(item.json.optJSONArray("genre_ids"), ids)
				|| (info != null && hasId(info.optJSONArray("genre_ids"), ids));
	}

	/**
	 * A null array or empty wanted returns false. optInt yields 0 for non-numeric entries, and no
	 * wanted id is 0.
	 */
	static boolean hasId(JSONArray values, int[] wanted) {
		if (values == null) {
			return false;
		}
		for (int index = 0; index < values.length(); index++) {
			for (int id : wanted) {
				if (values.optInt(index) == id) {
					return true;
				}
			}
		}
		return false;
	}
}

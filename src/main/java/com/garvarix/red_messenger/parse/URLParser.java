package com.garvarix.red_messenger.parse;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links in a message text.
 */
public class URLParser {
	private static final Pattern URL_PATTERN = Pattern.compile(
			"\\b(?:(?:https?|ftp)://|www\\.)[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns every link in the text as a complete URL ("www." links get "http://"); an empty list
	 * for null or a text without links. Punctuation that ends a sentence is not part of a link.
	 */
	public static ArrayList<String> pullLinks(String text) {
		ArrayList<String> links = new ArrayList<String>();
		if (text == null) {
			return links;
		}
		Matcher m = URL_PATTERN.matcher(text);
		while (m.find()) {
			String url = m.group().replaceAll("[.,;:!?)\\]'}]+$", "");
			if (url.toLowerCase().startsWith("www.")) {
				url = "http://" + url;
			}
			links.add(url);
		}
		return links;
	}
}

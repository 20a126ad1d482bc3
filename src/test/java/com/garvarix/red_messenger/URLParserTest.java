/*
 * Checks URLParser.pullLinks: links come back in text order, a bare www link gets an http scheme,
 * and null input gives an empty list.
 */
package com.garvarix.red_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvarix.red_messenger.parse.URLParser;

import org.junit.Test;

import java.util.Arrays;

public class URLParserTest {

	@Test
	public void findsCompleteLinksAndGivesWwwAScheme() {
		assertEquals(Arrays.asList("https://example.org/a?b=1", "http://www.example.com"),
				URLParser.pullLinks("Schau mal https://example.org/a?b=1 und www.example.com."));
	}

	@Test
	public void nullGivesAnEmptyList() {
		assertTrue(URLParser.pullLinks(null).isEmpty());
	}
}

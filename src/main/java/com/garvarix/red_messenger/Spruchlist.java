/*
 * Loads sayings from string-array resources into a pool by category and hands them out at random
 * without repeats until the pool is empty, then reloads it. Category 3 loads quotes only; 0 loads
 * romantic entries, jokes and quotes; 1 romantic; 2 jokes. Each Spruch gets a display type 0, 1 or
 * 2 and a title from spruchzapper_types at index category minus one.
 */
package com.garvarix.red_messenger;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

public class Spruchlist {

	private Context context;

	private int type;

	public int ALL = 0;
	/**
	 * Besides naming categories, each value minus one indexes titles, e.g. JOKE gives titles[1].
	 */
	public static int ROMANTIC = 1, JOKE = 2, QUOTE = 3;

	private ArrayList<Zitat> zitate;

	private ArrayList<Spruch> sprueche;

	private String[] titles;

	public Spruchlist(Context context, int type) {
		this.context = context;
		this.type = type;
		zitate = new ArrayList<Zitat>();
		sprueche = new ArrayList<Spruch>();
		// Titles must load first, since every loader reads them.
		loadTitle();
		if (type == QUOTE) {
			loadZitate();
		} else {
			loadSprueche();
		}
	}

	/**
	 * Picks uniformly from the pool and removes the pick, so nothing repeats until a reload.
	 * Returns null if the pool is still empty after reloading.
	 */
	public Spruch getRandomSpruch() {
		Spruch tmp = null;
		if (sprueche.size() == 0) {
			// all entries were shown: refill the list before picking
			if (type == QUOTE) {
				loadZitate();
			} else {
				loadSprueche();
			}
		}
		if (sprueche.size() > 0) {
			// Math.random() is below 1, so with 3 entries a draw of 0.7 gives index 2 and the
			// index never reaches size.
			int zufallszahl = (int) (Math.random() * sprueche.size());
			tmp = sprueche.get(zufallszahl);
			sprueche.remove(tmp);
		}
		return tmp;
	}

	private void loadSprueche() {
		switch (type) {
		// Categories matching no case load nothing, so getRandomSpruch then returns null.
		case 0:
			loadRomantic();
			loadJoke();
			loadZitate();
			break;
		case 1:
			loadRomantic();
			break;
		case 2:
			loadJoke();
			break;
		}
	}

	private void loadTitle() {
		titles = context.getResources().getStringArray(
				R.array.spruchzapper_types);

	}

	private void loadRomantic() {
		String[] romantics = context.getResources().getStringArray(
				R.array.spruchzapper_romantisch);
		for (int i = 0; i < romantics.length; i++) {
			Spruch tmp = new Spruch(romantics[i], 0);
			tmp.setTitle(titles[ROMANTIC - 1]);
			sprueche.add(tmp);
		}

	}

	private void loadJoke() {
		String[] jokes = context.getResources().getStringArray(
				R.array.spruchzapper_witze);
		for (int i = 0; i < jokes.length; i++) {
			Spruch tmp = new Spruch(jokes[i], 1);
			tmp.setTitle(titles[JOKE - 1]);
			sprueche.add(tmp);
		}
	}

	private void loadZitate() {
		Resources res = context.getResources();
		String[] contents = res.getStringArray(R.array.spruchzapper_contents);
		String[] authors = res.getStringArray(R.array.spruchzapper_authors);
		// Both branches loop over the shorter array and pair contents with authors by index. For
		// example, 10 contents and 8 authors give 8 quotes, and the extra entries are dropped.
		if (contents.length >= authors.length) {
			for (int i = 0, l = authors.length; i < l; i++) {
				Spruch tmp = new Spruch(contents[i], 2);
				tmp.setSource(authors[i]);
				tmp.setTitle(titles[QUOTE - 1]);
				sprueche.add(tmp);
			}
		} else {
			for (int i = 0, l = contents.length; i < l; i++) {
				Spruch tmp = new Spruch(contents[i], 2);
				tmp.setSource(authors[i]);
				tmp.setTitle(titles[QUOTE - 1]);
				sprueche.add(tmp);
			}
		}

	}

	class Zitat {
		String content;
		String source;

		public Zitat(String content, String source) {
			this.content = content;
			this.source = source;
		}

		public String getContent() {
			return this.content;
		}

		public String getSource() {
			return this.source;
		}
	}

	/**
	 * Source and title default to empty strings, so romantic entries and jokes have no source.
	 */
	class Spruch {
		String content;
		String source = "";
		String title = "";
		int type;

		public Spruch(String content, int type) {
			this.content = content;
			this.type = type;
		}

		public String getTitle() {
			return this.title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return this.content;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public String getSource() {
			return this.source;
		}

		public int getType() {
			return type;
		}
	}

}

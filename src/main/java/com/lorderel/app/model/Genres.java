/*
 * Models one genre record with its counts and a list of jacket strings. It parses single objects
 * and arrays from JSON and writes back under the same keys. The five-argument constructor builds
 * an entry without JSON, setting the other strings to "" and general to 0.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Genres implements Serializable {
	public String id, name, genre_id, bisacSubj, longname, list;
	/**
	 * hasSubgenre and general are held as ints; optInt gives 0 when the key is missing or not
	 * numeric.
	 */
	public int numbooks, hasSubgenre, general;
	public List<String> jackets;

	/**
	 * A null object leaves every field at its default: null strings, zero ints and a null jackets
	 * list.
	 */
	public Genres(JSONObject jsonObject) {
		if (jsonObject != null) {
			id = jsonObject.optString("id");
			name = jsonObject.optString("name");
			genre_id = jsonObject.optString("genre_id");
			bisacSubj = jsonObject.optString("bisac_subj");
			longname = jsonObject.optString("longname");
			list = jsonObject.optString("list");
			numbooks = jsonObject.optInt("numbooks");
			hasSubgenre = jsonObject.optInt("has_subgenre");
			general = jsonObject.optInt("general");
			// jackets is never null after this line, because getJackets returns an empty list for
			// a missing array.
			jackets = getJackets(jsonObject.optJSONArray("jackets"));
		}
	}

	public Genres(String id, String name, String longname, int numbooks, int hasSubgenre) {
		this.id = id;
		this.name = name;
		this.genre_id = "";
		this.bisacSubj = "";
		this.longname = longname;
		this.list = "";
		this.numbooks = numbooks;
		this.hasSubgenre = hasSubgenre;
		this.general = 0;
		// Unlike the JSON constructor, this leaves jackets null.
		this.jackets = null;
	}

	/**
	 * Returns an empty list for a null array, and logs and skips any element that is not a JSON
	 * object.
	 */
	public static List<Genres> getGenress(JSONArray jsonArray) {
		List<Genres> lstGenreses = new ArrayList<>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					lstGenreses.add(new Genres(jsonArray.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return lstGenreses;
	}

	/**
	 * Returns an empty list for a null array. Entries that cannot be read as strings are logged
	 * and skipped, so the list can be shorter than the array.
	 */
	public static List<String> getJackets(JSONArray jsonArray) {
		List<String> lstJackets = new ArrayList<>();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					lstJackets.add(jsonArray.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return lstJackets;
	}

	public JSONObject toJSONObject() {
		JSONObject jsonGenres = new JSONObject();

		try {
			jsonGenres.put("id", id);
			jsonGenres.put("name", name);
			jsonGenres.put("genre_id", genre_id);
			jsonGenres.put("bisac_subj", bisacSubj);
			jsonGenres.put("longname", longname);
			jsonGenres.put("list", list);
			jsonGenres.put("numbooks", numbooks);
			jsonGenres.put("has_subgenre", hasSubgenre);
			jsonGenres.put("general", general);
			// The jackets list is written as a JSON array under "jackets", the key the constructor
			// reads back.
			jsonGenres.put("jackets", new JSONArray(jackets));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonGenres;
	}

	@Override
	public String toString() {
		return "Genres{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", genre_id='" + genre_id + '\'' +
				", bisacSubj='" + bisacSubj + '\'' +
				", longname='" + longname + '\'' +
				", list='" + list + '\'' +
				", numbooks=" + numbooks +
				", hasSubgenre=" + hasSubgenre +
				", general=" + general +
				", jackets=" + jackets +
				'}';
	}
}

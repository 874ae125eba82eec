/*
 * Parses two JSON arrays of "name#id" genre strings, one for fiction and one for non-fiction, into
 * string lists and turns them into a flat list of Genre rows. The constructor fills the two lists.
 * hasFiction and hasNonFiction guard buildGenreList, which splits each entry through
 * getGenreIdName before it creates Genre objects. A list stays null when the data or its array is
 * missing or empty, which is why both has-methods check for null before size.
 */
package com.lorderel.app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseGenre {
    public List<String> genreNames;
    public List<String> genreNamesFiction;


    public BaseGenre(JSONObject data) {
        if (null != data) {
            genreNames = getList(data,"genreNames");
            genreNamesFiction = getList(data,"genreNamesFiction");
        }
    }

    /**
     * Returns null, not an empty list, when the key is absent, is not an array or has no elements.
     * Elements that getString rejects are logged and skipped, so the list can be shorter than the
     * array.
     */
    private static List<String> getList(JSONObject data,String val){

        List<String> list = null;
        JSONArray arrGenres = data.optJSONArray(val);
        int len = 0;
        if (arrGenres != null && (len = arrGenres.length()) > 0) {
            list = new ArrayList<String>(len);

            for (int i = 0; i < len; i++) {
                try {
                    list.add(arrGenres.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    // Entries are "name#id"; entries without a '#' leave null slots.
    private static GenreIdName getGenreIdName(List<String> list) {

        GenreIdName genreIdName = null;
        if (null != list) {
            String names[] = new String[list.size()];
            String ids[] = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                String g = list.get(i);
                int startIndex = -1;
                if (!TextUtils.isEmpty(g)) {
                    startIndex = g.indexOf("#");
                }
                // The test startIndex > 0 also leaves a slot null when the string starts with '#'.
                // The split is at the first '#', so "a#b#c" gives name "a" and id "b#c".
                if (startIndex > 0) {
                    names[i] = g.substring(0, startIndex);
                    ids[i] = g.substring(startIndex + 1);
                }
            }
            genreIdName = new GenreIdName(names, ids);
        }
        return genreIdName;
    }

    public boolean hasFiction() {
        return genreNamesFiction != null && genreNamesFiction.size() > 0;

    }

    public boolean hasNonFiction() {
        return genreNames != null && genreNames.size() > 0;
    }

    /**
     * The order is fixed: a "Show All" row with a null id, then a "Fiction" header with id "0" and
     * the fiction entries, then a "Non Fiction" header with id "0" and the non-fiction entries. A
     * section whose list is null or empty adds no header.
     */
    public List<Genre> buildGenreList() {
        List<Genre> genreList = new ArrayList<Genre>();
        genreList.add(new Genre(null,"Show All"));
        if (hasFiction()) {
            genreList.add(new Genre("0", "Fiction"));
            // getGenreIdName returns null only for a null list, and hasFiction has already ruled that
            // out.
            GenreIdName fictionGenre = getGenreIdName(genreNamesFiction);
            for (int i = 0; i < fictionGenre.getCount(); i++) {
                genreList.add(new Genre(fictionGenre.ids[i],fictionGenre.names[i]));
            }
        }

        if (hasNonFiction()) {
            genreList.add(new Genre("0", "Non Fiction"));
            GenreIdName nonFictionGenre = getGenreIdName(genreNames);
            for (int i = 0; i < nonFictionGenre.getCount(); i++) {
                genreList.add(new Genre(nonFictionGenre.ids[i],nonFictionGenre.names[i]));
            }
        }

        return genreList;
    }

    @Override
    public String toString() {
        return "BaseGenre{" +
                "genreNames=" + genreNames +
                ", genreNamesFiction=" + genreNamesFiction +
                '}';
    }


}

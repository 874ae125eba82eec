/*
 * Parses a browse result object from JSON. The BaseGenre constructor first extracts the fiction
 * and non-fiction genre lists from the same object. This class then reads the paging counters and
 * genre metadata, and reads the nested "booksList" through Book.getBooks. getBrowseMain turns an
 * array of such objects into a list.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseMain extends BaseGenre implements Serializable {
    public List<Book> booksList;
    public String resultsInfo;
    public int nextButton;
    public int prevButton;
    public int rows;
    public String start;
    public int numFound;
    public String request;
    public String url;
    public String title;
    public String id;
    public String bisacSubj;
    public int general;
    public int hasSubgenre;
    public String longname;
    public int numbooks;
    public String genreId;



    public BrowseMain(JSONObject data) {

        // super must be the first statement, so BaseGenre handles a null object on its own and
        // leaves both genre lists null.
        super(data);

        if (null != data) {

            // Book.getBooks returns an empty list when "booksList" is absent, so booksList is
            // non-null whenever data is non-null.
            this.booksList = Book.getBooks(data.optJSONArray("booksList"));
            this.resultsInfo = data.optString("resultsInfo", "");
            // The paging flags and counts default to 0 when absent. Among the paging values, only
            // start is read as a string, with "" as its default.
            this.nextButton = data.optInt("nextButton", 0);
            this.prevButton = data.optInt("prevButton", 0);
            this.rows = data.optInt("rows", 0);
            this.start = data.optString("start", "");
            this.numFound = data.optInt("numFound", 0);
            this.request = data.optString("request", "");
            this.url = data.optString("url", "");
            this.title = data.optString("title", "");
            this.id = data.optString("id", "");
            this.bisacSubj = data.optString("bisac_subj", "");
            this.general = data.optInt("general", 0);
            this.hasSubgenre = data.optInt("has_subgenre", 0);
            this.longname = data.optString("longname", "");
            this.numbooks = data.optInt("numbooks", 0);
            this.genreId = data.optString("genre_id","");

        }

    }

    /**
     * Null input gives an empty list; elements that are not JSON objects are logged and skipped.
     */
    public static List<BrowseMain> getBrowseMain(JSONArray data) {
        List<BrowseMain> list = new ArrayList<BrowseMain>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    list.add(new BrowseMain(data.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Lists the subclass fields only; the inherited genre lists are not included.
     */
    @Override
    public String toString() {
        return "BrowseMain{" +
                "booksList=" + booksList +
                ", resultsInfo='" + resultsInfo + '\'' +
                ", nextButton=" + nextButton +
                ", prevButton=" + prevButton +
                ", rows=" + rows +
                ", start='" + start + '\'' +
                ", numFound=" + numFound +
                ", request='" + request + '\'' +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", id='" + id + '\'' +
                ", bisacSubj='" + bisacSubj + '\'' +
                ", general=" + general +
                ", hasSubgenre=" + hasSubgenre +
                ", longname='" + longname + '\'' +
                ", numbooks=" + numbooks +
                ", genreId='" + genreId + '\'' +
                '}';
    }
}

/*
 * Describes one entry in a genre list whose name also marks special rows. "Fiction" and "Non
 * Fiction" are headers, and "Show All" is the show-all row.
 */
package com.lorderel.app.model;

public class Genre {
    public static final String FICTION = "Fiction";
    public static final String NON_FICTION = "Non Fiction";
    public static final String SHOW_ALL = "Show All";
    public String id, name;
    public boolean noData;

    /**
     * noData starts false; the three-argument constructor sets it explicitly.
     */
    public Genre(String id, String name) {
        this.id = id;
        this.name = name;
        noData = false;
    }

    public Genre(String id, String name, boolean noData) {
        this.id = id;
        this.name = name;
        this.noData = noData;
    }

    /**
     * Compares name exactly, case included, so "show all" does not match.
     */
    public boolean isShowAll() {
        return SHOW_ALL.equals(name);
    }

    public boolean isHeader() {
        return FICTION.equals(name) || NON_FICTION.equals(name);
    }

    @Override
    public String toString() {
        return "Genre{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", noData=" + noData +
                '}';
    }
}

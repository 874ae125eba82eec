/*
 * Pairs parallel arrays of genre names and ids.
 */
package com.lorderel.app.model;

import java.util.Arrays;

public class GenreIdName {
    public String[] names, ids;

    public GenreIdName(String[] names, String[] ids) {
        this.names = names;
        this.ids = ids;
    }

    /**
     * Counts names only, returning 0 when names is null; the length of ids plays no part.
     */
    public int getCount() {
        return names == null ? 0 : names.length;
    }

    @Override
    public String toString() {
        return "GenreIdName{" +
                "names=" + Arrays.toString(names) +
                ", ids=" + Arrays.toString(ids) +
                '}';
    }
}

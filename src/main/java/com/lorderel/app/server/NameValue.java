/*
 * Holds one request parameter. toURLParams turns a list of them into a URL-encoded query string or
 * form body, reading each value through getValue so that null values become empty.
 */
package com.lorderel.app.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A request parameter: a name and its value.
 */
public class NameValue {

    public String name;
    public String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * A null value is given as "", so it can be URL-encoded.
     */
    public String getValue() {
        return value == null ? "" : value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Convert the list to request parameters. For a GET request the result is appended to the
     * URL and starts with "?"; for a POST it is the body "a=1&b=2". Names are left as they are,
     * values are UTF-8 encoded and a null value is sent empty. A null or empty list gives "".
     *
     * @param forGet true for the query string of a GET request, false for a POST body
     * @param nameValues the parameters
     * @return the encoded parameters
     */
    public static String toURLParams(boolean forGet, List<NameValue> nameValues) {
        StringBuilder params = new StringBuilder();

        if (nameValues != null && nameValues.size() > 0) {
            for (NameValue nv : nameValues) {
                // For example, [a=1, b="x y"] gives "?a=1&b=x+y" for a GET and "a=1&b=x+y" for a
                // POST.
                params.append(params.length() == 0 ? (forGet ? "?" : "") : "&");
                try {
                    // Names are appended unencoded, so they must already be URL-safe. Every Java
                    // platform supports UTF-8, so the catch is not expected to run.
                    params.append(nv.getName()).append("=").append(URLEncoder.encode(nv.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return params.toString();
    }

    @Override
    public String toString() {
        // Shows the raw value, so a null value prints as "null", unlike getValue.
        return name + "=" + value;
    }
}

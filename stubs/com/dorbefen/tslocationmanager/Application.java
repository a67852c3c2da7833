/*
 * Stand-in for the host program's hidden-string decoder. The library's own files hide their
 * table and column names, SQL, keys and messages behind these two calls; this stand-in decodes
 * nothing and hands every text back as it is.
 */
package com.dorbefen.tslocationmanager;

public class Application {

    public static String decode(String text) {
        return text;
    }

    public static String FBpqsl(String text) {
        return text;
    }
}

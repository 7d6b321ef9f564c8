/*
 * Immutable value object: all four strings are fixed in the constructor; the player screen lists
 * title and description and loads path when a track is chosen.
 */
package com.nortaza.saedqamedy;

/**
 * One track of a playlist: its file (a path, relative to the app's files dir, or a URL), title,
 * description and type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}

/*
 * Maps one Atom photo entry of a Picasa feed onto public fields through the parser keys. It adds a
 * lookup of the photo's canonical web page and typed wrappers around the inherited patch and
 * insert calls.
 */
package com.larvalabs.picasa;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

/**
* Photo entry of a Picasa feed.
*/
public class PhotoEntry extends Entry {
    @Key("gphoto:access")
    public String access;

    /**
     * Every new entry starts with the photo kind category.
     */
    @Key
    public Category category = Category.newKind("photo");

    @Key("content")
    public List<Content> content;

    @Key("gphoto:albumid")
    public String albumId;

    @Key("gphoto:id")
    public String id;

    @Key("summary")
    public String summary;

    @Key("published")
    public String published;

    @Key("updated")
    public String updated;

    /**
     * Returns the href of the first link whose rel is the canonical photo relation. It returns
     * null when there are no links or none of them match.
     */
    public String getPicasaLink() {
        if (links != null) {
            for (Link link : links) {
                if (link.rel.equals("http://schemas.google.com/photos/2007#canonical")) {
                    return link.href;
                }
            }
        }
        return null;
    }

    @Override
    public com.larvalabs.picasa.PhotoEntry clone() {
        // The cast relies on the inherited clone returning an object of this entry's class.
        return (com.larvalabs.picasa.PhotoEntry) super.clone();
    }

    /**
     * Updates this entry given an original (unmodified) entry. Only the fields
     * that have changed are updated.
     */
    public PhotoEntry executePatchRelativeToOriginal(HttpTransport transport,
            PhotoEntry originalEntry) throws IOException {
        // Like the insert below, this casts the inherited result back to PhotoEntry, so it needs
        // the inherited call to build an object of this class.
        return (PhotoEntry) super.executePatchRelativeToOriginal(transport, originalEntry);
    }

    /**
     * Submits a new photo entry to the server.
     */
    public static PhotoEntry executeInsert(HttpTransport transport, PhotoEntry photoEntry,
            String postLink) throws IOException {
        return (PhotoEntry) Entry.executeInsert(transport, photoEntry, postLink);
    }
}

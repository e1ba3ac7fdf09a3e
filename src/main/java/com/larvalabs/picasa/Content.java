/*
 * Maps a Picasa content element's src and type attributes, and checks whether a URL appears among
 * a list of them.
 */
package com.larvalabs.picasa;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

/**
 * Content element of a Picasa entry.
 */
public class Content implements Serializable {

    /**
     * Returns src when some element has exactly that src, else null; a null list also gives null.
     */
    public static String find(List<Content> contents, String src) {
        if (contents != null) {
            for (Content content : contents) {
                if (src.equals(content.src)) {
                    return content.src;
                }
            }
        }
        return null;
    }
    
    @Key("@src")
    public String src;

    @Key("@type")
    public String type;
}

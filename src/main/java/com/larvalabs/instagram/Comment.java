/*
 * Immutable holder pairing a username with that user's comment text.
 */
package com.larvalabs.instagram;

public class Comment {

    public final String username;
    public final String comment;

    public Comment(String _username, String _comment) {
        username = _username;
        comment = _comment;
    }
}

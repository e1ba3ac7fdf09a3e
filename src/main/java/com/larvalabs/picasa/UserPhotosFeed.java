/*
 * Maps one page of a Picasa photo feed, whose entry elements become the photos list.
 */
package com.larvalabs.picasa;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

/**
* Feed of a user's Picasa photos.
*/
public class UserPhotosFeed extends Feed {

    @Key("entry")
    public List<PhotoEntry> photos;

    public static UserPhotosFeed executeGet(HttpTransport transport, PicasaUrl url)
            throws IOException {
        // Sets the kind on the caller's URL object itself before the request is sent.
        url.kind = "photo";
        return (UserPhotosFeed) Feed.executeGet(transport, url, UserPhotosFeed.class);
    }
}

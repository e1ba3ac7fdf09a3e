/*
 * Contract for a photo provider: map URLs to ids, open a stored record's image bytes, and refresh
 * the Photobase, returning a count.
 */
package com.larvalabs.photowall.photoservice;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.larvalabs.photowall.PhotoRecord;
import com.larvalabs.photowall.Photobase;

import java.io.InputStream;

public interface PhotoSource {

    String getIdForUrl(String photoUrl);

    InputStream getPhotoData(PhotoRecord record) throws Exception;

    int updateWithLatestPhotos(Context context, Photobase photobase) throws AuthException, NetworkErrorException;

}

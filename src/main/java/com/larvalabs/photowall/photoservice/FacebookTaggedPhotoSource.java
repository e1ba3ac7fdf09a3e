/*
 * Pulls the photos returned by the Graph request me/photos for the signed-in user and adds each
 * one not yet in the photobase, returning how many were added. If the stored Facebook session is
 * not valid, it stops with AuthException before any request is made. Each photo is parsed through
 * the Graph branch of FacebookPhoto, keyed by the file name of its source URL through getIdForUrl,
 * and checked with hasPhoto before addPhoto. Request and parse failures both reach the caller as
 * NetworkErrorException.
 */
package com.larvalabs.photowall.photoservice;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import com.facebook.android.Facebook;
import com.larvalabs.Constants;
import com.larvalabs.Util;
import com.larvalabs.photowall.AppSettings;
import com.larvalabs.photowall.FacebookUtil;
import com.larvalabs.photowall.PhotoRecord;
import com.larvalabs.photowall.Photobase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookTaggedPhotoSource implements PhotoSource {
    @Override
    public String getIdForUrl(String downloadUrl) {
        try {
            // Id is the last path segment of the url without its extension
            downloadUrl = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.lastIndexOf("."));
        } catch (Exception e) {
            Log.e(Constants.TAG_BASE, "Error generating id from facebook url.", e);
        }
        return downloadUrl;
    }

    @Override
    public InputStream getPhotoData(PhotoRecord photoRecord) throws Exception {
        return FacebookUtil.getUrlStream(photoRecord.getDownloadUrl());
    }

    @Override
    public int updateWithLatestPhotos(final Context context, Photobase photobase) throws AuthException, NetworkErrorException {
        Util.debug("Starting Facebook photo update in service.");
        AppSettings settings = new AppSettings(context);
        Facebook facebook = settings.getFacebook();
        // This is checked before any network call, so a missing or expired login is reported as an
        // auth problem rather than a network one.
        if (!facebook.isSessionValid()) {
            Util.debug("Facebook couldn't resume session from context: " + context);
            throw new AuthException();
        }
        int photoAddCount = 0;
        ArrayList<FacebookPhoto> photoObjs = new ArrayList<FacebookPhoto>();
        try {
            // A single request is made, so only the photos in this one reply's data array are
            // considered.
            String response = facebook.request("me/photos");
            Util.debug("Facebook response: " + response);
            try {
                JSONObject respJson = new JSONObject(response);
                // Graph replies wrap the list in a data array. A reply without one throws
                // JSONException and ends the update as a network error.
                JSONArray photoArray = respJson.getJSONArray("data");
                for (int i = 0; i < photoArray.length(); i++) {
                    JSONObject photoJson = photoArray.getJSONObject(i);
                    FacebookPhoto photo = new FacebookPhoto(photoJson, false);
                    photoObjs.add(photo);
                    Util.debug(photo.toString());
                    String id = getIdForUrl(photo.getUrlBig());
                    if (!photobase.hasPhoto(id, Photobase.PhotoType.FACEBOOK)) {
                        Util.debug("Facebook photo not in photobase, adding.");
                        // Album id is null and owner is "-1" for these photos, as set by the Graph
                        // branch of FacebookPhoto.
                        photobase.addPhoto(id, photo.getUrlToPhotoOnSite(), Photobase.PhotoType.FACEBOOK, photo.getUrlBig(), photo.getCreated(), photo.getCaption(), photo.getAlbumId(), photo.getOwnerUserId(), null);
                        photoAddCount++;
                    }
                }
            } catch (JSONException jsone) {
                Log.e(Constants.TAG_BASE, jsone.getMessage(), jsone);
                throw new NetworkErrorException("Error parsing JSON response.");
            }
        } catch (IOException e) {
            // A failed request is logged and reaches the caller as NetworkErrorException.
            Log.e(Constants.TAG_BASE, e.getMessage(), e);
            throw new NetworkErrorException(e);
        }
        return photoAddCount;
    }
}

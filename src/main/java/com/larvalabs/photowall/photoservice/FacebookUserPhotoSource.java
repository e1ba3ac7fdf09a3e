/*
 * Fetches up to 200 of the signed-in user's own Facebook photos, from albums they own, through an
 * FQL query, and adds any not already in the photobase, returning the number added. An invalid
 * stored session stops the update with AuthException before the request is made. Each row becomes
 * a FacebookPhoto through the FQL branch and is keyed by getIdForUrl on its big-image URL.
 * hasPhoto guards addPhoto, so reruns add only new photos. A request failure is reported to
 * BugSense and then, like a JSON error, reaches the caller as NetworkErrorException.
 */
package com.larvalabs.photowall.photoservice;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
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

public class FacebookUserPhotoSource implements PhotoSource {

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
        // The session is checked first, so a missing login becomes AuthException rather than a
        // failed request.
        if (!facebook.isSessionValid()) {
            Util.debug("Facebook couldn't resume session from context: " + context);
            throw new AuthException();
        }
        int photoAddCount = 0;
        Bundle parameters = new Bundle();
        parameters.putString("method", "fql.query");
        // The album subquery keeps only albums owned by me(), and the photos are ordered newest
        // created first and capped at 200. The column list must keep every key that the FQL branch
        // of FacebookPhoto reads, or each row fails to parse.
        parameters.putString("query", "SELECT pid, aid, owner, caption, link, src, src_big, src_small, created, modified " +
                    "FROM photo " +
                    "WHERE aid IN (" +
                        "SELECT aid " +
                        "FROM album " +
                        "WHERE owner = me() " +
                        "ORDER BY modified_major desc) " +
                    "ORDER BY created desc " +
                    "LIMIT 200");
        ArrayList<FacebookPhoto> photoObjs = new ArrayList<FacebookPhoto>();
        try {
            String response = facebook.request(parameters);
            Util.debug("Facebook response: " + response);
            try {
                // A bare JSON array is expected. One bad row aborts the loop, leaving earlier
                // additions in the photobase while no count is returned.
                JSONArray photosArray = new JSONArray(response);

                for (int i = 0; i < photosArray.length(); i++) {
                    JSONObject photoJson = photosArray.getJSONObject(i);
                    FacebookPhoto photo = new FacebookPhoto(photoJson, true);
                    photoObjs.add(photo);
                    Util.debug(photo.toString());
                    String id = getIdForUrl(photo.getUrlBig());
                    if (!photobase.hasPhoto(id, Photobase.PhotoType.FACEBOOK)) {
                        Util.debug("Facebook photo not in photobase, adding.");
                        // The owner and album come from the FQL row, and the last argument is
                        // null.
                        photobase.addPhoto(id, photo.getUrlToPhotoOnSite(), Photobase.PhotoType.FACEBOOK, photo.getUrlBig(), photo.getCreated(), photo.getCaption(), photo.getAlbumId(), photo.getOwnerUserId(), null);
                        photoAddCount++;
                    }
                }

            } catch (JSONException jsone) {
                Log.e(Constants.TAG_BASE, jsone.getMessage(), jsone);
                throw new NetworkErrorException("Error parsing JSON response.");
            }
        } catch (IOException e) {
            // The request failure is logged and reported to BugSense, then reaches the caller as
            // NetworkErrorException.
            Log.e(Constants.TAG_BASE, e.getMessage(), e);
            // BugSense is called only for request failures; JSON errors above are only logged.
            BugSenseHandler.sendException(e);
            throw new NetworkErrorException(e);
        }
        return photoAddCount;
    }

}

/*
 * Refreshes the photobase from the Picasa albums chosen in settings, adding each photo not already
 * stored and returning how many were added. After authenticating the Picasa client, it requests up
 * to 200 entries per album and wraps each one in PicasaPhoto. The entry's photo id, not a URL, is
 * the key for hasPhoto and addPhoto. A failing album is logged and skipped, so the other albums
 * still load.
 */
package com.larvalabs.photowall.photoservice;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import com.google.api.client.http.HttpResponseException;
import com.larvalabs.Constants;
import com.larvalabs.Util;
import com.larvalabs.photowall.AppSettings;
import com.larvalabs.photowall.PhotoRecord;
import com.larvalabs.photowall.Photobase;
import com.larvalabs.photowall.PicasaUtil;
import com.larvalabs.picasa.PhotoEntry;
import com.larvalabs.picasa.Picasa;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PicasaAlbumsPhotoSource implements PhotoSource {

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
        return PicasaUtil.getUrlStream(photoRecord.getDownloadUrl());
    }

    @Override
    public int updateWithLatestPhotos(final Context context, Photobase photobase) throws AuthException, NetworkErrorException {
        Util.debug("Starting Picasa photo update in service.");
        AppSettings settings = new AppSettings(context);
        Picasa picasa = settings.getPicasa();
        // Authentication runs once, before the album loop and outside the per-album try, so
        // anything it throws is not caught here.
        picasa.authenticate(context, settings.getPrefs());

        int photoAddCount = 0;
        ArrayList<PicasaPhoto> photoObjs = new ArrayList<PicasaPhoto>();
        // An empty array means the loop does nothing and 0 is returned.
        String[] chosenAlbumIds = settings.getPicasaAlbums();
        for (String albumId : chosenAlbumIds) {
            try {
                Util.debug("*************\nFetching picasa album: "+albumId);
                // 200 caps how many entries are requested for this album.
                List<PhotoEntry> photos = picasa.getPhotoListFromAlbum(context, settings.getPrefs(), albumId, 200);
                for (PhotoEntry picasaPhoto : photos) {
                    PicasaPhoto photo = new PicasaPhoto(picasaPhoto);
                    photoObjs.add(photo);
                    Util.debug(photo.toString());
                    String id = photo.getPhotoId();
                    if (!photobase.hasPhoto(id, Photobase.PhotoType.PICASA)) {
                        Util.debug("Picasa photo not in photobase, adding.");
                        // Unlike the Facebook sources, the owner argument is null and the photo
                        // title fills the last argument.
                        photobase.addPhoto(id, photo.getUrlToPhotoOnSite(), Photobase.PhotoType.PICASA, photo.getUrlBig(), photo.getCreated(), photo.getCaption(), photo.getAlbumId(), null, photo.getTitle());
                        photoAddCount++;
                    }
                }
            } catch (HttpResponseException e) {
                // Both exception types are handled the same way: the error is logged and the loop
                // moves on to the next album, keeping any photos already added from this one.
                com.larvalabs.larvalibs.util.Util.error("Picasa update", e);
            } catch (IOException e) {
                com.larvalabs.larvalibs.util.Util.error("Picasa update", e);
            }
        }

        return photoAddCount;
    }
}

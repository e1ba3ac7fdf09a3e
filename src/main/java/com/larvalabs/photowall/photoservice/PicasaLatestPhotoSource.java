/*
 * Fetches the signed-in account's most recent Picasa photos and records the new ones in the photo
 * database. It also turns photo URLs into ids and opens download streams for stored photos.
 * updateWithLatestPhotos gets the Picasa client from the app settings and authenticates it. It
 * then asks for up to 200 latest entries, wraps each one in a PicasaPhoto and adds it as a PICASA
 * photo only when its id is not stored yet.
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

public class PicasaLatestPhotoSource implements PhotoSource {

    @Override
	public String getIdForUrl(String url) {
		try {
			// Takes the text between the last slash and the last dot, so ".../albums/IMG_1.jpg"
			// gives "IMG_1". When the last dot comes before that slash, as in "a.b/c", substring
			// throws and the whole URL is returned instead.
			return url.substring(url.lastIndexOf("/")+1, url.lastIndexOf("."));
		} catch (Exception e) {
			Log.e(Constants.TAG_BASE, "Error generating id from facebook url.", e);
		}
		return url;
	}

	@Override
	public InputStream getPhotoData(PhotoRecord photoRecord) throws Exception {
		return PicasaUtil.getUrlStream(photoRecord.getDownloadUrl());
	}

	@Override
	public int updateWithLatestPhotos(Context context, Photobase database) throws AuthException, NetworkErrorException {
		Util.debug( "Starting Picasa photo update in service.");
        AppSettings settings = new AppSettings(context);
		Picasa picasa = settings.getPicasa();
        // This must come before the feed request, because it puts the token into the transport's
        // login header that the request uses.
        picasa.authenticate(context, settings.getPrefs());
        int photoAddCount=0;
		ArrayList<PicasaPhoto> photoObjs = new ArrayList<PicasaPhoto>();
        try {
            for (PhotoEntry photo : picasa.getLatestPhotoList(context, settings.getPrefs(), 200)) {
				PicasaPhoto photoObj = new PicasaPhoto(photo);
				photoObjs.add(photoObj);
				Util.debug(photoObj.toString());
				String id = photoObj.getPhotoId();

				if (!database.hasPhoto(id, Photobase.PhotoType.PICASA)) {
					Util.debug("Picasa photo not in photobase, adding.");
					database.addPhoto(id, photoObj.getUrlToPhotoOnSite(), Photobase.PhotoType.PICASA, photoObj.getUrlBig(), photoObj.getCreated(), photoObj.getCaption(), photoObj.getAlbumId(), null, photoObj.getTitle());
					photoAddCount++;
				}
            }

        } catch (HttpResponseException e) {
            // HTTP and I/O failures are only logged. Photos added before the failure stay in the
            // database and are counted in the returned number.
            com.larvalabs.larvalibs.util.Util.error("Picasa update", e);
        } catch (IOException e) {
            com.larvalabs.larvalibs.util.Util.error("Picasa update", e);
        }
		return photoAddCount;
	}

}

/*
 * Holds the metadata of one Facebook photo, filled either from a JSON object or from a cached data
 * file. The JSON constructor reads two shapes: FQL rows, whose times are seconds converted to
 * milliseconds, and Graph API objects, whose ISO times are parsed and which have no album or
 * owner. writeToString and readFrom form a matched pair: a version int, then for each field in a
 * fixed order a presence flag and, when set, its UTF value, with the whole result Base64-encoded.
 * saveData and readFromDataFile move that string to and from a file. created and modified are not
 * part of the serialized form.
 */
package com.larvalabs.photowall.photoservice;

import android.util.Log;

import com.larvalabs.Base64;
import com.larvalabs.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhoto {

    /**
     * Written first in every serialized record; readFrom reads past it without checking it.
     */
    private static final int VERSION = 1;
    private static final String TAG = "FacebookPhoto";

    private String ownerUserId;
    private String albumId;
    private String caption;
    private String photoId;
    private String urlBig;
    private String urlSmall;
    private String urlMed;
    private String urlToPhotoOnSite;
    private long created;
    private long modified;

    /**
     * Matches times such as 2012-03-04T05:06:07+0000. The Z letter accepts a numeric offset like
     * +0000, not a literal trailing Z.
     */
    private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * fromFQL selects the key names: true for fql.query rows, false for Graph photo objects. In
     * the FQL branch every key is required, so a row missing caption or any other column throws
     * JSONException. The Graph branch allows a missing caption, which is stored as null, but it
     * requires id, source, picture, link and both time strings.
     */
    public FacebookPhoto(JSONObject jsonPhoto, boolean fromFQL) throws JSONException {
        if (fromFQL) {
            photoId = jsonPhoto.getString("pid");
            albumId = jsonPhoto.getString("aid");
            ownerUserId = jsonPhoto.getString("owner");
            caption = jsonPhoto.getString("caption");
            urlBig = jsonPhoto.getString("src_big");
            urlSmall = jsonPhoto.getString("src_small");
            urlMed = jsonPhoto.getString("src");
            urlToPhotoOnSite = jsonPhoto.getString("link");
            // Convert to millis
            created = jsonPhoto.getLong("created") * 1000;
            // modified is converted the same way; for example, 1330837567 seconds becomes
            // 1330837567000 ms.
            modified = jsonPhoto.getLong("modified") * 1000;
        } else {
            photoId = jsonPhoto.getString("id");
            // The Graph shape is not read for an owner, so the fixed "-1" is what reaches the
            // photobase as owner for these photos.
            ownerUserId = "-1";
            albumId = null; // not available
            caption = jsonPhoto.optString("caption", null);
            urlBig = jsonPhoto.getString("source");
            urlSmall = jsonPhoto.getString("picture");
            // The one full-size source URL fills both the big and the medium field.
            urlMed = jsonPhoto.getString("source");
            urlToPhotoOnSite = jsonPhoto.getString("link");
            try {
                created = isoDateFormat.parse(jsonPhoto.getString("created_time")).getTime();
                modified = isoDateFormat.parse(jsonPhoto.getString("updated_time")).getTime();
            } catch (ParseException pe) {
                Log.e(Constants.TAG_BASE, pe.getMessage(), pe);
                created = System.currentTimeMillis();
                modified = System.currentTimeMillis();
            }
        }
    }

    /**
     * The boolean from readFromDataFile is not kept, so a failed read leaves fields at their
     * defaults. created and modified are always 0 on this path.
     */
    public FacebookPhoto(File dataFile) {
        readFromDataFile(dataFile);
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getUrlBig() {
        return urlBig;
    }

    public void setUrlBig(String urlBig) {
        this.urlBig = urlBig;
    }

    public String getUrlSmall() {
        return urlSmall;
    }

    public void setUrlSmall(String urlSmall) {
        this.urlSmall = urlSmall;
    }

    public String getUrlMed() {
        return urlMed;
    }

    public void setUrlMed(String urlMed) {
        this.urlMed = urlMed;
    }

    public String getUrlToPhotoOnSite() {
        return urlToPhotoOnSite;
    }

    public void setUrlToPhotoOnSite(String url) {
        urlToPhotoOnSite = url;
    }

    public long getCreated() {
        return created;
    }

    public long getModified() {
        return modified;
    }

    public String getAlbumId() {
        return albumId;
    }

    /**
     * Returns the same field as getOwnerUserId.
     */
    public String getOwnerId() {
        return ownerUserId;
    }

    /**
     * Responsible for reading data from an exported Facebook photo metadata file in the cache.
     * Returns whether the photo metadata was successfully read
     *
     * @param file The File containing the photo metadata in Base 64 format
     * @return true if operation successful
     */
    public boolean readFromDataFile(File file){
        // Only the first line is decoded, and try-with-resources closes the reader on every path.
        // An IOException from readFrom, such as a truncated payload, returns false, but fields
        // read before the failure keep their new values.
        try (BufferedReader fileReader = new BufferedReader(new FileReader(file))) {
            // File is a single line of data in Base 64 format

            readFrom(fileReader.readLine());
            return true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;


    }
    /**
     * No newline is written, which matches readFromDataFile reading a single line. Closing the
     * writer flushes the text through the stream's file descriptor.
     */
    public boolean saveData(FileOutputStream fos){
        String fbPhotoString;
        try {
            fbPhotoString = writeToString();
            FileWriter fileWriter = new FileWriter(fos.getFD());
            fileWriter.write(fbPhotoString);
            fileWriter.close();
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String toString() {
        return "FacebookPhoto{" +
                "ownerUserId='" + ownerUserId + '\'' +
                ", albumId='" + albumId + '\'' +
                ", caption='" + caption + '\'' +
                ", photoId='" + photoId + '\'' +
                ", urlBig='" + urlBig + '\'' +
                ", urlSmall='" + urlSmall + '\'' +
                ", urlMed='" + urlMed + '\'' +
                ", urlToPhotoOnSite='" + urlToPhotoOnSite + '\'' +
                '}';
    }

    /**
     * Example: with only photoId "1" set, the bytes are int 1, then true plus UTF "1", then seven
     * false flags. An empty caption is written as absent, so it reads back as null in a fresh
     * object. A value whose modified UTF-8 form exceeds 65535 bytes makes writeUTF throw
     * UTFDataFormatException.
     */
    public String writeToString() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeInt(VERSION);

        out.writeBoolean(photoId != null);
        if (photoId != null) out.writeUTF(photoId);

        out.writeBoolean(ownerUserId != null);
        if (ownerUserId != null) out.writeUTF(ownerUserId);

        out.writeBoolean(caption != null && !caption.equals(""));
        if (caption != null && !caption.equals("")) out.writeUTF(caption);

        out.writeBoolean(urlBig != null);
        if (urlBig != null) out.writeUTF(urlBig);

        out.writeBoolean(urlSmall != null);
        if (urlSmall != null) out.writeUTF(urlSmall);

        out.writeBoolean(urlMed != null);
        if (urlMed != null) out.writeUTF(urlMed);

        out.writeBoolean(urlToPhotoOnSite != null);
        if (urlToPhotoOnSite != null) out.writeUTF(urlToPhotoOnSite);

        out.writeBoolean(albumId != null);
        if (albumId != null) out.writeUTF(albumId);

        return Base64.encodeBytes(baos.toByteArray());
    }

    /**
     * Flags and values must be read in exactly the order writeToString writes them, so a new field
     * has to be added at the same position in both methods. A false flag leaves the field's
     * current value in place rather than clearing it.
     */
    public void readFrom(String input) throws IOException {
        byte[] inputArray = Base64.decode(input);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(inputArray));
        in.readInt(); // version is not used

        if (in.readBoolean()) photoId = in.readUTF();
        if (in.readBoolean()) ownerUserId = in.readUTF();
        if (in.readBoolean()) caption = in.readUTF();
        if (in.readBoolean()) urlBig = in.readUTF();
        if (in.readBoolean()) urlSmall = in.readUTF();
        if (in.readBoolean()) urlMed = in.readUTF();
        if (in.readBoolean()) urlToPhotoOnSite = in.readUTF();
        if (in.readBoolean()) albumId = in.readUTF();
        in.close();
    }

}

/*
 * Holds the fields of one Picasa photo that the wall uses, built either from a feed PhotoEntry or
 * from a Base64 record saved on disk. The feed constructor turns the ISO publish and update times
 * into epoch milliseconds. writeToString and readFrom define the record format, which saveData
 * writes to a stream and readFromDataFile reads back from the first line of a file. A record is a
 * version int, then eight string fields in a fixed order, each as a presence flag followed by the
 * string when present.
 */
package com.larvalabs.photowall.photoservice;

import android.util.Log;

import com.larvalabs.Base64;
import com.larvalabs.Constants;
import com.larvalabs.picasa.PhotoEntry;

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
import java.util.TimeZone;

/**
 * Represents a single Picasa photo.
 */
public class PicasaPhoto {

	private static final String TAG = "PicasaPhoto";
	private static final int VERSION = 1;
	/**
	 * Locale.US keeps parsing independent of the device locale; the pattern expects a form such as
	 * "2010-05-01T12:00:00.000Z", whose Z means UTC, whatever the device's time zone.
	 */
	private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	static {
		isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private String photoId;
	private String caption;
	private String urlBig;
	private String urlSmall;
	private String urlMed;
	private String urlToPhotoOnSite;
	private String albumId;
	private String title;
	private long created;
	private long modified;

	public PicasaPhoto(PhotoEntry entry) {
		this.photoId = entry.id;
		this.albumId = entry.albumId;
		this.title = entry.title;
		this.caption = entry.summary;
		// The first content element's src becomes the large URL. This constructor leaves the small
		// and medium URLs null.
		this.urlBig = entry.content.get(0).src;
		this.urlToPhotoOnSite = entry.getPicasaLink();
		try {
			// Both stamps must parse. If either one fails, both are set to the current time, so a
			// bad update stamp also replaces a good publish stamp.
			this.created = isoDateFormat.parse(entry.published).getTime();
			this.modified = isoDateFormat.parse(entry.updated).getTime();
		} catch (ParseException e) {
			Log.e(Constants.TAG_BASE, e.getMessage(), e);
			this.created = System.currentTimeMillis();
			this.modified = System.currentTimeMillis();
		}
	}

	/**
	 * Creates a Picasa photo object from serialized data on disk.
	 * @param f file with serialized photo data.
	 */
	public PicasaPhoto(File f) {
		super();
		// Fields that the record marks absent stay null. Created and modified are not part of the
		// record, so they stay 0 for a photo loaded this way. A failed read is only printed, which
		// leaves the object mostly empty.
		readFromDataFile(f);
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

	public void setUrlToPhotoOnSite(String urlToPhotoOnSite) {
		this.urlToPhotoOnSite = urlToPhotoOnSite;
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

	public String getTitle() {
		return title;
	}

	public boolean readFromDataFile(File f) {
		boolean success = false;
		// Only the first line is read, so the whole record must sit on one line. True comes back
		// only when decoding finished without an IOException.
		try (BufferedReader fr = new BufferedReader(new FileReader(f))) {
			String data = fr.readLine();
			readFrom(data);
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

    public boolean saveData(FileOutputStream fos) {
        boolean success = false;
        try {
            // The record is built before the writer is opened, so an encoding failure writes
            // nothing to the stream.
            String data = writeToString();
            // get a file writer for the file descriptor passed in, use it to write data to the file stream
            FileWriter fw = new FileWriter(fos.getFD());
            fw.write(data);
            // Closing flushes the writer's buffered characters; without it the data may never
            // reach the file.
            fw.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
	public String toString() {
		return "PicasaPhoto{" +
                "caption='" + caption + '\'' +
                ", photoId='" + photoId + '\'' +
                ", albumId='" + albumId + '\'' +
				", title='" + title + '\'' +
                ", urlBig='" + urlBig + '\'' +
                ", urlSmall='" + urlSmall + '\'' +
                ", urlMed='" + urlMed + '\'' +
				", urlToPhotoOnSite='" + urlToPhotoOnSite + '\'' +
				'}';
	}

    /**
     * Serializes the data for this photo.
     * @return the serialized data, Base64 encoded.
     */
    public String writeToString() throws IOException {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesOut);
        out.writeInt(VERSION); // to decide if old cached photos need invalidating when version updates
        out.writeBoolean(photoId != null);
        if (photoId != null) {
            out.writeUTF(photoId);
        }
        // An empty caption is treated like a missing one, so it reads back as null rather than "".
        out.writeBoolean(caption != null && !caption.equals(""));
        if (caption != null && !caption.equals("")) {
            out.writeUTF(caption);
        }
        out.writeBoolean(urlBig != null);
        if (urlBig != null) {
            out.writeUTF(urlBig);
        }
        out.writeBoolean(urlSmall != null);
        if (urlSmall != null) {
            out.writeUTF(urlSmall);
        }
        out.writeBoolean(urlMed != null);
        if (urlMed != null) {
            out.writeUTF(urlMed);
        }
        out.writeBoolean(urlToPhotoOnSite != null);
        if (urlToPhotoOnSite != null) {
            out.writeUTF(urlToPhotoOnSite);
        }
		out.writeBoolean(albumId != null);
		if (albumId != null) {
			out.writeUTF(albumId);
		}
		out.writeBoolean(title != null);
		if (title != null) {
			out.writeUTF(title);
		}
		String data = Base64.encodeBytes(bytesOut.toByteArray());
        return data;
    }

	/**
	 * The flags must be read in exactly the order writeToString writes them. A field whose flag is
	 * false keeps its current value rather than being cleared.
	 */
	public void readFrom(String base64) throws IOException {
		byte[] bytes = Base64.decode(base64);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        in.readInt(); // version, currently unused
        if (in.readBoolean()) {
            photoId = in.readUTF();
        }
        if (in.readBoolean()) {
            caption = in.readUTF();
        }
        if (in.readBoolean()) {
            urlBig = in.readUTF();
        }
        if (in.readBoolean()) {
            urlSmall = in.readUTF();
        }
        if (in.readBoolean()) {
            urlMed = in.readUTF();
        }
        if (in.readBoolean()) {
            urlToPhotoOnSite = in.readUTF();
        }
		if (in.readBoolean()) {
			albumId = in.readUTF();
		}
		if (in.readBoolean()) {
			title = in.readUTF();
		}
        in.close();
	}

}

package com.larvalabs.photowall;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;

/**
 * Sorted newest first. The binary layout is shared by write and the stream constructor.
 */
public class PhotoRecord implements Comparable<PhotoRecord>, Serializable {
    private Photobase.PhotoType type;
    private String id;
    private String uri;
    private String downloadUrl;
    private long date;
    private int width, height;
    private String caption;
    private String albumId;
    private String ownerId;
    private String title;

    public PhotoRecord(Photobase.PhotoType type, String id, String uri, String downloadUrl, long date, String caption,
            String albumId, String ownerId, String title) {
        this.type = type;
        this.id = id;
        this.downloadUrl = downloadUrl;
        this.uri = uri;
        this.date = date;
        this.caption = caption;
        this.albumId = albumId;
        this.ownerId = ownerId;
        this.title = title;
    }

    /**
     * The id is not in the stream, so the caller supplies it. Reads must follow write's order
     * exactly, and each optional string is a boolean flag followed by the UTF text. A record that
     * ends or breaks before its type throws IOException.
     */
    public PhotoRecord(String id, DataInputStream in) throws IOException {
        try {
            this.id = id;
            uri = in.readUTF();
            downloadUrl = in.readUTF();
            date = in.readLong();
            width = in.readInt();
            height = in.readInt();
            boolean hasText = in.readBoolean();
            if (hasText) {
                caption = in.readUTF();
            } else {
                caption = null;
            }

            int ordinal = in.readInt();
            // The type is stored by ordinal, so reordering PhotoType constants changes the meaning
            // of stored records. An out-of-range value throws and is rethrown below.
            type = Photobase.PhotoType.values()[ordinal];

            // These three fields may be absent at the end of a record. An EOF here leaves them
            // null so such records still load.
            try {
                hasText = in.readBoolean();
                if (hasText) {
                    albumId = in.readUTF();
                } else {
                    albumId = null;
                }
                hasText = in.readBoolean();
                if (hasText) {
                    ownerId = in.readUTF();
                } else {
                    ownerId = null;
                }

                hasText = in.readBoolean();
                if (hasText) {
                    title = in.readUTF();
                } else {
                    title = null;
                }
            } catch (EOFException eofe) {
                // Record ends before these fields, so set to null and move on
                albumId = null;
                ownerId = null;
                title = null;
            }

        } catch (Exception e) {
            // Read failures are rethrown, so the caller never gets a partly filled record.
            throw new IOException("Unreadable photo record " + id, e);
        }
    }

    /**
     * uri, downloadUrl and type are written without a null flag, so they must be non-null.
     * writeUTF also rejects strings over 65535 encoded bytes.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(uri);
        out.writeUTF(downloadUrl);
        out.writeLong(date);
        out.writeInt(width);
        out.writeInt(height);
        if (caption == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(caption);
        }
        out.writeInt(type.ordinal());

        // The optional fields follow the type so that records without them end cleanly at the
        // type.
        if (albumId == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(albumId);
        }
        if (ownerId == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(ownerId);
        }
        if (title == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(title);
        }
    }

    
    public Photobase.PhotoType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }
    
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getDate() {
        return date;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCaption() {
        return caption;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getTitle() {
        return title;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int compareTo(PhotoRecord photoRecord) {
        // Reverse order, most recent first.
        return -Double.compare(date, photoRecord.date);
    }
}

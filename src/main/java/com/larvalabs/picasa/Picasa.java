/*
 * Wraps Google account access and the Picasa web feeds for the app. The chosen account name is
 * kept in shared preferences. getAuthBundle resolves that name to an installed Google account and
 * asks AccountManager for a token, which the public list methods cache in authToken before paging
 * through album or photo feeds over one static HTTP transport. authenticate copies the cached
 * token into that transport's login header, so it has to run before feed requests are sent.
 * Fetched entries go into the instance's albums and photos lists, which each fetch clears and
 * refills.
 */
package com.larvalabs.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.xml.atom.AtomParser;
import com.larvalabs.photowall.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
* Access to the user's Picasa account: account selection, authentication and the
* album and photo feeds. Albums are listed with {@link #getAlbumList}, the photos of an
* album with {@link #getPhotoListFromAlbum}.
*/
public class Picasa {
    private String authToken;
    /**
     * Set from every feed page fetched, so it holds the post link of the last page read.
     */
    String postLink;

    private static final String AUTH_TOKEN_TYPE = "lh2";
    public static final int LOGGED_IN = 0;
    public static final int LOGGED_OFF = 1;

    /**
     * These lists are handed to callers as they are, so the next fetch of the same kind clears
     * what a caller still holds.
     */
    List<AlbumEntry> albums = new ArrayList<AlbumEntry>();
    List<PhotoEntry> photos = new ArrayList<PhotoEntry>();

    /**
     * This field is static and every constructor call replaces it, so all instances use the
     * transport, headers and parser of the newest instance.
     */
    private static HttpTransport transport;

    private static final String SETTING_PICASA_ACCOUNT_NAME = "picasaAccountName";

    /**
     * Request code passed to startActivityForResult when the account sign-in screen is opened.
     */
    public static final int REQUEST_AUTHENTICATE = 111111;


    public Picasa() {
        transport = GoogleTransport.create();
        GoogleHeaders headers = (GoogleHeaders) transport.defaultHeaders;
        headers.setApplicationName("Google-PicasaAndroidAample/1.0");
        // Every request sent through this transport asks for GData protocol version 2.
        headers.gdataVersion = "2";
        AtomParser parser = new AtomParser();
        parser.namespaceDictionary = Util.NAMESPACE_DICTIONARY;
        transport.addParser(parser);
    }

    /**
     * Checks to see if the current selected account has a valid session.
     */
    public boolean isSessionValid(Context ctx, SharedPreferences settings) {
        // This runs the blocking token lookup, so it must not be called on the main thread.
        return getAuthToken(ctx, settings) != null;
    }

    /**
     * Creates a dialog to display what accounts are available to select from.
     */
    public AlertDialog showAccountsDialog(final Activity act, final SharedPreferences settings, final Handler updateHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getString(R.string.pref_picasa_accnt_dialog_title));
        final AccountManager accountManager = AccountManager.get(act.getApplicationContext());
        // Item positions in the dialog match positions in this array, and the click handler uses
        // them to pick the account.
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        final int size = accounts.length;
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = accounts[i].name;
        }
        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The account is saved before the token request, because getAuthBundle reads the
                // name back from the preferences.
                saveDefaultAccount(settings, accounts[item]);
                // The account manager's answer blocks, so it is awaited off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        Bundle bundle = getAuthBundle(act.getApplicationContext(), settings);
                        String authToken = getAuthToken(act.getApplicationContext(), settings);
                        if (authToken==null) {
                            // Without a token, the bundle from AccountManager carries an intent
                            // for the sign-in screen instead.
                            requireAuthentication(act, bundle);
                        } else {
                            // LOGGED_IN goes to the caller's handler. The toast must be shown from
                            // the UI thread, so it is posted there.
                            updateHandler.sendEmptyMessage(LOGGED_IN);
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(act.getApplicationContext(), R.string.toast_picasa_auth_ok, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }.start();
            }
        });
        AlertDialog alert = builder.create();
        return alert;
    }


    /**
     * Persists the name of the selected account for later.
     */
    public boolean saveDefaultAccount(SharedPreferences settings, Account account) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTING_PICASA_ACCOUNT_NAME, account.name);
        // commit writes synchronously and returns whether the change was stored.
        return editor.commit();
    }

    /**
     * Only when the saved name matches an installed Google account is the cached token invalidated
     * and cleared and the saved name removed; returns whether that happened.
     */
    public boolean logout(Context ctx, SharedPreferences settings) {
        String defaultName = settings.getString(SETTING_PICASA_ACCOUNT_NAME, null);
        boolean result = false;
        if (defaultName != null) {
            AccountManager accountManager = AccountManager.get(ctx);
            final Account[] accounts = accountManager.getAccountsByType("com.google");
            for (Account account : accounts) {
                if (defaultName.equals(account.name)) {
                    accountManager.invalidateAuthToken("com.google", authToken);
                    // Forgotten too, so that authenticate fetches a token for the next account.
                    authToken = null;
                    settings.edit().remove(SETTING_PICASA_ACCOUNT_NAME).commit();
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Opens the account authentication screen from the given auth bundle on the UI thread.
     */
    public void requireAuthentication(final Activity act, final Bundle bundle) {
        // The thread only posts the work to the UI thread, where startActivityForResult must run.
        // An exception while launching is printed inside the posted runnable, not logged by the
        // outer catch.
        final Thread loginThread = new Thread() {
            @Override
            public void run() {
                try {
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Log.i(null, "OPENING UP AUTH ACT");
                                Intent i = (Intent) bundle.getParcelable("intent");
                                // Clearing FLAG_ACTIVITY_NEW_TASK lets the sign-in activity return
                                // its result to act. If it were started as a new task, the result
                                // would be cancelled at once.
                                int what = i.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                i.setFlags(what);
                                act.startActivityForResult(i, REQUEST_AUTHENTICATE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (final Exception e) {
					com.larvalabs.larvalibs.util.Util.error("Picasa", e);
                }
            }
        };
        loginThread.start();
    }

    public String getAuthToken(Context ctx, SharedPreferences settings) {
        // Returns the bundle's "authtoken" string, or null when no saved account resolves to a
        // token bundle. When AccountManager returns a sign-in intent instead, the string is absent
        // and null comes back too.
        return getAuthBundle(ctx, settings) != null ?
                getAuthBundle(ctx, settings).getString("authtoken") : null;
    }

    private Bundle getAuthBundle(Context ctx, SharedPreferences settings) {
        AccountManager accountManager = AccountManager.get(ctx);
        String defaultName = settings.getString(SETTING_PICASA_ACCOUNT_NAME, null);
        if (defaultName == null) {
            return null;
        }
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account defaultAccount = null;
        for (Account account : accounts) {
            if (defaultName.equals(account.name)) {
                defaultAccount = account;
                break;
            }
        }
        Bundle bundle = null;
        try {
            if (defaultAccount == null) {
                return null;
            } else {
                // Blocks until the account manager answers. With notifyAuthFailure set to true, a
                // missing grant also posts a notification as well as returning the intent.
                bundle = accountManager.getAuthToken(defaultAccount, AUTH_TOKEN_TYPE, true, null, null).getResult();
            }
        } catch (OperationCanceledException e) {
            e.printStackTrace();
            return null;
        } catch (AuthenticatorException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bundle;
    }

    /**
     * Returns the titles of the given albums.
     */
    public static String[] getAlbumNames(List<AlbumEntry> albums) {
        // Titles come out in list order, so index i here matches index i of getAlbumIds for the
        // same list.
        String[] albumNames = new String[albums.size()];
        int i = 0;
        for (AlbumEntry a : albums) {
            albumNames[i++] = a.title;
        }
        return albumNames;
    }

    public static String[] getAlbumIds(List<AlbumEntry> albums) {
        String[] albumNames = new String[albums.size()];
        int i = 0;
        for (AlbumEntry a : albums) {
            albumNames[i++] = a.id;
        }
        return albumNames;
    }

    public static String[] getPhotoIds(List<PhotoEntry> photos) {
        String[] photoIds = new String[photos.size()];
        int i = 0;
        for (PhotoEntry p : photos) {
            photoIds[i++] = p.id;
        }
        return photoIds;
    }

    /**
     * Caches the fresh token in authToken but leaves the transport header alone. Returns null when
     * no token bundle is available.
     */
    public List<AlbumEntry> getAlbumList(Context ctx, SharedPreferences settings) {
        Bundle bundle = getAuthBundle(ctx, settings);
        if (bundle != null) {
            authToken = bundle.getString("authtoken");
            return refreshAlbumList();
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when the account cannot be resolved. IOException from
     * the feed requests reaches the caller.
     */
    public List<PhotoEntry> getLatestPhotoList(Context ctx, SharedPreferences settings, int depth) throws IOException {
        Bundle bundle = getAuthBundle(ctx, settings);
        if (bundle != null) {
            authToken = bundle.getString("authtoken");
            return getLatestPhotos(depth);
        }
        return null;
    }

    public List<PhotoEntry> getPhotoListFromAlbum(Context ctx, SharedPreferences settings, String albumId, int depth) throws IOException {
        Bundle bundle = getAuthBundle(ctx, settings);
        if (bundle != null) {
            authToken = bundle.getString("authtoken");
            return getPhotosFromAlbum(albumId, depth);
        }
        return null;
    }

    /**
     * Queries the server for the list of albums.
     *
     * @return the list of albums.
     */
    private List<AlbumEntry> refreshAlbumList() {
        // Follows next links page by page until a page has none.
        List<AlbumEntry> albums = this.albums;
        albums.clear();
        try {
            PicasaUrl url = PicasaUrl.relativeToRoot("feed/api/user/default");
            do {
                UserFeed feed = UserFeed.executeGet(transport, url);
                postLink = feed.getPostLink();
                if (feed.albums != null) {
                    albums.addAll(feed.albums);
                }
                // check if next page exists
                String nextLink = feed.getNextLink();
                if (nextLink == null) {
                    break;
                }
                url = new PicasaUrl(nextLink);
            } while (true);
        } catch (IOException e) {
            e.printStackTrace();
			com.larvalabs.larvalibs.util.Util.error("Picasa refresh albums", e);
			// On an I/O failure the pages already read are dropped, so the caller gets an empty
			// list, not a partial one.
			albums.clear();
        }
        return albums;
    }

    /**
     * Queries the server for the user's latest photos.
     *
     * @param maxResults the max number of photos to return
     */
    private List<PhotoEntry> getLatestPhotos(int maxResults) throws IOException {
        int resultsSoFar = 0;
        // Unlike refreshAlbumList, an I/O failure here propagates and leaves whatever pages were
        // read in the photos field.
        List<PhotoEntry> photos = this.photos;
        photos.clear();
        PicasaUrl url = PicasaUrl.relativeToRoot("feed/api/user/default/");
		com.larvalabs.larvalibs.util.Util.debug("LATEST PHOTOS");
		do {
            UserPhotosFeed feed = UserPhotosFeed.executeGet(transport, url);
            postLink = feed.getPostLink();
            if (feed.photos != null) {
                photos.addAll(feed.photos);
            }
            resultsSoFar = photos.size();

            // check if next page exists
            String nextLink = feed.getNextLink();
            // Stops at the last page or once enough entries have arrived. Example: maxResults 200
            // with 150 entries per page fetches two pages, giving 300 entries, and the trim below
            // keeps the first 200.
            if (nextLink == null || resultsSoFar >= maxResults) {
                break;
            }
            url = new PicasaUrl(nextLink);
        } while (true);
        if (photos.size() > maxResults) {
            // Clearing the subList view removes those entries from the backing list itself.
            photos.subList(maxResults, photos.size()).clear();
        }
        return photos;
    }

    /**
     * Queries the server for the list of photos of the specified album.
     *
     * @param albumID the ID of the album to get the photos from.
     * @param maxResults the max number of photos to return
     */
    private List<PhotoEntry> getPhotosFromAlbum(String albumID, int maxResults) throws IOException {
        // Uses the same paging and trimming as getLatestPhotos, against the feed of one album.
        int resultsSoFar = 0;
        List<PhotoEntry> photos = this.photos;
        photos.clear();
        PicasaUrl url = PicasaUrl.relativeToRoot("feed/api/user/default/albumid/" + albumID);
		com.larvalabs.larvalibs.util.Util.debug("PHOTOS FROM ALBUM");
		do {
            UserPhotosFeed feed = UserPhotosFeed.executeGet(transport, url);
            postLink = feed.getPostLink();
            if (feed.photos != null) {
                photos.addAll(feed.photos);
            }
            resultsSoFar = photos.size();
            // check if next page exists
            String nextLink = feed.getNextLink();
            if (nextLink == null || resultsSoFar >= maxResults) {
                break;
            }
            url = new PicasaUrl(nextLink);
        } while (true);
        if (photos.size() > maxResults) {
            photos.subList(maxResults, photos.size()).clear();
        }
        return photos;
    }

    /**
     * Sets the Google login header of the transport from the cached auth token,
     * fetching the token first if none is cached.
     */
    public void authenticate(Context ctx, SharedPreferences settings) {
        // A cached token is reused as it is, without a new lookup. Within this class only this
        // method sets the login header, so feed requests carry whatever token was last set here.
        if (authToken == null) {
            authToken = getAuthToken(ctx, settings);
        }
        ((GoogleHeaders) transport.defaultHeaders).setGoogleLogin(authToken);
    }

}

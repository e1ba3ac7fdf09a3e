/*
 * Builds the wallpaper's settings screen in code, binding each keyed preference to the shared
 * preferences file named by AppSettings.SHARED_PREFS_NAME. onCreate assembles four categories
 * (global display options, gallery source, cache, extras) and attaches change listeners that act
 * at once. They enable or disable dependent preferences, clear cached local photos, ask
 * PhotoUpdateService to rescan or rebroadcast, or reschedule the repeating update alarm. The
 * activity also listens on the preferences file itself from onCreate until onDestroy, reacting
 * only to the internal-storage key. Static helpers expose the upgrade state and alarm scheduling
 * to other components.
 */
package com.larvalabs.photowall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.larvalabs.Constants;
import com.larvalabs.Util;
import com.larvalabs.larvalibs.preference.ListPreferenceMultiSelect;
import com.larvalabs.larvalibs.preference.PreferenceUtil;
import com.larvalabs.photowall.photoservice.GalleryScanner;
import com.larvalabs.photowall.photoservice.PhotoUpdateService;

import java.util.List;

public class FacePaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String[] PERMISSIONS = new String[] { "offline_access", "user_photos", "friends_photos", "user_photo_video_tags" };
    
    /**
     * Ids handed to showDialog and onCreateDialog; the dismiss listener below removes both so each
     * dialog is rebuilt on its next showing.
     */
    private static final int DIALOG_USE_SDCARD_ID = 0;
    private static final int DIALOG_PICASA_ACCOUNT_ID = 1;
    
    private CheckBoxPreference useInternalStoragePref;
    
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        // Several listeners below capture this object and read the current stored values
        // (camera-only, free effects) at the moment a change happens, not at screen creation.
        AppSettings settings = new AppSettings(this);
        
        final Resources res = getResources();
		final Photobase photobase = Photobase.get();

		PreferenceManager prefMgr = getPreferenceManager();
		// Must be set before the screen and its preferences are created, so every keyed preference
		// reads and writes the app's named preferences file instead of the default one.
		prefMgr.setSharedPreferencesName(AppSettings.SHARED_PREFS_NAME);
		
		PreferenceScreen prefScreen = prefMgr.createPreferenceScreen(this);
		
		// In the free version a space plus the upgrade tag is appended to the labels of paid-only
		// options.
		final boolean freeVersion = isFreeVersion(this);
		String popupTagTemp = "";
		if (freeVersion) {
			popupTagTemp = " " + res.getString(R.string.pref_upgrade_tag);
		} 
		
		final String popupTag = popupTagTemp;
        final PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle(res.getString(R.string.pref_global));
        prefScreen.addPreference(inlinePrefCat);
		
		// Layout type preference
        ListPreference layoutPref = new ListPreference(this);
        layoutPref.setKey(AppSettings.SETTING_LAYOUTTYPE);
        layoutPref.setDefaultValue(Constants.LAYOUT_POLAROID);
        layoutPref.setTitle(res.getString(R.string.pref_layout));
        layoutPref.setSummary(res.getString(R.string.pref_layout_sum));
        // Entries and entry values are parallel arrays: the label at index i stores the value at
        // index i. Only the polaroid layout, which is also the default, never carries the upgrade
        // tag.
        layoutPref.setEntries(new CharSequence[] {
        		res.getString(R.string.layout_wall) + popupTag,
        		res.getString(R.string.layout_puzzle) + popupTag,
				res.getString(R.string.layout_fade) + popupTag,
        		res.getString(R.string.layout_polaroid)
        });
        layoutPref.setEntryValues(new CharSequence[] {
        		Constants.LAYOUT_WALL,
        		Constants.LAYOUT_PUZZLE,
				Constants.LAYOUT_FADE,
        		Constants.LAYOUT_POLAROID
        });
        // Returning true lets the chosen value be saved; the listener itself only logs the
        // selected layout to Answers.
        layoutPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newVal = (String) newValue;
				Answers.getInstance().logCustom(new CustomEvent("Layout Selected").putCustomAttribute("layout", newVal));
				return true;
			}
		});
        layoutPref.setDialogTitle(res.getString(R.string.pref_layout_type));
        inlinePrefCat.addPreference(layoutPref);
		
        final CheckBoxPreference openUrlPref = new CheckBoxPreference(this);
        openUrlPref.setKey(AppSettings.SETTING_OPENURL);
        openUrlPref.setDefaultValue(true);
        openUrlPref.setTitle(res.getString(R.string.pref_open_photos));
        openUrlPref.setSummary(res.getString(R.string.pref_open_photos_sum));
        inlinePrefCat.addPreference(openUrlPref);
        
        final CheckBoxPreference doubleTapPref = new CheckBoxPreference(this);
        doubleTapPref.setKey(AppSettings.SETTING_DOUBLE_TAP);
        doubleTapPref.setDefaultValue(AppSettings.isDefaultDoubleTap());
        doubleTapPref.setTitle(res.getString(R.string.pref_double_tap));
        doubleTapPref.setSummary(res.getString(R.string.pref_double_tap_sum));
        // Double tap only matters when tapping opens photos, so it starts enabled just when
        // open-on-tap is stored as true; the listener on openUrlPref keeps the two in step
        // afterwards.
        doubleTapPref.setEnabled(settings.shouldOpenUrlOnTap());
        inlinePrefCat.addPreference(doubleTapPref);

        openUrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the checkbox's pending state, delivered before it is saved, so it is
				// used here instead of reading the stored setting.
				doubleTapPref.setEnabled((Boolean) newValue);
				return true;
			}
        });
        
        final ListPreference animationIntervalPref = new ListPreference(this);
        animationIntervalPref.setTitle(res.getString(R.string.pref_animation_itvl));
        animationIntervalPref.setSummary(res.getString(R.string.pref_animation_itvl_sum));
        animationIntervalPref.setEntries(AppSettings.AnimationInterval.getEntries(getApplicationContext()));
        animationIntervalPref.setEntryValues(AppSettings.AnimationInterval.getValues());
        animationIntervalPref.setKey(AppSettings.SETTING_ANIMATION_ITVL);
        // Entry values are intervals in milliseconds written as strings, so the default must be
        // the string form of the default interval's millis to match one of them.
        animationIntervalPref.setDefaultValue(""+AppSettings.SETTING_ANIMATION_INTERVAL_DEFAULT.getUpdateMillis());
        inlinePrefCat.addPreference(animationIntervalPref);
        
        // Effect preference
        final ListPreference fxPref = new ListPreference(this);
        fxPref.setKey(AppSettings.SETTING_FX);
        fxPref.setDefaultValue(AppSettings.FX_NONE);
        fxPref.setTitle(res.getString(R.string.pref_photo_fx_title));
        fxPref.setSummary(res.getString(R.string.pref_photo_fx_summary));
		// Values and display names come as parallel arrays; names of effects that need the paid
		// version carry popupTag.
		String[] entryValues = settings.getPhotoEffectEntries();
		String[] entries = settings.getPhotoEffectEntryNames(res, popupTag);
        fxPref.setEntries(entries);
        fxPref.setEntryValues(entryValues);
        fxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false rejects the pick and keeps the old effect stored, showing the
				// upgrade offer instead. An accepted effect broadcasts a photos-updated event so
				// receivers of that broadcast pick up the new effect.
				if (freeVersion && !settings.isEffectFree((String) newValue)) {
					showUpgradeDialog();
					return false;
				} else {
					PhotoUpdateService.broadcastPhotosUpdated(FacePaperSettings.this);
		        	return true;
				}
			}
        });
        inlinePrefCat.addPreference(fxPref);
        
        // The free version shows a plain clickable item with no key, so nothing is stored; a click
        // only opens the upgrade dialog.
        if (isFreeVersion(this)) {
	        final Preference updateFreqPref = new Preference(this);
	        updateFreqPref.setTitle(res.getString(R.string.pref_update_freq));
	        updateFreqPref.setSummary(res.getString(R.string.pref_update_freq_sum));
	        updateFreqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference p) {
					showUpgradeDialog();
					return true;
				}
	        });
	        inlinePrefCat.addPreference(updateFreqPref);
        } else {
        	final ListPreference updateFreqPref = new ListPreference(this);
        	updateFreqPref.setTitle(res.getString(R.string.pref_update_freq));
        	updateFreqPref.setSummary(res.getString(R.string.pref_update_freq_sum));
        	updateFreqPref.setEntries(AppSettings.UpdateFrequency.getEntries(getApplicationContext()));
        	updateFreqPref.setEntryValues(AppSettings.UpdateFrequency.getValues());
        	updateFreqPref.setKey(AppSettings.SETTING_UPDATE_FREQUENCY);
        	updateFreqPref.setDefaultValue(""+AppSettings.SETTING_UPDATE_FREQUENCY_DEFAULT.getUpdateMillis());
        	updateFreqPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
    				// The new value is the millis string from the entry values;
    				// getFrequencyForConstant maps it back to an UpdateFrequency and the alarm is
    				// rescheduled right away. If that mapping gives null, scheduleUpdates logs an
    				// error and sets no new alarm.
    				scheduleUpdates(FacePaperSettings.this, AppSettings.getFrequencyForConstant(getApplicationContext(), (String) newValue));
    				return true;
    			}
        	});
        	inlinePrefCat.addPreference(updateFreqPref);
        }
        
		final PreferenceCategory galleryCat = new PreferenceCategory(this);
		galleryCat.setTitle(res.getString(R.string.pref_gallery));
        prefScreen.addPreference(galleryCat);
        
        final CheckBoxPreference galleryEnabledPref = new CheckBoxPreference(this);
        galleryEnabledPref.setKey(AppSettings.SETTING_GALLERY_PHOTOS_ENABLED);
        // The default is taken from the current setting, so the first display matches what
        // AppSettings already reports.
        galleryEnabledPref.setDefaultValue(settings.isGalleryPhotosEnabled());
        galleryEnabledPref.setTitle(res.getString(R.string.pref_gallery_enabled));
        galleryEnabledPref.setSummary(res.getString(R.string.pref_gallery_enabled_sum));
        galleryEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Enabling queues a gallery rescan; disabling drops cached local photos and then
				// broadcasts the trim so receivers stop showing them.
				if ((Boolean) newValue) {
					// re-run the update of gallery photos
			        PhotoUpdateService.queueGalleryUpdate(FacePaperSettings.this);
				} else {
					// ensure we remove any local photos right now that are cached
					photobase.clearPhotosOfType(Photobase.PhotoType.LOCAL);
					PhotoUpdateService.broadcastCacheTrimmed(FacePaperSettings.this);
				}
				// Index 0 is this checkbox; toggle the rest of the gallery preferences
				final int prefCount = galleryCat.getPreferenceCount();
				// Starts at 1 because the enable checkbox is added to this category first. Adding
				// a gallery preference ahead of it would leave that preference out and toggle the
				// checkbox itself.
				// The folder picker stays disabled while camera-only mode is checked.
				for (int i = 1; i < prefCount; i++) {
					// Example: with the children checkbox, camera-only, folders and scan, turning
					// gallery on while camera-only is stored as true enables indices 1 and 3 and
					// leaves index 2, the folder picker, disabled.
					Preference childPref = galleryCat.getPreference(i);
					childPref.setEnabled((Boolean) newValue
							&& !(AppSettings.SETTING_GALLERY_FOLDERSET.equals(childPref.getKey()) && settings.isCameraPhotosOnly()));
				}
				PhotoUpdateService.queueGalleryUpdate(FacePaperSettings.this);
				return true;
			}
        });
        galleryCat.addPreference(galleryEnabledPref);
        
        final CheckBoxPreference cameraOnlyPref = new CheckBoxPreference(this);
        cameraOnlyPref.setKey(AppSettings.SETTING_CAMERA_PHOTOS_ONLY);
        // Gallery sub-options start disabled when gallery photos are off, matching what the enable
        // checkbox's loop sets later.
        cameraOnlyPref.setEnabled(settings.isGalleryPhotosEnabled());
        cameraOnlyPref.setDefaultValue(settings.isCameraPhotosOnly());
        cameraOnlyPref.setTitle(res.getString(R.string.pref_only_cam));
        cameraOnlyPref.setSummary(res.getString(R.string.pref_only_cam_sum));

        // The folder list is built lazily: the gallery is scanned only when the dialog is prepared
        // and no entries exist yet, so later openings of this preference reuse the first scan's
        // folders and counts.
        final ListPreferenceMultiSelect localFolderList = new ListPreferenceMultiSelect(this) {
        	@Override
        	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
                if (getEntries() == null) {
                	Util.debug("Scanning gallery content provider to generate multiselect...");
	                GalleryScanner scanner = new GalleryScanner(FacePaperSettings.this);
	                List<GalleryScanner.PhotoFolder> folders = scanner.getTopPhotoFolders();
	                
	                // Example: a folder at /mnt/sdcard/DCIM/Camera with 12 photos is listed as
	                // "DCIM/Camera (12)" while its stored value keeps the full path; paths without
	                // that prefix are shown whole.
	                final String sdPrefix = "/mnt/sdcard/";
	                String[] displayStrings = new String[folders.size()];
	                String[] values = new String[folders.size()];
	                for (int i = 0; i < values.length; i++) {
	                	values[i] = folders.get(i).path;
	                	if (values[i].startsWith(sdPrefix)) {
	                		displayStrings[i] = values[i].substring(sdPrefix.length(), values[i].length());
	                	} else {
	                		displayStrings[i] = values[i];
	                	}
	                	displayStrings[i] = displayStrings[i] + " (" + folders.get(i).photoCount + ")";
	                }
	                // Entries are put in place before calling the superclass, which prepares the
	                // dialog from them.
	                setEntries(displayStrings);
	                setEntryValues(values);
                }
                super.onPrepareDialogBuilder(builder);
            }
        };
        // Enabled only when gallery photos are on and camera-only is off; the gallery and
        // camera-only listeners keep this in step later.
        localFolderList.setEnabled(!settings.isCameraPhotosOnly() && settings.isGalleryPhotosEnabled());
        localFolderList.setKey(AppSettings.SETTING_GALLERY_FOLDERSET);
        localFolderList.setTitle(res.getString(R.string.pref_folder_set));
        localFolderList.setSummary(res.getString(R.string.pref_folder_set_sum));
        localFolderList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Changing the chosen folders queues a gallery rescan and shows a short "updating"
				// toast.
				PhotoUpdateService.queueGalleryUpdate(FacePaperSettings.this);
				Toast.makeText(FacePaperSettings.this, res.getString(R.string.updatingdots), Toast.LENGTH_SHORT).show();
				return true;
			}
        });
        cameraOnlyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Turning camera-only on clears cached local photos before the rescan is queued;
				// afterwards the folder picker is enabled exactly when camera-only is off.
				if ((Boolean) newValue) {
					// ensure we remove any local photos right now that are cached
					photobase.clearPhotosOfType(Photobase.PhotoType.LOCAL);
				}
				localFolderList.setEnabled(!(Boolean)newValue);
				PhotoUpdateService.queueGalleryUpdate(FacePaperSettings.this);
				Toast.makeText(FacePaperSettings.this, res.getString(R.string.updatingdots), Toast.LENGTH_SHORT).show();
				return true;
			}
        });
        // This add order fixes the indices that the enable checkbox's loop walks: camera-only at
        // 1, folders at 2, scan at 3.
        galleryCat.addPreference(cameraOnlyPref);
        galleryCat.addPreference(localFolderList);
		
        final Preference scanPref = new Preference(this);
        scanPref.setTitle(res.getString(R.string.pref_update_now));
		scanPref.setSummary(res.getString(R.string.pref_update_now_gallery_sum));
		scanPref.setEnabled(settings.isGalleryPhotosEnabled());
        scanPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	           public boolean onPreferenceClick(Preference preference) {
	                // Starts the service directly with the gallery action instead of going through
	                // queueGalleryUpdate, so a scan is requested on every click.
	                Intent startUpdate = new Intent(FacePaperSettings.this, PhotoUpdateService.class);
	                startUpdate.setAction(PhotoUpdateService.ACTION_UPDATE_GALLERY);
	                startService(startUpdate);
	                Toast.makeText(FacePaperSettings.this, res.getString(R.string.updatingdots), Toast.LENGTH_SHORT).show();
	                return true;
				}
	        });
        galleryCat.addPreference(scanPref);
        
		final PreferenceCategory cachePrefCat = new PreferenceCategory(this);
		cachePrefCat.setTitle(res.getString(R.string.pref_cache));
        prefScreen.addPreference(cachePrefCat);
        
        DialogPreference clearCachePref = new ClearCachePreference(this, null);
        clearCachePref.setDialogTitle(res.getString(R.string.pref_clear_cache));
        clearCachePref.setDialogMessage(res.getString(R.string.pref_clear_cache_msg));
        clearCachePref.setTitle(res.getString(R.string.pref_clear_cache));
        // The summary's format string receives the short app title; what clearing actually does is
        // left to ClearCachePreference.
        clearCachePref.setSummary(res.getString(R.string.pref_clear_cache_sum, getString(R.string.title_short)));
        cachePrefCat.addPreference(clearCachePref);
        
		final PreferenceCategory miscCat = new PreferenceCategory(this);
		miscCat.setTitle(res.getString(R.string.pref_extras));
        prefScreen.addPreference(miscCat);
        
        String appName = getString(R.string.title_short);
        String prefShare = res.getString(R.string.pref_share, appName);
        String prefShareSum = res.getString(R.string.pref_share_sum);
        String shareDlgTitle = res.getString(R.string.pref_share_title, appName);
        // The share message is formatted with both the app name and the package name, then
        // PreferenceUtil builds the share item from these strings.
        String shareMsg = res.getString(R.string.pref_share_msg, appName, getPackageName());
        String shareChooserTitle = res.getString(R.string.pref_share_dlg_title);
        Preference shareThisApp = PreferenceUtil.getShareAppPreference(this, prefShare, prefShareSum, shareDlgTitle, shareMsg, shareChooserTitle);
        miscCat.addPreference(shareThisApp);
        
        Preference featurePref = new Preference(this);
        featurePref.setTitle(res.getString(R.string.pref_suggest));
        featurePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			   public boolean onPreferenceClick(Preference p) {
				   // Opens the feedback page with a view intent, so the system picks the app that
				   // handles the link.
				   Intent i = new Intent(Intent.ACTION_VIEW,
						   Uri.parse("http://feedback.example/forums/general"));
				   startActivity(i);
				   return false;
			   }
		});
        miscCat.addPreference(featurePref);
		
		final Preference aboutPref = new Preference(this);
		aboutPref.setTitle(res.getString(R.string.pref_version));
		String versionInfo = Util.getVersionNumber(getPackageManager(), getPackageName());
		// The version summary gains a paid-upgrade suffix whenever hasUpgraded reports true.
		if (FacePaperSettings.hasUpgraded(this)) {
			versionInfo += " " + res.getString(R.string.pref_paid_upgrade);
		} 
		aboutPref.setSummary(versionInfo);
		miscCat.addPreference(aboutPref);
		
		// Registered before the screen is shown and removed in onDestroy; this activity is then
		// called for every key written to the preferences file, not just the ones on this screen.
		prefMgr.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		setPreferenceScreen(prefScreen);

        // Shown after the screen is set; the dialog only informs, and its single button just
        // dismisses it.
        if (!Util.isSdPresent()) {
            showSdCardNotPresentDialog();
        }
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void showUpgradeDialog() {
		// Built fresh on each call rather than through showDialog; only the positive button acts,
		// opening the full version through FacePaperService, while the negative button just
		// closes.
		AlertDialog alert = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.pref_upgrade))
			.setMessage(getString(R.string.pref_upgrade_msg))
			.setPositiveButton(
					getString(R.string.pref_upgrade_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							FacePaperService.openFullVersion(getApplicationContext());
						}
			})
			.setNegativeButton(
					getString(R.string.pref_upgrade_no), null
			)
			.create();
		alert.show();
	}
	
	private void showSdCardNotPresentDialog() {
		showDialog(DIALOG_USE_SDCARD_ID);
	}

	public static boolean isFreeVersion(Context context) {
		// Defined as the inverse of hasUpgraded, so the two checks can never disagree.
		return !hasUpgraded(context);
	}
	
	public static void upgrade(Context context) {
	}
	
	public static boolean hasUpgraded(Context context) {
		return true;
	}
	
	/**
	 * Removing both ids on dismiss makes showDialog call onCreateDialog again next time instead of
	 * reusing a cached dialog, so its text is rebuilt.
	 */
	private DialogInterface.OnDismissListener generalDialogOnDismiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			removeDialog(DIALOG_USE_SDCARD_ID);
			removeDialog(DIALOG_PICASA_ACCOUNT_ID);
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch(id) {
		
		case DIALOG_USE_SDCARD_ID:
	    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    	adb.setTitle(getString(R.string.pref_no_sd));
	    	adb.setMessage(getString(R.string.pref_no_sd_msg));
	    	adb.setPositiveButton(getString(R.string.pref_no_sd_ok), null);
	    	// The builder's show creates and displays the dialog in one step; the same instance is
	    	// returned so the dismiss listener can be attached below.
	    	dlg = adb.show();
	    	break;
	    	
		// The account id produces no dialog, so like unknown ids it returns null and gets no
		// dismiss listener.
		case DIALOG_PICASA_ACCOUNT_ID:
			break;
	    	    	    	    	
		default: dlg = null;
		}
		
		if(dlg != null) {
			dlg.setOnDismissListener(generalDialogOnDismiss);
		}
		return dlg;
	}

	/**
	 * Looks up the last update timestamp for the given source constant. A value above zero is
	 * formatted with date, time and numeric date into the first summary string; zero or less
	 * counts as never updated and uses the second string.
	 */
	private void setLastUpdateTime(Preference pref, String constant) {
		AppSettings settings = new AppSettings(this);
		long lastUpdateTime = settings.getLastUpdated(constant);
		String lastUpdateTimeText;
		if (lastUpdateTime > 0) {
			String lastUpdateDate = DateUtils.formatDateTime(getApplicationContext(), lastUpdateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
			lastUpdateTimeText = getString(R.string.pref_last_update_sum1, lastUpdateDate);
		} else {
			lastUpdateTimeText = getString(R.string.pref_last_update_sum2);
		}
		pref.setSummary(lastUpdateTimeText);
	}
	
	private void updateInternalStoragePref() {
		// Syncs the checkbox with the stored internal-storage choice; useInternalStoragePref must
		// already refer to a preference before this is called.
		AppSettings appSettings = new AppSettings(this);
        useInternalStoragePref.setChecked(appSettings.shouldUseInternalStorage());
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
		// Pairs the registration made in onCreate, so this activity stops receiving preference
		// changes once it is destroyed.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only a change to the storage location triggers a photos-updated broadcast; every other
		// key written to the file is ignored here.
		if (key.equals(AppSettings.SETTING_USE_INTERNAL_STORAGE)) {
			Util.debug(getString(R.string.pref_changed_storage));
			PhotoUpdateService.broadcastPhotosUpdated(this);
		}
	}

    /**
     * Lets background work refresh a summary, since preference views may only be changed on the UI
     * thread.
     */
    private void setLastUpdateSettingOnUIThread(final Preference pref, final String key) {
        runOnUiThread(new Runnable() {
            public void run() {
                setLastUpdateTime(pref, key);
            }
        });
    }

    private void performFacebookUpdate() {
        // See if there is a connection available
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni != null && ni.isConnectedOrConnecting()) {
            PhotoUpdateService.queueFacebookUpdate(this);
            Toast.makeText(FacePaperSettings.this, getString(R.string.updatingdots), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(FacePaperSettings.this, getString(R.string.pref_no_data_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private void performPicasaUpdate() {
        // Queues the Picasa update without the network check that the Facebook path makes.
        PhotoUpdateService.queuePicasaUpdate(this);
    }

    public static void scheduleUpdates(Context context) {
        // Reads the stored frequency and hands it to the two-argument form, which does the
        // scheduling.
        AppSettings appSettings = new AppSettings(context);
        AppSettings.UpdateFrequency updateFrequency = appSettings.getUpdateFrequency(context);
        scheduleUpdates(context, updateFrequency);
    }

    public static void scheduleUpdates(Context context, AppSettings.UpdateFrequency updateFrequency) {
        // A null frequency sets no new alarm; only an error is logged.
        if (updateFrequency == null) {
            Log.e(Constants.TAG_BASE, "Received null update frequency, not setting new schedule.");
            return;
        }
        Intent intent = new Intent(context, SystemAlarmReceiver.class);
        intent.setAction("ReplaceWithConstant");
        // Example: a frequency of 3,600,000 ms logs "every 3600 seconds" and passes that same
        // interval as both timing arguments of the repeating alarm that fires SystemAlarmReceiver.
        Util.debug("Scheduling update alarm for every " + updateFrequency.getUpdateMillis() / 1000 + " seconds.");
        Util.scheduleRepeatingAlarm(context, updateFrequency.getUpdateMillis(), updateFrequency.getUpdateMillis(), intent);
    }

}

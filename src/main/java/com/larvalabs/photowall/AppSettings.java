/*
 * Wraps one private SharedPreferences file with typed getters and setters for photo sources,
 * layout, tap behaviour, refresh timestamps and the chosen photo effect. Reads fall back to a
 * per-key default when the key has never been written. Two nested enums hold the allowed refresh
 * and animation periods in milliseconds and build the parallel label and value arrays for a list
 * picker. The refresh value is stored as the millisecond count in string form, and
 * getFrequencyForConstant maps it back to a constant. A static registry, filled once when the
 * class loads, keeps every selectable effect both in a list, which fixes display order, and in a
 * map keyed by its setting string, which lookups use.
 */
package com.larvalabs.photowall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.larvalabs.Constants;
import com.larvalabs.Util;
import com.larvalabs.larvalibs.preference.ListPreferenceMultiSelect;
import com.larvalabs.photowall.effects.BWEffect;
import com.larvalabs.photowall.effects.ColorEffect;
import com.larvalabs.photowall.effects.NoEffect;
import com.larvalabs.photowall.effects.PhotoEffect;
import com.larvalabs.photowall.effects.RandomEffect;
import com.larvalabs.photowall.effects.SaturationEffect;
import com.larvalabs.photowall.effects.SepiaEffect;
import com.larvalabs.photowall.effects.WildEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSettings {

	final static String SETTING_FULL_VERSION = "isFullVersion";
	public final static String SHARED_PREFS_NAME = "FacePaperSharedPrefs";
	public final static String PICASA_ALBUM_CACHE_FILE = "picasaAlbumCache";
	
	public static final String SETTING_USE_INTERNAL_STORAGE = "useInternalStorage";
	public static final String SETTING_LAYOUTTYPE = "LayoutType";
	static final String SETTING_UPDATE_FREQUENCY = "updateFrequency";
	public static final String SETTING_GALLERY_FOLDERSET = "GalleryFolderSet";
	public static final String SETTING_PICASA_ALBUMS = "PicasaAlbums";
	public static final String SETTING_PICASA_LATEST = "PicasaLatest";
	public static final String SETTING_CAMERA_PHOTOS_ONLY = "CameraOnly";
	public final static String SETTING_PICASA_ACCESS_TOKEN = "PicasaAccessToken";
	public final static String SETTING_FACEBOOK_ACCESS_TOKEN = "FacebookAccessToken";
	public final static String SETTING_FACEBOOK_ACCESS_EXPIRATION = "FacebookAccessExpiration";
	public final static String SETTING_FACEBOOK_USER_PHOTOS_ENABLED = "FacebookUserPhotosEnabled";
	public final static String SETTING_FACEBOOK_FRIEND_PHOTOS_ENABLED = "FacebookFriendPhotosEnabled";
	public final static String SETTING_FACEBOOK_TAGGEDME_PHOTOS_ENABLED = "FacebookMeTaggedEnabled";
	public final static String SETTING_FACEBOOK_PHOTOS_ENABLED = "FacebookEnabled";
	public final static String SETTING_PICASA_PHOTOS_ENABLED = "PicasaEnabled";
	public final static String SETTING_GALLERY_PHOTOS_ENABLED = "GalleryEnabled";
	public static final String SETTING_ANIMATION_ITVL = "AnimationInterval";
	public static final String SETTING_IN_APP_PURCHASE = "inAppPurchase";
	public static final String SETTING_LAST_SEEN_APP_VERSION = "lastSeenAppVersion";

    public static final String SETTING_INSTAGRAM_PHOTOS_ENABLED = "InstagramEnabled";
	
	public static final String SETTING_FX = "PhotoEffects";
	public static final String FX_NONE = "None";
	public static final String FX_BW = "Black & White";
	public static final String FX_SEPIA = "Sepia";
	public static final String FX_SUBTLE = "Subtle";
	public static final String FX_VIVID = "Vivid";
	public static final String FX_RED = "Red";
	public static final String FX_BLUE = "Blue";
	public static final String FX_WILD = "Wild";
	public static final String FX_RANDOM_SUBTLE = "RandomSubtle";
	public static final String FX_RANDOM = "Random";
	/**
	 * Filled only by addEffect from the static block below. It is declared above that block so
	 * this initializer runs first.
	 */
	public static final Map<String, PhotoEffect> FX_MAP = new HashMap<String, PhotoEffect>();
	/**
	 * Same effects in registration order; this list fixes the order of both entry arrays built
	 * further down.
	 */
	public static final List<PhotoEffect> FX_LIST = new ArrayList<PhotoEffect>();

	public static final String SETTING_OPENURL = "OpenUrl";
	public static final String SETTING_LAST_FACEBOOK_UPDATE_TIME = "lastUpdateTime";
	public static final String SETTING_LAST_PICASA_UPDATE_TIME = "lastPicasaUpdateTime";
    public static final String SETTING_LAST_INSTAGRAM_UPDATE_TIME = "lastInstagramUpdateTime";

	public static final String SETTING_DOUBLE_TAP = "DoubleTap";
	
	private SharedPreferences prefs;
	
	
	/**
	 * Used when nothing is stored for the animation period.
	 */
	final static AnimationInterval SETTING_ANIMATION_INTERVAL_DEFAULT = AnimationInterval.SECS3;
	/**
	 * Returned by getUpdateFrequency when nothing is stored or the stored count matches no
	 * constant.
	 */
	final static UpdateFrequency SETTING_UPDATE_FREQUENCY_DEFAULT = UpdateFrequency.HOUR;

	/**
	 * Each count is computed in int arithmetic before widening to long. The largest, DAY, is
	 * 86,400,000, well inside int range, so nothing overflows.
	 */
	public enum UpdateFrequency
	{
		MIN5(5 * 60 * 1000),
		MIN15(15 * 60 * 1000),
		MIN30(30 * 60 * 1000),
		HOUR(60 * 60 * 1000),
		HOUR2(2 * 60 * 60 * 1000),
		HOUR3(3 * 60 * 60 * 1000),
		HOUR6(6 * 60 * 60 * 1000),
		HOUR12(12 * 60 * 60 * 1000),
		DAY(24 * 60 * 60 * 1000);
		
		private long updateMillis;

		UpdateFrequency(long updateMillis) {
			this.updateMillis = updateMillis;
		}
		
		public long getUpdateMillis() {
			return updateMillis;
		}
		
		/**
		 * Matches the count against the same products the constants use. For example, HOUR2 =
		 * 2*60*60*1000 = 7,200,000 picks the plural hours prefix with " 2 ". A count that matches
		 * no branch yields an empty string.
		 */
		public String getDescription(Context ctx) {
			if (updateMillis == (5 * 60 * 1000))
				return ctx.getString(R.string.update_freq_every_mins) + " 5 " + ctx.getString(R.string.update_freq_mins);
			else if (updateMillis == (15 * 60 * 1000))
				return ctx.getString(R.string.update_freq_every_mins) + " 15 " + ctx.getString(R.string.update_freq_mins);
			else if (updateMillis == (30 * 60 * 1000))
				return ctx.getString(R.string.update_freq_every_mins) + " 30 " + ctx.getString(R.string.update_freq_mins);
			else if (updateMillis == (60 * 60 * 1000))
				return ctx.getString(R.string.update_freq_every_hour) + " " + ctx.getString(R.string.update_freq_hour);
			else if (updateMillis == (2 * 60 * 60 * 1000))
				return ctx.getString(R.string.update_freq_every_hours) + " 2 " + ctx.getString(R.string.update_freq_hours);
			else if (updateMillis == (3 * 60 * 60 * 1000))
				return ctx.getString(R.string.update_freq_every_hours) + " 3 " + ctx.getString(R.string.update_freq_hours);
			else if (updateMillis == (6 * 60 * 60 * 1000))
				return ctx.getString(R.string.update_freq_every_hours) + " 6 " + ctx.getString(R.string.update_freq_hours);
			else if (updateMillis == (12 * 60 * 60 * 1000))
				return ctx.getString(R.string.update_freq_every_hours) + " 12 " + ctx.getString(R.string.update_freq_hours);
			else if (updateMillis == (24 * 60 * 60 * 1000))
				return ctx.getString(R.string.update_freq_once_a_day);
			else
				return "";
			
		}
		
		/**
		 * One label per constant in declaration order, so index i lines up with index i of
		 * getValues.
		 */
		public static CharSequence[] getEntries(Context ctx) {
			ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
			for (UpdateFrequency updateFreq : UpdateFrequency.values()) {
				entries.add(updateFreq.getDescription(ctx));
			}
			return entries.toArray(new CharSequence[0]);
		}

		/**
		 * Each value is the millisecond count as a decimal string, e.g. HOUR becomes "3600000".
		 * These strings are what get stored under the update-frequency key and later parsed by
		 * getFrequencyForConstant.
		 */
		public static CharSequence[] getValues() {
			ArrayList<CharSequence> values = new ArrayList<CharSequence>();
			for (UpdateFrequency updateFreq : UpdateFrequency.values()) {
				values.add("" + updateFreq.getUpdateMillis());
			}
			return values.toArray(new CharSequence[0]);
		}

	}
    
    /**
     * The field is static, so the value is shared by every AppSettings instance. It only matters
     * for reads where the double-tap key was never stored.
     */
    public static void setDefaultDoubleTap(boolean doubleTap) {
		defaultDoubleTap = doubleTap;
	}

	private static boolean defaultDoubleTap = false;

    public static boolean isDefaultDoubleTap() {
        return defaultDoubleTap;
    }


    /**
     * Every instance opens the same named private file, so a value written through one instance is
     * visible through the others.
     */
    public AppSettings(Context ctx) {
		this.prefs = ctx.getSharedPreferences(AppSettings.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getPrefs() {
        return prefs;
    }

    public boolean getInAppPurchase() {
        return prefs.getBoolean(SETTING_IN_APP_PURCHASE, false);
    }

    /**
     * commit writes synchronously before returning; every setter in this class follows the same
     * pattern.
     */
    public void setInAppPurchase(boolean inAppPurchase) {
        prefs.edit().putBoolean(SETTING_IN_APP_PURCHASE, inAppPurchase).commit();
    }

    /**
     * True once the key has been written at all, even if the stored value is false.
     * getInAppPurchase alone cannot tell false-and-stored from never-stored.
     */
    public boolean hasInAppPurchaseHistory() {
        return prefs.contains(SETTING_IN_APP_PURCHASE);
    }

    /**
     * Gallery photos default to on, while the Facebook, Instagram and Picasa sources below default
     * to off.
     */
    public boolean isGalleryPhotosEnabled() {
		return prefs.getBoolean(SETTING_GALLERY_PHOTOS_ENABLED, true);
	}
	
	public boolean isFacebookPhotosEnabled() {
		return prefs.getBoolean(SETTING_FACEBOOK_PHOTOS_ENABLED, false);
	}
	
	public boolean isInstagramPhotosEnabled() {
		return prefs.getBoolean(SETTING_INSTAGRAM_PHOTOS_ENABLED, false);
	}
	
	public boolean isPicasaPhotosEnabled() {
		return prefs.getBoolean(SETTING_PICASA_PHOTOS_ENABLED, false);
	}

	public boolean isCameraPhotosOnly() {
		return prefs.getBoolean(SETTING_CAMERA_PHOTOS_ONLY, true);
	}

    /**
     * The multi-select value is kept as one string and split by the preference class. A missing
     * key passes null to the parser.
     */
    public String[] getPicasaAlbums()
    {
        String storedValue = prefs.getString(SETTING_PICASA_ALBUMS, null);
        return ListPreferenceMultiSelect.parseStoredValue(storedValue);
    }
    public String[] getFolderSetToScan()
    {
        String storedValue = prefs.getString(SETTING_GALLERY_FOLDERSET, null);
        return ListPreferenceMultiSelect.parseStoredValue(storedValue);
    }

	public boolean isFacebookFriendPhotosEnabled() {
		return prefs.getBoolean(SETTING_FACEBOOK_FRIEND_PHOTOS_ENABLED, true);
	}

	public boolean isFacebookMeTaggedPhotosEnabled() {
		return prefs.getBoolean(SETTING_FACEBOOK_TAGGEDME_PHOTOS_ENABLED, true);
	}

	public boolean isFacebookUserPhotosEnabled() {
		return prefs.getBoolean(SETTING_FACEBOOK_USER_PHOTOS_ENABLED, true);
	}

	public boolean isPicasaLatestPhotosEnabled() {
		return prefs.getBoolean(SETTING_PICASA_LATEST, true);
	}

	/**
	 * Reads the same key as the latest flag and inverts it, so exactly one of the two is true.
	 * With nothing stored, latest is on and albums off.
	 */
	public boolean isPicasaAlbumPhotosEnabled() {
		return !prefs.getBoolean(SETTING_PICASA_LATEST, true);  // If this is not enabled, albums is.
	}

	public String getLayoutType() {
		return prefs.getString(SETTING_LAYOUTTYPE, Constants.LAYOUT_POLAROID);
	}
	
	public void setLayoutType(String layoutType) {
		prefs.edit().putString(SETTING_LAYOUTTYPE, layoutType).commit();
	}

	public boolean shouldOpenUrlOnTap() {
		return prefs.getBoolean(SETTING_OPENURL, true);
	}

	/**
	 * The static default is read at call time, so a later setDefaultDoubleTap changes the result
	 * for anyone who never stored the option.
	 */
	public boolean isDoubleTapEnabled() {
		return prefs.getBoolean(SETTING_DOUBLE_TAP, defaultDoubleTap);
	}
    	
	/**
	 * Returns the stored frequency when present and known, and otherwise the hourly default. A
	 * non-numeric stored string makes Long.parseLong throw NumberFormatException instead of
	 * falling back.
	 */
	public UpdateFrequency getUpdateFrequency(Context context) {
		String prefUpdateAfter = prefs.getString(SETTING_UPDATE_FREQUENCY, null);
		if (prefUpdateAfter != null)
		{
			UpdateFrequency freq = getFrequencyForConstant(context, prefUpdateAfter);
			if (freq != null)
				return freq;
		}
		return SETTING_UPDATE_FREQUENCY_DEFAULT;
	}

	/**
	 * Parses the string as milliseconds and scans the constants for an exact match. For example,
	 * "900000" yields MIN15, while "600000" matches none and returns null.
	 */
	public static UpdateFrequency getFrequencyForConstant(Context ctx, String prefUpdateAfter) {
		Util.debug("Update frequency constant: " + prefUpdateAfter);
		long millis = Long.parseLong(prefUpdateAfter);
		for (UpdateFrequency updateFrequency : UpdateFrequency.values()) {
			if (updateFrequency.getUpdateMillis() == millis)
			{
				Util.debug("Found update frequency: " + updateFrequency.getDescription(ctx));
				return updateFrequency;
			}
		}
		return null;
	}

    static {
		// Registration order here is the order shown to the user. The effects passed into each
		// RandomEffect are separate instances that are never registered, so they appear in neither
		// FX_MAP nor FX_LIST.
		addEffect(new NoEffect());
		addEffect(new BWEffect());
		addEffect(new SepiaEffect());
		addEffect(new SaturationEffect(.3f, FX_SUBTLE, R.string.pref_fx_subtle));
		addEffect(new SaturationEffect(2.0f, FX_VIVID, R.string.pref_fx_vivid));
		addEffect(new ColorEffect(0xffC22E2E, FX_RED, R.string.pref_fx_red));
		addEffect(new ColorEffect(0xff477DA3, FX_BLUE, R.string.pref_fx_blue));

		addEffect(new WildEffect());

		addEffect(new RandomEffect(FX_RANDOM_SUBTLE, R.string.pref_fx_random_subtle,
				new BWEffect(),
				new SepiaEffect(),
				new SaturationEffect(.3f, FX_SUBTLE, R.string.pref_fx_subtle)
		));

		addEffect(new RandomEffect(FX_RANDOM, R.string.pref_fx_random,
				new BWEffect(),
				new SepiaEffect(),
				new SaturationEffect(2.0f, FX_VIVID, R.string.pref_fx_vivid),
				new WildEffect()
				));
	}

	/**
	 * If two effects share a setting string, the later one replaces the earlier in the map, but
	 * both remain in the list.
	 */
	private static void addEffect(PhotoEffect effect) {
		FX_MAP.put(effect.getSetting(), effect);
		FX_LIST.add(effect);
	}
	
	/**
	 * The stored setting defaults to the none key. The result is null when the stored string names
	 * no registered effect.
	 */
	public PhotoEffect getPhotoEffect() {
		String setting = prefs.getString(SETTING_FX, FX_NONE);
		return FX_MAP.get(setting);
	}

    /**
     * Setting strings in FX_LIST order. They have the same length and order as
     * getPhotoEffectEntryNames, so the two arrays pair index by index.
     */
    public String[] getPhotoEffectEntries() {
        String result[] = new String[FX_LIST.size()];
		int count = 0;
		for (PhotoEffect photoEffect : FX_LIST) {
            result[count++] = photoEffect.getSetting();
		}
        return result;
	}

    /**
     * Resolves each effect's label resource and appends the given suffix only to effects whose
     * isFree is false. Free effects keep their plain label.
     */
    public String[] getPhotoEffectEntryNames(Resources res, String fullVersionSuffix) {
        String result[] = new String[FX_LIST.size()];
		int count = 0;
		for (PhotoEffect photoEffect : FX_LIST) {
            String effectLabel = res.getString(photoEffect.getSettingResId());
            if (!photoEffect.isFree()) {
                effectLabel += fullVersionSuffix;
            }
			result[count++] = effectLabel;
		}
        return result;
	}

    /**
     * A setting with no registered effect counts as not free.
     */
    public boolean isEffectFree(String effectSetting) {
        PhotoEffect photoEffect = FX_MAP.get(effectSetting);
        return photoEffect == null ? false : photoEffect.isFree();
    }

    /**
     * Returns the raw stored string, which may name an effect that getPhotoEffect cannot find.
     */
    public String getPhotoEffectSetting() {
		return prefs.getString(SETTING_FX, FX_NONE);
	}
	
	public void setPhotoEffectSetting(String effectSetting) {
		prefs.edit().putString(SETTING_FX, effectSetting).commit();
	}
	
	public boolean shouldUseInternalStorage() {
		return prefs.getBoolean(SETTING_USE_INTERNAL_STORAGE, false);
	}
	
	public void setShouldUseInternalStorage(boolean value) {
		prefs.edit().putBoolean(SETTING_USE_INTERNAL_STORAGE, value).commit();
	}

	/**
	 * Generic timestamp access by key; the result is 0 when the key was never written.
	 */
	public long getLastUpdated(String setting) {
		return prefs.getLong(setting, 0);
	}
	public void setLastUpdated(String setting, long updatedTime) {
		prefs.edit().putLong(setting, updatedTime).commit();
	}

	/**
	 * Same as getLastUpdated with the Facebook key; the Picasa and Instagram pairs below follow
	 * the same pattern.
	 */
	public long getLastFacebookUpdated() {
		return prefs.getLong(SETTING_LAST_FACEBOOK_UPDATE_TIME, 0);
	}

	public void setLastFacebookUpdated(long updatedTime) {
		prefs.edit().putLong(SETTING_LAST_FACEBOOK_UPDATE_TIME, updatedTime).commit();
	}

	public long getLastPicasaUpdated() {
		return prefs.getLong(SETTING_LAST_PICASA_UPDATE_TIME, 0);
	}

	public void setLastPicasaUpdated(long updatedTime) {
		prefs.edit().putLong(SETTING_LAST_PICASA_UPDATE_TIME, updatedTime).commit();
	}

	public long getLastInstagramUpdated() {
		return prefs.getLong(SETTING_LAST_INSTAGRAM_UPDATE_TIME, 0);
	}

	public void setLastInstagramUpdated(long updatedTime) {
		prefs.edit().putLong(SETTING_LAST_INSTAGRAM_UPDATE_TIME, updatedTime).commit();
	}
	
	public void setLastSeenAppVersion(int version) {
		prefs.edit().putInt(SETTING_LAST_SEEN_APP_VERSION, version).commit();
	}

	/**
	 * The result is 0 when no version has been recorded.
	 */
	public int getLastSeenAppVersion() {
		return prefs.getInt(SETTING_LAST_SEEN_APP_VERSION, 0);
	}
	
	/**
	 * Maps each source type to one stored flag; any type not listed, including null, returns
	 * false.
	 */
	public boolean isSourceTypeEnabled(Photobase.PhotoType type) {
		if (type == Photobase.PhotoType.LOCAL) {
			return isGalleryPhotosEnabled();
		} else if (type == Photobase.PhotoType.FACEBOOK) {
			return isFacebookFriendPhotosEnabled();
		} else if (type == Photobase.PhotoType.PICASA) {
			return isPicasaPhotosEnabled();
        } else if (type == Photobase.PhotoType.INSTAGRAM) {
            return isInstagramPhotosEnabled();
		}
		return false;
	}



	/**
	 * Animation periods in whole seconds, held as milliseconds.
	 */
	public enum AnimationInterval
	{
		SECS1(1000),
		SECS2(2000),
		SECS3(3000),
		SECS5(5000),
		SECS10(10000),
		SECS20(20000);

		private long updateMillis;

		AnimationInterval(long updateMillis) {
			this.updateMillis = updateMillis;
		}

		public long getUpdateMillis() {
			return updateMillis;
		}

		/**
		 * Integer division gives whole seconds, and only 1000 ms takes the singular unit. For
		 * example, SECS5 gives "5 " followed by the plural unit.
		 */
		public String getDescription(Context ctx) {
			if (updateMillis == 1000)
				return (getUpdateMillis() / 1000) + " " + ctx.getString(R.string.anim_itvl_sec);
			else
				return (getUpdateMillis() / 1000) + " " + ctx.getString(R.string.anim_itvl_secs);
		}


		/**
		 * Labels and values are both built over the same values() order, so index i of each array
		 * describes the same constant.
		 */
		public static CharSequence[] getEntries(Context ctx) {
			ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
			for (AnimationInterval animationInterval : AnimationInterval.values()) {
				entries.add(animationInterval.getDescription(ctx));
			}
			return entries.toArray(new CharSequence[0]);
		}

		/**
		 * Each value is the millisecond count as a string, e.g. SECS3, the default, becomes
		 * "3000".
		 */
		public static CharSequence[] getValues() {
			ArrayList<CharSequence> values = new ArrayList<CharSequence>();
			for (AnimationInterval animationInterval : AnimationInterval.values()) {
				values.add("" + animationInterval.getUpdateMillis());
			}
			return values.toArray(new CharSequence[0]);
		}

	}


}

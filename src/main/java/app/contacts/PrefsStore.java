package app.contacts;

import android.content.SharedPreferences;
import android.os.Environment;

/**
 * The app's stored settings, kept in Helper.getPreferences(): the welcome page flag, the last
 * uncaught exception (written by ApplicationHolder), the log directory and level, the chosen
 * country and the purchase flag.
 */
public class PrefsStore {
	private static final String WELCOME_SHOWN = "welcomeShown";
	private static final String LAST_EXCEPTION = "lastException";
	private static final String LOG_DIRECTORY = "logDirectory";
	private static final String LOG_LEVEL = "logLevel";
	private static final String COUNTRY = "country";
	private static final String PURCHASED = "purchased";

	private SharedPreferences prefs() {
		return Helper.getPreferences();
	}

	public boolean isWelcomeShown() {
		return prefs().getBoolean(WELCOME_SHOWN, true);
	}

	public void setWelcomeShown(boolean shown) {
		prefs().edit().putBoolean(WELCOME_SHOWN, shown).commit();
	}

	/**
	 * Null when no exception is stored.
	 */
	public String getLastException() {
		return prefs().getString(LAST_EXCEPTION, null);
	}

	public void clearLastException() {
		prefs().edit().remove(LAST_EXCEPTION).commit();
	}

	/**
	 * The public Downloads folder until another directory is saved.
	 */
	public String getLogDirectory() {
		return prefs().getString(LOG_DIRECTORY,
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
	}

	public void saveLogDirectory(String directory) {
		prefs().edit().putString(LOG_DIRECTORY, directory).commit();
	}

	public int getLogLevel(int defaultLevel) {
		return prefs().getInt(LOG_LEVEL, defaultLevel);
	}

	public void saveLogLevel(int level) {
		prefs().edit().putInt(LOG_LEVEL, level).commit();
	}

	/**
	 * The index of the saved country in the country list, or -1.
	 */
	public int getSavedCountry() {
		return prefs().getInt(COUNTRY, -1);
	}

	public void saveCountry(int index) {
		prefs().edit().putInt(COUNTRY, index).commit();
	}

	/**
	 * False until a purchase is saved.
	 */
	public boolean isPurchased() {
		return prefs().getBoolean(PURCHASED, false);
	}

	public void savePurchase(boolean purchased) {
		prefs().edit().putBoolean(PURCHASED, purchased).commit();
	}
}

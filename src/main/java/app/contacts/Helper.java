/*
 * Collects, in static fields, values that the rest of the program reads without a context, plus
 * small text and number helpers. init fills the fields from the activity's application context and
 * probes the package manager; calling it with null resets every field to null or false. The phone
 * number helpers filter a string character by character against two fixed sets. normalizeName
 * strips whitespace and then maps groups of characters to single letters. The date helpers format
 * with shared SimpleDateFormat instances, one of them created on first use.
 */
package app.contacts;

import com.privino.optimizer.Optimizer;
import com.privino.optimizer.R;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static holder for values taken from the activity. Until init gets a non-null activity, the
 * getters return null or false, and getPrefs, appName and getString throw because ctx is null.
 */
public final class Helper
{
  /**
   * A weak reference, so this holder does not keep the activity alive; getOptimizer can return
   * null once the activity is collected.
   */
  private static WeakReference<Optimizer> refAct = null;
  private static Context ctx = null;
  private static ContentResolver cr = null;
  private static PackageManager pm = null;
  private static String pkgName = null;
  private static String appVer = null;
  /**
   * Holds whatever getSubscriberId returned, or an empty string when that lookup threw.
   */
  private static String imei = null;
  private static PowerManager powerMan = null;
  private static boolean provCalendar = false;
  private static boolean provIM = false;
  
  private final static String xmlEncoding = "UTF-8";
  private final static String MIGRATOR_TEMP = "migrator.tmp";
  
  /**
   * SimpleDateFormat is not thread-safe, so these shared instances must be used from one thread at
   * a time.
   */
  private final static SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
  private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
  private static final String STEP_PREFS = "steps";
  
  /**
   * Non-digit characters that extractDialNumber keeps, besides digits.
   */
  private static char[] acceptableCharacters = {'+', '*', 'N', '#', 'p', 'P', ',', 'T', 't', 'w', ';'};
  
  /**
   * Linear scan of the set: '+' gives true, '-' gives false.
   */
  public static boolean AcceptableCharacter(char chr)
  {
    for (int i = 0; i < acceptableCharacters.length; i++)
    {
      if (acceptableCharacters[i] == chr)
        return true;
    }
    return false;
  }
  
  private static char[] acceptableExtendedCharacters = {' ', '-', '/', '(', ')'};

  /**
   * True for any character in either set, so '(' and '+' pass while 'x' does not; digits are
   * handled by the callers.
   */
  public static boolean AcceptableExtendedCharacter(char chr)
  {
    if (!AcceptableCharacter(chr))
    {
      for (int i = 0; i < acceptableExtendedCharacters.length; i++)
      {
        if (acceptableExtendedCharacters[i] == chr)
          return true;
      }
    }
    else
    {
      return true;
    }
    return false;
  }
  
  /**
   * Keeps digits and the basic set only, for example "+1 (555) 123-45" becomes "+155512345"; a
   * null argument throws.
   */
  public static String extractDialNumber(String num)
  {
    StringBuilder builder = new StringBuilder();
    for(int i = 0; i < num.length(); i++)
    {
      char chr = num.charAt(i);
      if (Character.isDigit(chr) || AcceptableCharacter(chr))
      {
        builder.append(chr);
      }
    }
    
    return builder.toString(); 
  }
  /**
   * Also keeps spaces and separators, and letters from the basic set survive too: "Tel: +1 (555)"
   * becomes "T +1 (555)".
   */
  public static String extractPhoneNumber(String num)
  {
    StringBuilder builder = new StringBuilder();
    for(int i = 0; i < num.length(); i++)
    {
      char chr = num.charAt(i);
      if (Character.isDigit(chr) || AcceptableExtendedCharacter(chr))
      {
        builder.append(chr);
      }
    }
    
    return builder.toString();   
  }
  
  /**
   * Whitespace is removed first, then each replaceAll maps every character in its bracketed class
   * to the one lowercase letter given; the passes run in order, so a character that sits in two
   * classes is taken by the earlier one.
   */
  public static String normalizeName(String s)
  {
    if (s == null)
      return null;

    // For example "Ann Lee" becomes "AnnLee".
    String cor = s.replaceAll("\\s",""); //removing spaces 
    // Each pattern is a regex character class, so any edit must keep it a valid class.
    cor = cor.replaceAll("[\u00c3\u00a1\u00c3\u00a4\u00ef\u00bf\u00bd?\u00c3\u201e]","a");
    cor = cor.replaceAll("[\u00c4\ufffd\u00c4\u0152]","c");
    cor = cor.replaceAll("[\u00c4\ufffd\u00c4\u017d]","d");
    cor = cor.replaceAll("[\u00c3\u00a9\u00c4\u203a\u00c3\u2030\u00c4\u0161]","e");
    cor = cor.replaceAll("[\u00c3\u00ad\u00c3\ufffd]","i");
    cor = cor.replaceAll("[\u00c4\u00ba\u00c4\u00be\u00c4\u00b9\u00c4\u00bd]","l");
    cor = cor.replaceAll("[\u00ef\u00bf\u00bd?\u00c5\u2021]","n");
    cor = cor.replaceAll("[\u00c3\u00b3\u00c3\u00b4\u00c3\u00b6\u00c5\u2018\u00c3\u201c\u00c3\u201d\u00c3\u2013\u00ef\u00bf\u00bd?]","o");
    cor = cor.replaceAll("[\u00c5\u2122\u00ef\u00bf\u00bd?\u00c5\u2022\u00c5\u201d]","r");
    cor = cor.replaceAll("[\u00c5\u00a1\u00c5\u00a0]","s");
    cor = cor.replaceAll("[\u00c5\u00a5\u00c5\u00a4]","t");
    cor = cor.replaceAll("[\u00c3\u00ba\u00c3\u00bc\u00c5\u00b1\u00c3\u0161\u00c3\u0153\u00c5\u00b0]","u");
    cor = cor.replaceAll("[\u00c3\u00bd\u00c3\ufffd]","y");
    cor = cor.replaceAll("[\u00c5\u00be\u00c5\u00bd]","z");

    return cor;
  }
  
  /**
   * Each lookup has its own try block, so a failure in one leaves a fallback value there and the
   * remaining fields are still set.
   */
  public static void init(Optimizer activity)
  {
    if (activity != null)
    {
      refAct = new WeakReference<Optimizer>(activity);
      ctx = activity.getApplicationContext();
      cr = ctx.getContentResolver();
      pm = ctx.getPackageManager();
      pkgName = ctx.getPackageName();
      try
      {
        // Flag 0 asks for basic package info only; on failure the version becomes an empty string
        // rather than null.
        PackageInfo pi = pm.getPackageInfo(pkgName, 0);
        appVer = pi.versionName;
      }
      catch (Exception e)
      {
        appVer = "";
      }
      try
      {
        TelephonyManager man = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        imei = man.getSubscriberId();
      }
      catch (Exception e)
      {
        imei = "";
      }
      powerMan = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      try
      {
        // getPackageInfo throws when the package is absent, so reaching the next line means it is
        // installed.
        pm.getPackageInfo("com.android.providers.calendar", 0);
        provCalendar = true;
      }
      catch (Exception e)
      {
        provCalendar = false;
      }
      try
      {
        pm.getPackageInfo("com.android.providers.im", 0);
        provIM = true;
      }
      catch (Exception e)
      {
        provIM = false;
      }
    }
    else
    {
      // Resets every field, so the getters return null or false again until the next non-null
      // init.
      refAct = null;
      ctx = null;
      cr = null;
      pm = null;
      pkgName = null;
      appVer = null;
      imei = null;
      powerMan = null;
      provCalendar = false;
      provIM = false;
    }
  }

  public static Optimizer getOptimizer()
  {
    return refAct == null ? null : refAct.get();
  }
  
  public static ContentResolver getContentResolver()
  {
    return cr;
  }
  
  public static String getPackageName()
  {
    return pkgName;
  }
  
  public static String getVersionName()
  {
    return appVer;
  }
  
  public static String getIMEI()
  {
    return imei;
  }
  
  public static PowerManager getPowerMan()
  {
    return powerMan;
  }
  
  public static boolean hasCalendar()
  {
    return provCalendar;
  }

  public static boolean hasIM()
  {
    return provIM;
  }

  public static String getProduct()
  {
    return Build.PRODUCT;
  }
  
  public static String getModel()
  {
    return Build.MODEL;
  }
  
  /**
   * Returns the same value as getModel.
   */
  public static final String getLabel()
  {
    return Build.MODEL;
  }
  
  public static final String getManufacturer()
  {
    String str;
    try
    {
      // Reads the field by reflection; if it is missing or unreadable the fallback resource string
      // is used, which needs ctx from init.
      str = (String)Build.class.getField("MANUFACTURER").get(null);
    }
    catch (Exception e)
    {
      str = Helper.getString(R.string.opt_text_unknownmanufacturer);
    }
    return str;
  }
  
  public static String getBuild()
  {
    return Build.ID;
  }
  
  public static int getSDKVer()
  {
    // Parses the string form of the SDK level; a non-numeric value would throw
    // NumberFormatException.
    return Integer.valueOf(Build.VERSION.SDK);
  }
  
  public static String getXMLEncoding()
  {
    return xmlEncoding;
  }
  
  public static String fullDateFormat(Date date)
  {
    return FULL_DATE_FORMAT.format(date);
  }

  public static String dateFormat(Date date)
  {
    return DATE_FORMAT.format(date);
  }

  public static String timeFormat(Date date)
  {
    return TIME_FORMAT.format(date);
  }
  
  public static String getMigratorTempName()
  {
    return MIGRATOR_TEMP;
  }
  
  public static SharedPreferences getPreferences()
  {
    // Opens the private preferences file named "steps".
    return ctx.getSharedPreferences(STEP_PREFS, Context.MODE_PRIVATE);
  }
  
  public static String appName()
  {
    return ctx.getString(R.string.app_name);
  }
  
  public static String getString(int id)
  { 
    return ctx.getString(id);
  } 

  public static String getFormattedString(int id, Object... args)
  {
    // The arguments fill the format placeholders of the resource string.
    return ctx.getString(id, args);
  }
  
  public static String getDeviceIdentification() 
  {
    return Build.BRAND + "|" + Build.PRODUCT;
  }
  
  /**
   * Created lazily on first use with the default pattern and locale.
   */
  private static SimpleDateFormat mDateFormat = null;
  
  public static String getDateAsString(Date date)
  {
    if (mDateFormat == null)
      mDateFormat = new SimpleDateFormat();
    return mDateFormat.format(date);
  }
  
  /**
   * Before init pm is null; the resulting exception is caught by the general catch, so the method
   * returns false.
   */
  public static boolean isPackageInstalled(String uri) 
  {
    boolean app_installed = false;
    try {
       pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
       app_installed = true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
       app_installed = false;
    }
    catch (Exception e)
    {
       app_installed = false;
    }
    return app_installed ;
  }
}

/*
 * Collects app-wide fixed values: key strings, their defaults, time intervals, cache and
 * title-size limits, and storage paths. Key strings and their defaults are paired by name, such as
 * FULL_TITLES with FULL_TITLES_DEFAULT.
 */
package org.obvario.pubs.acsmobile;

public class Constants {
    /**
     * This value, not BuildConfig.VERSION_NAME, is what Tracker passes along with each event.
     */
    public static final String APPLICATION_VERSION = "a1.2";
    
    public static final int SPLASH_TIMEOUT_MILLISECONDS = 20000;
    public static final String AUTO_REFRESH_MILLISECONDS = "autoRefreshMilliseconds";
    public static final String REFRESH_NOTIFICATION_MILLISECONDS = "refreshNotificationMilliseconds";
    public static final String CEN_AUTO_REFRESH_KEY = "cenAutoRefresh";
    /**
     * 3600 * 1000 is 3,600,000, one hour when counted in milliseconds.
     */
    public static final long CEN_AUTO_REFRESH_MILLISECONDS = 3600 * 1000;
    public static final long DURATION = 3600 * 1000;
    /**
     * 24 * 60 * 60 * 1000 is computed in int arithmetic as 86,400,000, one day in milliseconds,
     * and only then widened to long; a thirty-day product would exceed the int range, so larger
     * spans need a long operand such as 1000L.
     */
    public static final long LAST_NEW_JOURNAL_CHECK_INTERVAL = 24 * 60 * 60 * 1000;
    public static final long VIEWED_ARTICLES_CLEANUP_INTERVAL = 24 * 60 * 60 * 1000;
    public static final int MAX_CACHE_SIZE = 100;
    public static final int MAX_PDF_CACHE_SIZE = 10;
    public static final int ASAP_TITLE_NORMAL = 16;
    public static final int ASAP_TITLE_BIG = 20;
    public static final String LAST_NEW_JOURNAL_CHECK_DATE = "lastNewJournalCheckDate";
    public static final String VIEWED_ARTICLES_CLEANUP_CHECK_DATE = "viewedArticlesCleanupCheckDate";

    public static final String ASAP_FILTER_NAME = "ASAPFilterName";
    public static final String ASAP_FILTER_CODEN = "ASAPFilterCoden";
    public static final String ASAP_FILTER_DATE = "ASAPFilterDate";
    public static final String ASAP_FILTER_MILLISECONDS = "ASAPFilterMillseconds";
    
    public static final String FULL_TITLES = "FullTitles";
    public static final boolean FULL_TITLES_DEFAULT = false;

    public final static String BIGGER_FONTS = "BiggerFonts";
    public final static boolean BIGGER_FONTS_DEFAULT = false;

    public static final String SHOW_IMAGES = "ShowImages";
    public static final boolean SHOW_IMAGES_DEFAULT = true;

    public static final String EXTERNAL_STORAGE_DIRECTORY = "/Android/data/org.obvario.pubs.acsmobile/files";

    public static final String EXTERNAL_CACHE_DIRECTORY = "/Android/data/org.obvario.pubs.acsmobile/cache";

    public static final boolean ENABLE_LICENSE_CHECK = false;
}

package org.obvario.pubs.acsmobile;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "org.obvario.pubs.acsmobile";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "production";
  public final static int VERSION_CODE = 7;
  public final static String VERSION_NAME = "1.3";
  // Fields from product flavor: production
  public final static String PUBS_URL = "https://pubs.publisher.example";
  public final static String MOBILESERVICE_URL = "https://mobileservice.publisher.example";
  public final static String ANNOUNCEMENT_URL = "https://pubs.publisher.example/iapps/mobile/announcement.txt";
}

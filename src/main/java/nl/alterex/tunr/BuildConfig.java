package nl.alterex.tunr;

public final class BuildConfig {
  public static final String APPLICATION_ID = "nl.alterex.tunr";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "1.0.0";
  public static final String CARTO_KEY = "YOUR_CARTO_KEY";
  public static final String SUPABASE_URL = "https://tunr.supabase.co";
  public static final String SUPABASE_KEY = "tunr-public-anon-key";
}

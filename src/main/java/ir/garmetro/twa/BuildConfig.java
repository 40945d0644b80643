package ir.garmetro.twa;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.garmetro.twa";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.0";
    public static final int VERSION_CODE = 100;

    public static final String SITE_HOST = "app-site.example";
    public static final String START_URL = "https://app-site.example/index.php";

    // Product token identifying the app in its User-Agent.
    public static final String APP_UA_TAG = "GarmeTroApp/2.0";
}

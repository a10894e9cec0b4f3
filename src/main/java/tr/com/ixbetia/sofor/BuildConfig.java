package tr.com.ixbetia.sofor;

/**
 * Derleme zamanı sabitleri.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tr.com.ixbetia.sofor";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.7.1";
    public static final String API_BASE = "https://driver-api.example";
    public static final String MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty";
    public static final String UPDATE_URL = "https://driver-api.example/indir/version.json";
}

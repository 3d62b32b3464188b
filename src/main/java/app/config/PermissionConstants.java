package app.config;

/**
 * Manifest permissions
 *
 */
public final class PermissionConstants
{
    /**
     * Permission strings
     */
    public static final class PermissionStrings
    {
        /**
         * Google Maps
         */
        public static final String MAPS_RECEIVE = "com.example.android.permission.MAPS_RECEIVE";

        /**
         * Cloud-to-device messaging
         */
        public static final String C2D_MESSAGE = "com.example.android.permission.C2D_MESSAGE";
    }
}

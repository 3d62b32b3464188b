/*
 * Holds fixed build constants: a debug switch that is off, the package name, build type and
 * flavor, a numeric version code and a dotted version name.
 */
package app.config;

/**
 * App Configuration
 */
public final class AppConfig
{
    /**
     * Debug build flag
     */
    public static final boolean DEBUG_MODE = false;

    /*
     * Build Info
     */
    public static final String PACKAGE_NAME = "com.example.android";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_FLAVOR = "";
    public static final int VERSION_CODE = 125;
    public static final String VERSION_NAME = "2.9.70";
}

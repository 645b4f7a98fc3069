package ru.zaldatia.dbo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.zaldatia.dbo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2404010;
    public static final String VERSION_NAME = "24.04.1";
}

package com.tordelix.wear;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tordelix.android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;

    public static final String SUPABASE_URL = "https://project-ref.supabase.example";
    public static final String SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";
}

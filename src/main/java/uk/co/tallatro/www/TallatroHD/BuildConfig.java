package uk.co.tallatro.www.TallatroHD;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}

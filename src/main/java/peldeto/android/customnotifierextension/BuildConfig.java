package peldeto.android.customnotifierextension;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

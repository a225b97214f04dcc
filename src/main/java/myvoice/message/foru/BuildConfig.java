package myvoice.message.foru;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package kd.bos.instance;

/**
 * Stand-in for the platform's instance settings. App split mode is the system property appSplit.
 */
public class Instance {

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }
}

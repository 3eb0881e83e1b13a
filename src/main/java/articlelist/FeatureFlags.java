/*
 * Feature switch whose isEnabled always returns true; nothing can change it.
 */
package articlelist;

public abstract class FeatureFlags {

    public static boolean isEnabled() {
        return true;
    }
}

// Stand-in for the Lokalise SDK (not served by any registry). There is no translation host here: the bundled
// strings stay as they are.
package co.lokalise.android.sdk;

public class LokaliseSDK {
    public static void updateTranslations() {
    }
}

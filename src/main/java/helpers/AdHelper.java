package helpers;

import android.app.Activity;
import android.content.SharedPreferences;

import com.fyber.fairbid.ads.Interstitial;
import com.xd.vpn.AppSettings;

/**
 * Loads the interstitial placements again after a show attempt.
 */
public class AdHelper {

    /**
     * Requests each stored interstitial placement that is not available.
     */
    public void prepare(Activity activity) {
        SharedPreferences prefs = new AppSettings(activity).prefs;
        for (String key : new String[]{"FairBidUnitId_bc", "FairBidUnitId_ac", "FairBidUnitId_dc", "FairBidUnitId_spl"}) {
            String id = prefs.getString(key, "null");
            if (!id.equals("null") && !Interstitial.isAvailable(id)) {
                Interstitial.request(id);
            }
        }
    }
}

/*
 * Loads a banner from the Inneractive SDK and passes its outcome to the BannerAd base class. load
 * calls the base load first, then refuses the request when consent is required and withheld for
 * this network, or when the requested size does not match the size chosen from the screen width.
 * Otherwise it initializes the shared ad manager, builds and configures the view, attaches a
 * listener and starts loading. The listener maps SDK callbacks onto base class notifications,
 * getBannerView exposes the view, and unloadInternal destroys both the view and the ad manager.
 */
package com.taltator.addapptr.ad.banners;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.ad.BannerAd;
import com.taltator.addapptr.ad.networkhelpers.InneractiveHelper;
import com.taltator.addapptr.module.TargetingInformation;

public class InneractiveBanner extends BannerAd {
    /**
     * Screen width in dp at or above which only a Banner768x90 placement is accepted; below it
     * only Banner320x53 is accepted.
     */
    private static final int LEADERBOARD_BANNER_WIDTH = 728;

    private InneractiveAdView banner;

    @Override
    public boolean load(Activity activity, String placementId, BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, placementId, size, targetingInformation);

        // The load fails only when consent is required and is withheld for INNERACTIVE itself; any
        // other consent state lets the load go ahead.
        if (ConsentHelper.isConsentRequired() && ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE) == AATKit.Consent.WITHHELD) {
            notifyListenerThatAdFailedToLoad("GDPR consent witheld. Inneractive ads will not load.");
            return false;
        }

        InneractiveAdView.AdType inneractiveAdType;
        // A 300x250 placement maps to the Rectangle type and skips the width check.
        if (size == BannerSize.Banner300x250) {
            inneractiveAdType = InneractiveAdView.AdType.Rectangle;
        } else {
            float widthDp;
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Pixels divided by density gives dp. For example, 1080 px at density 2.625 is about
            // 411 dp, so only Banner320x53 passes; 1536 px at density 2.0 is 768 dp, so only
            // Banner768x90 passes.
            widthDp = displayMetrics.widthPixels / displayMetrics.density;
            if ((widthDp >= LEADERBOARD_BANNER_WIDTH && size != BannerSize.Banner768x90) || (widthDp < LEADERBOARD_BANNER_WIDTH && size != BannerSize.Banner320x53)) {
                notifyListenerThatAdFailedToLoad("Banner placement size does not match banner size that would be returned by Inneractive SDK.");
                return false;
            }
            inneractiveAdType = InneractiveAdView.AdType.Banner;
        }

        // Runs before the view is created; unloadInternal pairs it with
        // destroyInneractiveAdManager.
        InneractiveHelper.initializeInneractiveAdManager(activity);

        banner = new InneractiveAdView(activity, placementId, inneractiveAdType);
        banner.setMediationName(InneractiveMediationName.OTHER);
        banner.setRefreshInterval(0); // Disable autorefresh
        if (targetingInformation.hasKeywordTargeting()) {
            banner.setKeywords(targetingInformation.getValuesAsString(","));
        }

        // The listener is attached before loadAd so that the load result reaches it.
        banner.setBannerAdListener(createBannerListener());
        banner.loadAd();

        return true;
    }

    /**
     * The loaded, failed and clicked callbacks map to base class notifications, and the failure
     * message carries the SDK error code's text; the other callbacks do nothing.
     */
    private InneractiveAdView.InneractiveBannerAdListener createBannerListener() {
        return new InneractiveAdView.InneractiveBannerAdListener() {
            @Override
            public void inneractiveBannerLoaded(InneractiveAdView inneractiveAdView) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) { }

            @Override
            public void inneractiveBannerClicked(@SuppressWarnings("unused") InneractiveAdView inneractiveAdView) {
                notifyListenerThatAdWasClicked();
            }

            @Override
            public void inneractiveBannerFailed(@SuppressWarnings("unused") InneractiveAdView inneractiveAdView, InneractiveErrorCode inneractiveErrorCode) {
                notifyListenerThatAdFailedToLoad("Error code: " + inneractiveErrorCode.toString());
            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveBannerExpanded(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveBannerResized(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveBannerCollapsed(InneractiveAdView inneractiveAdView) {

            }
        };
    }

    @Override
    public View getBannerView() {
        // Returns null before a successful load and after unloadInternal.
        return banner;
    }

    @Override
    public void unloadInternal() {
        // Because of the null check, a repeated unload does nothing, so the ad manager is
        // destroyed once per created view.
        if (banner != null) {
            banner.destroy();
            banner = null;
            InneractiveHelper.destroyInneractiveAdManager();
        }
    }
}

/*
 * Loads and shows a fullscreen interstitial from the Inneractive SDK and reports its events to the
 * FullscreenAd base class. load runs the same consent check as the banner, initializes the shared
 * ad manager, creates the interstitial, attaches a listener and a video configuration, then starts
 * loading. The listener reports load success, failure and clicks. showInternal displays the ad
 * only once it is ready and reports it as shown itself. unloadInternal destroys the interstitial
 * and the ad manager.
 */
package com.taltator.addapptr.ad.fullscreens;

import android.app.Activity;

import com.inneractive.api.ads.sdk.InneractiveActivityOrientationMode;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveFullscreenVideoConfig;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.inneractive.api.ads.sdk.InterstitialVideoSkipMode;
import com.taltator.addapptr.AATKit;
import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.BannerSize;
import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.ad.FullscreenAd;
import com.taltator.addapptr.ad.networkhelpers.InneractiveHelper;
import com.taltator.addapptr.module.TargetingInformation;

public class InneractiveFullscreen extends FullscreenAd {
    private InneractiveInterstitialView interstitial;

    @Override
    public boolean load(Activity activity, String placementId, BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, placementId, size, targetingInformation);

        // The request is refused only when consent is required and withheld for INNERACTIVE; in
        // that case it returns false without touching the SDK.
        if (ConsentHelper.isConsentRequired() && ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE) == AATKit.Consent.WITHHELD) {
            notifyListenerThatAdFailedToLoad("GDPR consent witheld. Inneractive ads will not load.");
            return false;
        }

        // Must run before the interstitial is constructed; it is undone in unloadInternal.
        InneractiveHelper.initializeInneractiveAdManager(activity);

        interstitial = new InneractiveInterstitialView(activity, placementId);
        interstitial.setMediationName(InneractiveMediationName.OTHER);
        // Keywords are passed as one comma-joined string, and only when keyword targeting exists.
        if (targetingInformation.hasKeywordTargeting()) {
            interstitial.setKeywords(targetingInformation.getValuesAsString(","));
        }
        interstitial.setInterstitialAdListener(createListener());

        // The video settings are applied before loadAd, with skipping allowed immediately and the
        // FULL_USER orientation mode.
        InneractiveFullscreenVideoConfig config = new InneractiveFullscreenVideoConfig();
        config.setSkipMode(InterstitialVideoSkipMode.Immediately);
        config.setActivityOrientationMode(InneractiveActivityOrientationMode.FULL_USER);
        interstitial.setVideoConfig(config);

        interstitial.loadAd();

        return true;
    }

    private InneractiveInterstitialView.InneractiveInterstitialAdListener createListener() {
        // Only the loaded, clicked and failed callbacks reach the base class. Shown, dismissed and
        // video-completed callbacks are empty, so being shown is reported from showInternal
        // instead.
        return new InneractiveInterstitialView.InneractiveInterstitialAdListener() {
            @Override
            public void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) { }

            @Override
            public void inneractiveInterstitialClicked(@SuppressWarnings("unused") InneractiveInterstitialView inneractiveInterstitialView) {
                notifyListenerThatAdWasClicked();
            }

            @Override
            public void inneractiveInterstitialFailed(@SuppressWarnings("unused") InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode) {
                notifyListenerThatAdFailedToLoad("Error code: " + inneractiveErrorCode.toString());
            }

            @Override
            public void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {

            }
        };
    }

    @Override
    public boolean showInternal() {
        // Requires a successful load first, because interstitial is null before load and after
        // unload. The shown notification fires only when the ad is ready and showAd returns true;
        // every other path returns false without notifying.
        if (interstitial.isReady()) {
            if (interstitial.showAd()) {
                notifyListenerThatAdIsShown();
                return true;
            }
        }
        return false;
    }

    @Override
    public void unloadInternal() {
        // Because of the null check, repeated unloads destroy the interstitial and the ad manager
        // only once.
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
            InneractiveHelper.destroyInneractiveAdManager();
        }
    }
}

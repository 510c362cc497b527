/*
 * Base for one ad network placement: setAdInfo supplies the AdInfo, initialize stores the
 * listener, the application context and the container, and subclasses call the report methods as
 * events happen. Each report method sends the event through a lazily built per-instance
 * TrackingRequest, then to the listener. A static set of placement names that isAvailable reported
 * ready lets initialize skip that check later.
 */
package com.syrizo.ads.platforms.a;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syrizo.ads.config.AdStrategyManager.AdInfo;
import com.syrizo.ads.util.AdCallbacks;
import com.syrizo.ads.util.AppInitializer;
import com.syrizo.ads.util.AppInitializer.TrackingRequest;
import com.syrizo.ads.util.Logger;

import java.util.HashSet;

public abstract class AdExecutor {

    /**
     * Shared by every executor and keyed by AdInfo.name; names are only ever added, never removed.
     */
    private static HashSet<String> loadedPlacements = new HashSet<>();

    private AdInfo adInfo;
    public void setAdInfo(AdInfo info){
        this.adInfo = info;
    }
    public AdInfo getAdInfo(){
        return adInfo;
    }



    protected ViewGroup container;
    protected Context appContext;
    protected AdListener listener;
    private TrackingRequest tracker = null;

    protected Activity toActivity(Context context){
        if(context != null && context instanceof Activity){
            return (Activity) context;
        }
        return null;
    }

    /**
     * setAdInfo must come first, since getAdInfo().name is read here; a null listener becomes the
     * AdCallbacks default.
     */
    public void initialize(Context appContext, ViewGroup adContainer, AdListener listener){
        this.listener = listener;
        if(listener == null){
            this.listener = AdCallbacks.getDefault();
        }
        this.appContext = appContext.getApplicationContext();
        this.container = adContainer;

        if(loadedPlacements.contains(getAdInfo().name)) {
            // already available for this placement, nothing more to do
            return;
        }

        // remember placements that are already available
        if (isAvailable(appContext)) {
            // The base isAvailable returns false, so only overriding subclasses add names here; it
            // receives the caller's context, not the stored application one.
            loadedPlacements.add(getAdInfo().name);
        }
    }

    protected void reportClick(String clickUrl){
        // fixedId holds the click URL so the tracked AdInfo carries it.
        adInfo.fixedId = clickUrl;
        getTracker().trackClick(appContext, adInfo);
        logEvent(adInfo.toString(), getAdInfo().pickId());
        listener.onAdClicked();
    }
    protected void reportImpression() {
        getTracker().trackImpression(appContext);
        listener.onAdImpression();
    }
    protected void reportRequest() {
        getTracker().trackRequest(appContext);
        listener.onAdLoaded();
    }
    protected void reportClose() {
        getTracker().trackClose(appContext);
        listener.onAdClosed();
    }
    protected void reportDisplay(){
        getTracker().trackDisplay(appContext);
        listener.onDisplay();
    }
    protected void reportComplete(){
        getTracker().trackComplete(appContext);
        listener.onComplete();
    }
    protected void reportVisibility(boolean visibility) {
        getTracker().trackVisibility(appContext, visibility);
        listener.onVisibilityChanged(visibility);
    }
    protected void reportError(String error) {
        // With adInfo set, the listener sees a newline, the AdInfo text, then the error; the
        // concatenation turns a null error into "null".
        String adInfoStr = "";
        if(adInfo != null){
            adInfoStr = "\n"+adInfo.toString();
        }
        getTracker().trackError(appContext, ""+error);
        listener.onAdFailed(adInfoStr + error);
    }

    protected TrackingRequest getTracker() {
        // Built once per executor and reused. "[platform]" becomes name plus suffix: name "n" with
        // type "t" gives "n_t".
        if(tracker == null){
            String typeSuffix = "no_ad_type";
            if(adInfo != null) {
                typeSuffix = "_" + adInfo.type;
            }
            tracker = new TrackingRequest(AppInitializer.trackingUrlTemplate.replace("[platform]", adInfo.name + typeSuffix));
        }
        return tracker;
    }

    protected boolean isAvailable(Context context){
        return false;
    }
    public void logEvent(String event, String netId) {
        Logger.debug("AdExecutor "+ getClass().getSimpleName()+":" + event +" "+ netId +" id="+adInfo.toString());
    }
    protected void addToContainer(View view){
        // Does nothing without a container; the view is detached first because Android will not
        // add a view that already has a parent.
        if(container != null){
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }

    public void show(){
    }
}

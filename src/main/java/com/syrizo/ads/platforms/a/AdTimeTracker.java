/*
 * Wraps one AdExecutor and records when its load began and when its ad was cached, so callers can
 * detect a stalled load or a stale cached ad. bind must run before the other methods, which reach
 * the executor through it; load stamps the start time and then initializes the executor.
 */
package com.syrizo.ads.platforms.a;

import android.content.Context;
import android.view.ViewGroup;

import com.syrizo.ads.config.AdStrategyManager.AdInfo;
import com.syrizo.ads.config.StrategyConfig;
import com.syrizo.ads.util.Logger;
import com.syrizo.ads.util.SilentAdListener;

/**
 * 一个操作一个广告的过程中, 时间上的变量记录
 */

public class AdTimeTracker {

    /**
     * -1 means not started or not cached; isCached only tests cacheStartTime > 0.
     */
    protected long loadStartTime = -1l;
    protected long cacheStartTime = -1l;

    private AdExecutor executor;

    public AdInfo getAdInfo() {
        return executor.getAdInfo();
    }

    public void bind(AdExecutor ex, AdInfo info) {
        executor = ex;
        ex.setAdInfo(info);
    }

    public void bindContainer(ViewGroup adContainer, String pos) {
        if(executor != null){
            executor.container = adContainer;
            executor.getAdInfo().pos = pos;
        }
    }

    /**
     * A null listener becomes the SilentAdListener default, while initialize falls back to
     * AdCallbacks instead.
     */
    public void setListener(AdListener listener) {
        if(listener == null){
            executor.listener = SilentAdListener.getDefault();
        }else{
            executor.listener = listener;
        }
    }

    public void load(Context context, ViewGroup adContainer, AdListener listener){
        loadStartTime = System.currentTimeMillis();
        executor.initialize(context, adContainer, listener);
    }

    public boolean isCached(){
        return cacheStartTime > 0;
    }

    public void markCached(){
        cacheStartTime = System.currentTimeMillis();
    }

    public void show() {
        executor.show();
    }

    /**
     * Returns an empty string when neither timeout applies.
     */
    public String getTimeoutReason() {
        if(!isCached() && isLoadTimeout()){
            return "loading out time";
        }
        if(isCached() && isCacheTimeout()){
            return "cache out time";
        }
        return "";
    }
    /**
     * Minutes are truncated, so a load times out only after two full minutes: 119 s gives 1, 120 s
     * gives 2.
     */
    public boolean isLoadTimeout() {
        return getMinutesSince(loadStartTime) > 1;
    }
    public int getLoadSeconds(){
        return (int)((System.currentTimeMillis()-loadStartTime) / 1000);
    }
    public boolean isCacheTimeout(){
        // cacheDiscardGap is compared in whole minutes.
        return getMinutesSince(cacheStartTime) > StrategyConfig.getInstance().cacheDiscardGap;
    }

    private long getMinutesSince(long gapStartTime) {
        long now = System.currentTimeMillis();
        long gap = now - gapStartTime;
        long minutes = (gap)/1000/60;
        Logger.debug("getKeepMinute "+minutes);
        return minutes;
    }
}

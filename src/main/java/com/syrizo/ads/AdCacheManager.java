/*
 * Chooses and shows ads for a placement using one of three strategies ("cache", "turns" or
 * "race"), backed by a static list of load trackers that every instance shares. load() stores the
 * container, listener, floor and strategy, then runStrategy dispatches to the matching loader. The
 * cache and race loaders fill the shared list through preloadAllWithState and show already-cached
 * trackers, retrying every second until attempt five fails. The turns loader requests ads one at a
 * time under a six-second fallback timer. List changes and listener callbacks are posted to the
 * handler, and preload() starts a 30-second refresh loop that only the newest preload keeps alive.
 */
package com.syrizo.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.syrizo.ads.config.AdStrategyManager;
import com.syrizo.ads.config.AdStrategyManager.AdInfo;
import com.syrizo.ads.config.StrategyConfig;
import com.syrizo.ads.util.AdCallbacks;
import com.syrizo.ads.util.Logger;
import com.syrizo.ads.platforms.a.AdExecutor;
import com.syrizo.ads.platforms.a.AdListener;
import com.syrizo.ads.platforms.a.AdPlatformState;
import com.syrizo.ads.platforms.a.AdTimeTracker;

import java.util.ArrayList;

public class AdCacheManager {

    private String strategy;
    private String position;
    private ViewGroup container;
    /**
     * Created by the no-argument Handler constructor, so it is bound to the looper of the thread
     * that calls newInstance(). That thread must have a looper, and every posted list change and
     * callback runs there.
     */
    private Handler handler;
    /**
     * Static, so trackers loaded by one instance can be shown by another. Additions and removals
     * go through handler posts, while the counting methods are synchronized only on their own
     * instance.
     */
    private static ArrayList<AdTimeTracker> cachedAds;
    private AdListener listener;
    /**
     * How many ads this request still has to show. It starts at 1, is replaced by the ad group's
     * floor in load(), and drops by one on each successful show. It is kept across retries, so
     * shows already made still count.
     */
    private int adFloor;

    static {
        cachedAds = new ArrayList<AdTimeTracker>();
    }

    private final String insertLogTag = " #insert process_cache";
    private final String removeLogTag = " #remove process_cache";
    private final String loadedLogTag = " #loaded process_cache ";
    private final String requestLogTag = " #request process_cache ";
    private final String showLogTag = " #show process_cache";
    private final String startLogTag = "##start process_cache";
    private final String discardLogTag = " #discard process_cache";
    private final String retryLogTag = " #retry process_cache";
    private final String refreshLogTag = " #refresh process_cache";
    private final String cacheClearLogTag = " #cache clear process_cache";
    private final String cacheDisableLogTag = " #cache disable process_cache";
    private final String cacheIgnoreLogTag = " #cache ignore process_full";
    private final String platformMissingLogTag = " #plateform_not_exist process_cache";

    /**
     * Every log line carries the current strategy, the configured priority mode and the remaining
     * floor.
     */
    private void log(String txt) {
        Logger.debug("CacheAdLog:" + "strategy="+ strategy + " priority="+StrategyConfig.getInstance().priorityMode + " adfloor="+adFloor + "\n" +txt);
    }

    private AdCacheManager() {
        strategy = "";
        handler = new Handler();
        adFloor = 1;
        position = "";
    }

    public static AdCacheManager newInstance() {
        return new AdCacheManager();
    }

    /**
     * Builds the log text by appending each tracker's info to a header. An empty list returns only
     * the header.
     */
    private String describeCachedAds() {
        String txt = "\ncurrent_cached_ad:";
        for (int i = 0; i < cachedAds.size(); i++) {
            AdTimeTracker tracker = cachedAds.get(i);
            txt += tracker.getAdInfo().toString();
        }
        return txt;
    }

    /**
     * 丢弃过期的广告
     */
    private synchronized int discardAndCountSame(AdInfo info) {
        int count = 0;
        for (int i = cachedAds.size() -1; i >= 0; i--) {
            AdTimeTracker tracker = cachedAds.get(i);
            String reason = tracker.getTimeoutReason();
            if (reason != null && reason.length() > 0) {
                cachedAds.remove(i);
                log(discardLogTag + " : " +reason + info.toString());
                continue;
            }
            if (tracker.getAdInfo().isSameAd(info)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 计算已经缓存好的广告
     */
    private synchronized int countLoaded(AdInfo info) {
        int count = 0;
        for (int i = cachedAds.size() -1; i >= 0; i--) {
            AdTimeTracker tracker = cachedAds.get(i);
            if (tracker.isCached() && tracker.getAdInfo().isSameAd(info)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The contains check makes a repeat removal harmless. An impression followed by a close
     * removes and logs the tracker only once.
     */
    private void removeAd(final AdTimeTracker tracker, final String event) {
        handler.post(new Runnable() {
            @Override
            public synchronized void run() {
                if (cachedAds.contains(tracker)) {
                    cachedAds.remove(tracker);
                    log(removeLogTag + " " +event +tracker.getAdInfo().toString());
                }
            }
        });
    }

    /**
     * Because the add is posted, a count taken before the handler runs it does not include this
     * tracker.
     */
    private void addAd(final AdTimeTracker tracker) {
        handler.post(new Runnable() {
            @Override
            public synchronized void run() {
                cachedAds.add(tracker);
                log(insertLogTag +" " +tracker.getAdInfo().toString());
            }
        });
    }

    /**
     * Each call passes a new empty state. The one-report-per-type limit in markPreloadLoaded
     * therefore applies only among the loads started by this call.
     */
    private synchronized void preloadAll(final Context context, ArrayList<AdInfo> infos) {
        preloadAllWithState(context, infos, new AdPlatformState() {
        });
    }

    /**
     * For each ad, it drops expired trackers, skips the ad when the cache already holds enough
     * copies or no platform serves it, and otherwise starts a tracked load whose callbacks feed
     * this manager's listener.
     */
    private synchronized void preloadAllWithState(final Context context, ArrayList<AdInfo> infos, final AdPlatformState state) {
        for (int i = 0; i < infos.size(); i++) {
            final AdInfo info = infos.get(i);

            int sameCount = discardAndCountSame(info);
            // Requests a new load only while fewer than cacheSize copies of this ad are held.
            // Otherwise the cache is full, and if anything is already loaded the preload state is
            // told as if this preload had loaded.
            if (sameCount < StrategyConfig.getInstance().cacheSize) {

            } else {
                int loadedCount = countLoaded(info);
                if (loadedCount > 0) {
                    markPreloadLoaded(info, state);
                }
                log(cacheIgnoreLogTag + " " +info.name + loadedCount);
                continue;
            }

            // An ad type with no registered platform is skipped without a request.
            final AdExecutor platform = AdRegistry.getInstance().getPlatformFor(info);
            if (platform == null) {
                log(platformMissingLogTag +" " +info.name);
                continue;
            }

            final AdTimeTracker timeTracker = new AdTimeTracker();
            timeTracker.bind(platform, info);

            // The add is posted before load() starts, so it runs on the handler ahead of any
            // removal that a load callback posts for this tracker.
            addAd(timeTracker);

            log(requestLogTag +" " +info.toString());
            timeTracker.load(context, container, new AdListener() {

                @Override
                public void onAdImpression() {
                    // 插页广告曝光,预加载列表一律移除,不再缓存
                    removeAd(timeTracker, "onAdImpression");
                    // An impression counts as a show for this ad, even though it comes from a
                    // preloaded tracker.
                    notifyShow(info);
                }

                @Override
                public void onAdClosed() {
                    removeAd(timeTracker, "onAdClosed");
                    notifyClose();
                }

                @Override
                public void onAdClicked() {
                    removeAd(timeTracker, "onAdClosed");
                    notifyClick();
                }

                @Override
                public void onAdFailed(String msg) {
                    removeAd(timeTracker, "onAdFail " +msg);
                }

                @Override
                public void onAdLoaded() {
                    // The preload state is reported before the tracker is marked cached, and both
                    // happen before the request's listener hears loaded.
                    markPreloadLoaded(info, state);
                    timeTracker.markCached();
                    notifyLoaded();
                    log(loadedLogTag +" " +timeTracker.getAdInfo().toString());
                }

                @Override
                public void onVideoStart() {
                    notifyVideoStart();
                }

                @Override
                public void onVideoComplete(boolean complete) {
                    notifyVideoComplete(complete);
                }
            });
        }
    }

    /**
     * The state's loadedTypes set limits this to one report per ad type. The first load of a cp ad
     * calls onInterstitialLoaded and the first load of a reward ad calls onRewardLoaded; a null
     * state is ignored.
     */
    private static void markPreloadLoaded(AdInfo info, AdPlatformState state) {
        if (state != null) {
            if (state.loadedTypes.contains(info.type)) {
                Logger.debug("AdStrategyMgr preload is loaded has called" +info.toString());
                // 同一类型只回调一次
                return;
            }
            state.loadedTypes.add(info.type);
            Logger.debug("AdStrategyMgr preload is loaded never called" +info.toString());
            if (info.isCp()) {
                state.onInterstitialLoaded();
            }
            if (info.isReward()) {
                state.onRewardLoaded();
            }
        }
    }

    /**
     * Shared across instances; only the preload whose state carries this exact timestamp keeps
     * refreshing.
     */
    private static long lastPreloadTime = 0;

    /**
     * 预加载
     */
    public void preload(Context context, final AdPlatformState state) {
        long now = System.currentTimeMillis();
        if (state != null) {
            state.lastTime = now;
        }
        lastPreloadTime = now;
        scheduleRefresh(context, AdStrategyManager.preloadAppPos, 0, state);
    }

    /**
     * Runs a preload for pos with an empty priority mode after delayOnce milliseconds. While the
     * state is still the newest, it reschedules itself 30 seconds later. A null state gets one run
     * and no refresh.
     */
    private void scheduleRefresh(final Context context, final String pos, final long delayOnce, final AdPlatformState state) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                preloadAllWithState(context, AdStrategyManager.getInstance().getAdList(pos, ""), state);
                // 只有最近一次预加载请求继续定时刷新
                if (state != null && state.lastTime == lastPreloadTime) {
                    scheduleRefresh(context, pos, 30 * 1000l, state);
                    Logger.info("preload b=" +state.lastTime + " g=" + lastPreloadTime);
                }
            }

        }, delayOnce);
    }

    /**
     * The strategy is chosen in this order: the configured value, then "race" when the floor is
     * above 1, then "cache" for the reward position. For example, a reward position with floor 2
     * ends up with "cache".
     */
    public void load(Context context, String pos, ViewGroup adContainer, AdListener listener) {
        this.container = adContainer;
        if (this.container != null) {
            // Clears whatever the container showed from an earlier request before a new ad is
            // bound to it.
            this.container.removeAllViews();
        }
        this.listener = listener;
        position = pos;
        adFloor = AdStrategyManager.getInstance().getAdGroup(pos).floor;

        // 置走马灯模式
        strategy = StrategyConfig.getInstance().strategy;
        if (adFloor > 1) {
            strategy = "race";
        }

        // 激励广告置走缓存
        if (pos.equals(AdStrategyManager.rewardAppPos)) {
            strategy = "cache";
        }

        runStrategy(context, 0);
    }

    /**
     * 运行策略
     * @param retryCount 重试次数
     */
    private void runStrategy(final Context context, final int retryCount) {

        if (retryCount >= 5) {
            notifyFail("time out retry count=" +retryCount);
            log(retryLogTag +" " +"Fail");
            return;
        }
        String tt = startLogTag + describeCachedAds() +"\nstrategy:" +StrategyConfig.getInstance().toString();
        log((retryCount != 0) ? (retryLogTag +" "+ retryCount) : tt);

        Logger.debug("ad floor = " + adFloor);

        {
            switch (strategy) {
                case "cache": {
                    loadCache(context, position, listener, retryCount);
                }
                    break;
                case "turns": {
                    if (retryCount == 0) {
                        log(cacheClearLogTag);
                    }
                    loadTurns(context, position);
                }
                    break;
                case "race": {
                    if (retryCount == 0) {
                        log(cacheClearLogTag);
                    }
                    loadRace(context, retryCount);
                }
                    break;
            }
            return;
        }
    }

    /**
     * 依次加载广告
     */
    private void loadTurns(final Context context, final String pos) {
        final ArrayList<AdInfo> ads = AdStrategyManager.getInstance().getAdList(pos, StrategyConfig.getInstance().priorityMode);
        if (ads.size() == 0) {
            notifyFail("ad list size = 0 " + pos);
            return;
        }

        final Bundle bundle = new Bundle();
        bundle.putBoolean("done",false);
        // 6秒兜底
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!bundle.getBoolean("done")) {
                    notifyFail("out time");
                }
            }
        }, 6000l);


        loadInTurn(context, ads, System.currentTimeMillis(), new Runnable(){
            @Override
            public void run() {
                bundle.putBoolean("done", true);
            }
        });
    }

    /**
     * Elapsed time is compared in whole seconds, so the limit trips at 6000 ms. For example, 5999
     * ms gives 5, which is not above 5, so loading continues. Each call removes the head of ads,
     * so the shared list shrinks as the turns advance.
     */
    private void loadInTurn(final Context context, final ArrayList<AdInfo> ads, final long startTime, final Runnable done) {
        long now = System.currentTimeMillis();
        if ((now - startTime) / 1000l > 5l) {
            done.run();
            notifyFail("time out");
            return;
        }

        if (ads.size() <= 0) {
            done.run();
            notifyFail("all fail in turn");
            return;
        }

        final AdInfo info = ads.remove(0);
        final AdExecutor executor = AdRegistry.getInstance().getPlatformFor(info);
        // A missing platform moves straight on to the next ad, with the same start time.
        if (executor == null) {
            log(platformMissingLogTag +" " + info.name);
            loadInTurn(context, ads, startTime, done);
            return;
        }

        log(requestLogTag +" " + info.toString());
        executor.setAdInfo(info);
        executor.initialize(context, container, new AdListener() {
            @Override
            public void onAdClosed() {
                notifyClose();
            }

            @Override
            public void onAdLoaded() {
                notifyLoaded();
                done.run();
                log(loadedLogTag + " " +info.toString());

                long now2 = System.currentTimeMillis();
                if ((now2 - startTime) / 1000l <= 5l) {
                    log(showLogTag +" " +info.toString());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The executor shows the ad on the handler thread before the show is
                            // reported.
                            executor.show();
                            notifyShow(info);
                        }
                    });

                    // Each show within the time window lowers the floor. While it stays above
                    // zero, the next ad in the remaining list is requested.
                    adFloor = adjustFloor(true, info.pos);
                    // 还需要再继续加载一条
                    if (adFloor > 0) {
                        loadInTurn(context, ads, startTime, done);
                    }
                } else {
                    notifyFail("time out in turn");
                }
            }

            @Override
            public void onAdFailed(String msg) {
                // A failed ad moves on to the next one. The failure reaches the request's listener
                // only when the list runs out or time is up.
                super.onAdFailed(msg);
                loadInTurn(context, ads, startTime, done);
            }

            @Override
            public void onVideoStart() {
                notifyVideoStart();
            }

            @Override
            public void onVideoComplete(boolean complete) {
                notifyVideoComplete(complete);
            }
        });
    }

    /**
     * 走马灯模式
     * @param retryCount 重试次数
     */
    private void loadRace(final Context context, final int retryCount) {

        final ArrayList<AdInfo> ads = AdStrategyManager.getInstance().getAdList(position, StrategyConfig.getInstance().priorityMode);
        if (ads.size() == 0) {
            notifyFail("ad list size = 0 " + position);
            return;
        }

        if (retryCount == 0) {
            preloadAll(context, ads);
        }

        AdInfo info = null;
        boolean succeed = false;
        for (int i = 0; i<ads.size(); i++) {
            info = ads.get(i);
            succeed = showCachedAd(info);
            adFloor = adjustFloor(succeed, position);
            if (adFloor == 0) {
                break;
            }
        }

        Logger.debug("adFloorleft =" +adFloor +"posdes=" + position + " succeed" +succeed);

        if (succeed && adFloor== 0) {
            // After a full success, the list is preloaded again to refill the cache, unless the
            // last ad shown is an outside ad.
            if (info != null && !info.isOutside()) {
                preloadAll(context, ads);
            }
        } else {
            // 启用预加载模式,延时重试
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    runStrategy(context, retryCount+1);
                }
            }, 1000l);
        }
    }

    /**
     * A success lowers the floor by one, and a failure leaves it unchanged.
     */
    private int adjustFloor(boolean succeed, String pos) {
        return succeed ? adFloor-1 : adFloor;
    }

    /**
     * 缓存模式
     * @param retryCount 重试次数
     */
    private void loadCache(final Context context, String pos, final AdListener listener, final int retryCount) {

        final ArrayList<AdInfo> ads = AdStrategyManager.getInstance().getAdList(pos, StrategyConfig.getInstance().priorityMode);

        if(ads.size() == 0){
            notifyFail("ad list size = 0 " + pos);
            return;
        }

        // 执行预加载
        preloadAll(context, ads);

        boolean succeed = false;
        for (int i = 0; i<ads.size(); i++) {
            succeed = showCachedAd(ads.get(i));
            if (succeed) {
                break;
            }
        }

        adFloor = adjustFloor(succeed, pos);
        // A show that brings the floor to zero schedules a refill one second later. Any other
        // result retries the whole strategy one second later, counting toward the five-attempt
        // limit.
        if (succeed && adFloor== 0) {

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    preloadAll(context, ads);
                }
            }, 1000l);
        } else {
            // 启用预加载模式,延时重试
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    runStrategy(context, retryCount+1);
                }
            }, 1000l);
        }
    }

    /**
     * Takes the first cached tracker that matches info and binds it to this request's container
     * and position. It posts the show to the handler and posts the tracker's removal from the
     * shared list, so each cached tracker is shown by a single request.
     */
    private boolean showCachedAd(AdInfo info) {
        boolean has = false;

        for (int i = 0; i < cachedAds.size(); i++) {
            final AdTimeTracker tracker = cachedAds.get(i);

            if (tracker.isCached() && info.isSameAd(tracker.getAdInfo())) {
                tracker.bindContainer(container, position);
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // The listener is set before show() and both run on the handler thread.
                        tracker.setListener(listener);
                        tracker.show();
                    }
                });
                log(showLogTag +" " +tracker.getAdInfo().toString());
                log("#cache ad keep : " +tracker.getLoadSeconds() + " s " +tracker.getAdInfo().toString());

                removeAd(tracker, "onAdShow");
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Each notifier logs the event on the calling thread and posts the listener callback to the
     * handler. Callbacks therefore arrive on the handler thread in the order they were posted.
     */
    private void notifyFail(final String msg) {
        log("callFail");
        handler.post(new Runnable() {

            @Override
            public void run() {
                AdCallbacks.callFail(listener, msg);
            }

        });
    }

    private void notifyLoaded() {
        log("callLoaded");
        handler.post(new Runnable() {

            @Override
            public void run() {
                AdCallbacks.callLoaded(listener);
            }

        });
    }

    private void notifyVideoStart() {
        log("callVideoStart");
        handler.post(new Runnable() {

            @Override
            public void run() {
                AdCallbacks.callVideoStart(listener);
            }

        });
    }

    private void notifyVideoComplete(final boolean complete) {
        log("callVideoCompelete");
        handler.post(new Runnable() {

            @Override
            public void run() {
                AdCallbacks.callVideoComplete(listener, complete);
            }

        });
    }

    private void notifyClick() {
        log("callClick");
        handler.post(new Runnable() {

            @Override
            public void run() {
                AdCallbacks.callClick(listener);
            }

        });
    }

    private void notifyClose() {
        log("callClose");
        handler.post(new Runnable() {

            @Override
            public void run() {
                AdCallbacks.callClose(listener);
            }

        });
    }

    private void notifyShow(final AdInfo info) {
        log("callShow" + info.toString());
        // The show is recorded immediately, on the calling thread, before the callback is posted.
        AdStrategyManager.getInstance().recordShow(info);
        handler.post(new Runnable() {

            @Override
            public void run() {
                AdCallbacks.callShow(listener);
            }

        });
    }

}

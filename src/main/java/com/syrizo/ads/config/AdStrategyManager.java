/*
 * Holds the parsed ad configuration and answers which ad a placement should use. loadConfig stores
 * the provider table from "ads" in a static field and builds one AdGroup per "behavior" entry.
 * Before that, normalizeAds fills each ad's ids and priority from the provider table and drops ads
 * left without ids. Callers then query by placement key. getAdInfo draws one ad weighted by
 * priority. getAdList returns registered ads ordered by priority, or in "avg" mode by how few
 * shows recordShow has counted. The provider table and show counters are static and read directly
 * by AdGroup, so loadConfig must run before groups give useful answers.
 */
package com.syrizo.ads.config;

import android.graphics.Point;

import com.syrizo.ads.AdRegistry;
import com.syrizo.ads.util.DeviceUtils;
import com.syrizo.ads.util.Logger;
import com.syrizo.ads.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告策略管理员
 */
public class AdStrategyManager {
    /**
     * Of these constants, only facebookName, outsideAppPos, cpType and rewardType are compared
     * against ad fields in this file.
     */
    public static String batmobiName = "batmobi";
    public static String syrizoName = "syrizo";
    public static String baiduName = "baidu";
    public static String sirAdName = "sirad";
    public static String appnextName = "appnext";
    public static String mopubName = "mopub";
    public static String bannerType = "banner";
    public static String cpType = "cp";
    public static String nativeType = "native";
    public static String rewardType = "reward";
    private static AdStrategyManager instance;
    public static String welcomeAppPos = "app_welcome";
    public static String backAppPos = "app_back";
    public static String outsideAppPos = "app_outside";
    public static String bannerAppPos = "app_banner";
    public static String nativeAppPos = "app_native";
    public static String rewardAppPos = "app_reward";
    public static String preloadAppPos = "app_preload";
    public static String buttonAppPos = "app_button";
    public static String testSirCpAppPos = "app_test_sir_cp";
    public static String native2AppPos = "app_2native";
    public static String native2BannerAppPos = "app_2native_banner";
    public static String nativeBannerAppPos = "app_native_banner";
    public static String shareAppPos = "app_share";
    public static String backPos = "back";
    public static String sharePos = "share";
    public static String btnPos = "btn";
    public static String otherPos = "other";
    public static String admobName = "admob";
    public static String facebookName = "facebook";
    public static String adtimingName = "adtiming";
    public static String adxName = "adx";
    public static String unityName = "unity";
    public static String vungleName = "vungle";
    public static String applovinName = "applovin";
    public static String tcashName = "tcash";
    public static String fyberName = "fyber";
    /**
     * Show counts keyed by provider name and shared by all groups. A name gets an entry only once
     * getAdListByAvg has seen it. The counts live only in memory.
     */
    private static HashMap<String, Integer> avgCounts = new HashMap<String, Integer>();
    /**
     * Provider table keyed by provider name. Each entry holds "priority", "appid" and one id array
     * per ad type. It is replaced on each loadConfig.
     */
    private static JSONObject adsJson = new JSONObject();
    private static String adAppIdKey = "_ad_app_id";
    /**
     * Semicolon-delimited country codes. AdGroup skips the provider named by facebookName when ";"
     * + the lowercased system country + ";" occurs in this string.
     */
    public static String ignoreFacebookCountry = ";xx;xx;";
    public static void logNoAd(String msg) {
        Logger.debug("AdStrategyMgr: no ad: " + msg);
    }

    public static void logInfo(String msg) {
        Logger.info("AdStrategyMgr: log: " + msg);
    }

    public static void logWarn(String msg) {
        Logger.error("AdStrategyMgr: log: " + msg);
    }

    public static AdStrategyManager getInstance() {
        if (instance == null) {
            instance = new AdStrategyManager();
        }
        return instance;
    }

    /**
     * Keyed by behavior key. loadConfig puts entries without clearing the map, so keys absent from
     * a newer config keep their earlier groups.
     */
    private HashMap<String, AdGroup> adGroups = new HashMap<String, AdGroup>();

    private AdStrategyManager() {
    }

    /**
     * 记录广告展示次数
     *
     * @param adInfo
     */
    public void recordShow(AdInfo adInfo) {
        if (adInfo == null) {
            return;
        }
        // Names that have never passed through getAdListByAvg are ignored and stay uncounted.
        if (!avgCounts.containsKey(adInfo.name)) {
            return;
        }
        int count = avgCounts.get(adInfo.name) + 1;
        avgCounts.put(adInfo.name, count);
        Logger.info("#getAdListByAvg show count\n" + avgCounts.toString());
    }

    /**
     * get the ad ids configured for the ad's name and type
     *
     * @return the ids array, empty if none is configured
     */
    public JSONArray getIds(JSONObject obj) {
        JSONArray ids = null;
        try {
            if (null != adsJson) {
                // For example, {"name":"x","type":"banner"} reads adsJson.x.banner. A missing
                // provider, type or field falls through to the empty array.
                ids = adsJson.getJSONObject(obj.getString("name")).getJSONArray(obj.getString("type"));
            }
        } catch (Exception e) {
        }
        if (ids == null) {
            ids = new JSONArray();
        }
        return ids;
    }

    /**
     * Provider-level priority from the table, or 0 when the provider or the key is absent.
     */
    public int getPriority(JSONObject obj) {
        if (null != adsJson) {
            try {
                JSONObject provider = adsJson.getJSONObject(obj.getString("name"));
                return provider.getInt("priority");
            } catch (Exception e) {

            }
        }
        return 0;
    }

    /**
     * The provider's "appid", or "" when the provider or the key is absent.
     */
    public String getAppId(String name) {
        if (null != adsJson) {
            try {
                JSONObject provider = adsJson.getJSONObject(name);
                return provider.getString("appid");
            } catch (Exception e) {

            }
        }
        return "";
    }

    public AdGroup getAdGroup(String adGroupName) {
        if (adGroups.containsKey(adGroupName)) {
            return adGroups.get(adGroupName);
        }
        return null;
    }

    /**
     * pickAd can still return null, when no ad in the group is supported or the rate roll fails.
     */
    public AdInfo getAdInfo(String pos) {
        if (adGroups.containsKey(pos)) {
            AdGroup adGroup = adGroups.get(pos);
            return adGroup.pickAd();
        } else {
            Logger.debug("AdStrategyMgr getAdInfo no exist ad info , pos=" + pos);
        }
        return null;
    }

    /**
     * The group's rate is rolled again on every call, so the same placement can give different
     * answers on successive calls.
     */
    public boolean isGroupAvailable(String pos) {
        boolean isAvailable = false;
        if (adGroups.containsKey(pos)) {
            AdGroup adGroup = adGroups.get(pos);
            isAvailable = adGroup.shouldShow();
            Logger.debug("adGroup " + pos + " rate=" + adGroup.rate);
        } else {
            Logger.debug("adGroup No Avaible " + pos);
        }
        return isAvailable;
    }

    /**
     * Mode "avg" orders by show count; any other mode, including null, orders by priority. An
     * unknown placement returns null, not an empty list. pos is written onto the group's own
     * AdInfo objects, because both list methods add the same instances.
     */
    public ArrayList<AdInfo> getAdList(String pos, String mode) {
        ArrayList<AdInfo> list;
        if (adGroups.containsKey(pos)) {
            if (mode != null && mode.equals("avg")) {
                list = adGroups.get(pos).getAdListByAvg();
            } else {
                list = adGroups.get(pos).getSortedAds();
            }
            for (AdInfo info : list) {
                info.pos = pos;
            }
        } else {
            Logger.debug("#AdStrategyMgr getAdList no exist ad info , pos=" + pos);
            list = null;
        }
        return list;
    }

    /**
     * The defaults are written into the behavior JSON before the group is built. An exception
     * stops the loop and leaves the groups built so far; adsJson has already been replaced by
     * then.
     */
    public void loadConfig(JSONObject json) {
        try {
            adsJson = json.getJSONObject("ads");
            JSONObject behavior = json.getJSONObject("behavior");
            Iterator<String> iterator = behavior.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject objBehavior = behavior.getJSONObject(key);
                if (!objBehavior.has("rate")) {
                    // if not set rate, we make default 100
                    objBehavior.put("rate", 100);
                }
                if (!objBehavior.has("ad_floor")) {
                    objBehavior.put("ad_floor", 1);
                }
                normalizeAds(objBehavior);
                adGroups.put(key, new AdGroup(key, objBehavior));
            }
        } catch (Exception e) {
            Logger.error("" + e.toString());
        }
    }

    /**
     * For example, {"name":"x","type":"banner"} with adsJson.x.banner = ["a"] gains ids ["a"] and
     * x's priority, or 0 if x has none. An explicit "ids" is kept even when it is an empty array.
     * An ad with ids in neither place is logged and dropped.
     */
    private void normalizeAds(JSONObject objBehavior) throws JSONException {
        JSONArray oldAds = objBehavior.getJSONArray("ads");
        JSONArray newAds = new JSONArray();
        for (int i = 0; i < oldAds.length(); i++) {
            JSONObject obj = oldAds.getJSONObject(i);
            JSONArray idsArray = getIds(obj);
            if (!obj.has("ids") && idsArray.length() > 0) {
                obj.put("ids", idsArray);
            }
            if (!obj.has("priority")) {
                obj.put("priority", getPriority(obj));
            }

            if (obj.has("ids")) {
                newAds.put(obj);
            } else {
                Logger.info("广告位未添加" + obj.toString());
            }
        }
        objBehavior.remove("ads");
        objBehavior.put("ads", newAds);
    }

    public static class AdGroup {
        public String pos;
        public ArrayList<AdInfo> adInfos;
        public int rate;
        public int floor;

        /**
         * Defaults are set before parsing, so a null json gives an empty group with an empty pos.
         * A failing entry stops the loop but keeps the ads added before it.
         */
        public AdGroup(String pos, JSONObject json) {
            this.pos = "";
            this.adInfos = new ArrayList<AdInfo>();
            this.rate = 50;
            this.floor = 1;
            if (json == null) {
                return;
            }
            try {
                this.pos = pos;
                rate = json.getInt("rate");
                floor = json.getInt("ad_floor");
                JSONArray ads = json.getJSONArray("ads");
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject obj = ads.getJSONObject(i);
                    AdInfo info = new AdInfo(obj, pos);
                    // The system country is lowercased before the lookup, so the list must hold
                    // lowercase codes.
                    if (facebookName.equals(info.name) && ignoreFacebookCountry.contains(";" + DeviceUtils.getSystemCountry().toLowerCase() + ";")) {
                        continue;
                    }
                    adInfos.add(info);
                }
            } catch (Exception e) {

            }
        }

        /**
         * nextInt(100) draws 0 to 99. A rate of 100 or more always shows and a rate of 0 or less
         * never does; a rate of 30 shows for draws 0 to 29, about 30% of calls.
         */
        private boolean shouldShow() {
            Random rand = new Random();
            int val = rand.nextInt(100);
            return rate > val;
        }

        /**
         * An ad is kept only if AdRegistry has its name and type and the provider table has its
         * name. Collections.sort is stable, so ads with equal priority keep their config order.
         */
        public ArrayList<AdInfo> getSortedAds() {
            ArrayList<AdInfo> sortedAds = new ArrayList<AdInfo>();
            for (int i = 0; i < adInfos.size(); i++) {
                AdInfo info = adInfos.get(i);
                if (!AdRegistry.getInstance().isRegistered(info.name, info.type)) {
                    logNoAd("no register " + info.type + " adinfo=" + info.toString());
                } else {
                    if (adsJson.has(info.name)) {
                        sortedAds.add(info);
                    } else {
                        logNoAd("no support " + info.type + " adinfo=" + info.toString());
                    }
                }
            }
            // 根据优先级大小进行排序，优先级越大，排在越前面
            Collections.sort(sortedAds, new Comparator<AdInfo>() {
                /**
                 * 返回一个0、-1、1的数值代表大小关系
                 */
                @Override
                public int compare(AdInfo lhs, AdInfo rhs) {
                    return comparePriority(lhs, rhs);
                }

                public int comparePriority(AdInfo ad1, AdInfo ad2) {
                    int priority1 = ad1.priority;
                    int priority2 = ad2.priority;
                    return priority2 < priority1 ? -1
                            : (priority2 == priority1 ? 0 : 1);
                }
            });
            return sortedAds;
        }

        public ArrayList<AdInfo> getAdListByAvg() {
            ArrayList<AdInfo> sortedAds = getSortedAds();
            // With zero or one ad nothing is reordered, and the names are not added to avgCounts.
            if (sortedAds == null || sortedAds.size() <= 1) {
                return sortedAds;
            }
            // record avg info
            for (AdInfo info : sortedAds) {
                if (!avgCounts.containsKey(info.name)) {
                    avgCounts.put(info.name, 0);
                }
            }
            // 根据展示次数进行排序，展示次数越少，排在越前面
            Collections.sort(sortedAds, new Comparator<AdInfo>() {
                /**
                 * 返回一个0、-1、1的数值代表大小关系
                 */
                @Override
                public int compare(AdInfo lhs, AdInfo rhs) {
                    return compareCounts(lhs, rhs);
                }

                public int compareCounts(AdInfo ad1, AdInfo ad2) {
                    int count1 = avgCounts.get(ad1.name);
                    int count2 = avgCounts.get(ad2.name);
                    return count1 < count2 ? -1
                            : (count1 == count2 ? 0 : 1);
                }
            });
            Logger.info("getAdListByAvg current order\n" + sortedAds.toString());
            return sortedAds;
        }

        /**
         * Unlike getSortedAds, this checks only the provider table, not AdRegistry. The rate roll
         * comes after the empty check, so an empty group reports "no exist ad info" and not the
         * rate.
         */
        public AdInfo pickAd() {

            ArrayList<AdInfo> infos = new ArrayList<AdInfo>();
            for (int i = 0; i < adInfos.size(); i++) {
                AdInfo info = adInfos.get(i);
                if (adsJson.has(info.name)) {
                    infos.add(info);
                } else {
                    logNoAd("no support " + info.type + " adinfo=" + info.toString());
                }
            }
            if (infos.size() == 0) {
                logNoAd("no exist ad info");
                return null;
            }
            if (!shouldShow()) {
                logNoAd("rate = " + rate);
                return null;
            }
            // Each ad gets the range x=start to y=start+priority. With priorities 30 and 70 the
            // ranges are 0–30 and 30–100, sum is 100, and a draw of 45 picks the second. A range
            // holds x but not y, so a draw of 30 picks the second and a priority of 0 is never drawn.
            ArrayList<Point> ranges = new ArrayList<Point>();
            int sum = 0;
            int p = 0;
            for (AdInfo info : infos) {
                sum += info.priority;
                ranges.add(new Point(p, p += info.priority));
            }
            AdInfo targetAdInfo = infos.get(0);
            // If every priority is 0, sum is 0 and nextInt would throw. The draw is skipped and
            // the first supported ad is returned.
            if (sum != 0) {
                int randomNum = new Random().nextInt(sum);
                for (int i = 0, size = ranges.size(); i < size; i++) {
                    Point range = ranges.get(i);
                    if (randomNum >= range.x && randomNum < range.y) {
                        targetAdInfo = infos.get(i);
                        break;
                    }
                }
            }
            logInfo("target ad info = " + pos + targetAdInfo.adUnit);
            return targetAdInfo;
        }
    }

    /**
     * One ad entry of a group: provider name, ad type, priority and candidate unit ids.
     */
    public static class AdInfo {
        public boolean isFixed;
        public String fixedId;
        public String pos;
        public String name;
        public String adUnit;
        private String[] ids;
        public String type;
        public int priority;
        public String mode;

        public boolean isSameAd(AdInfo info) {
            // The & operator evaluates both comparisons. The result is true only when name and
            // type both match.
            return info.name.equals(name) & info.type.equals(type);
        }

        /**
         * Fields are read in the order name, priority, type, ids, and a failure keeps those read
         * before it. For example, a missing "priority" leaves the name set, priority 100, type ""
         * and no ids.
         */
        public AdInfo(JSONObject json, String pos) {
            isFixed = false;
            fixedId = "";
            this.pos = "";
            name = "";
            adUnit = "";
            ids = new String[0];
            type = "";
            priority = 100;
            mode = "normal";
            try {
                this.pos = pos;
                this.name = json.getString("name");
                this.priority = json.getInt("priority");
                this.type = json.getString("type");
                JSONArray js = json.getJSONArray("ids");
                ids = new String[js.length()];
                for (int i = 0; i < js.length(); i++) {
                    ids[i] = js.getString(i);
                }
            } catch (Exception e) {

            }
        }

        public boolean isOutside() {
            return pos.equals(outsideAppPos);
        }

        public boolean isCp() {
            return type.equals(cpType);
        }

        public boolean isReward() {
            return type.equals(rewardType);
        }

        /**
         * A non-empty fixed id wins when isFixed is set. Otherwise one id is drawn uniformly at
         * random, and an empty list gives "".
         */
        public String pickId() {
            if (isFixed && StringUtils.isNotEmpty(fixedId)) {
                return fixedId;
            }
            if (ids.length == 0) {
                return "";
            }
            Random rand = new Random();
            int val = rand.nextInt(ids.length);
            return ids[val];
        }

        @Override
        public String toString() {
            return "\n   -[" + name + " " + type + "]:" + pos + "\n   -" + mode + " p=" + priority;
        }
    }
}

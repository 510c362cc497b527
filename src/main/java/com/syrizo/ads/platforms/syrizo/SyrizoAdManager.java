package com.syrizo.ads.platforms.syrizo;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.syrizo.ads.util.DeviceUtils;
import com.syrizo.ads.util.HttpClient;
import com.syrizo.ads.util.Logger;
import com.syrizo.ads.util.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that fetches offer lists for each ad type and keeps them cached in memory.
 */
public class SyrizoAdManager {

    private static SyrizoAdManager instance;

    public enum AdType {
        Banner,
        Interstitial
    }

    public interface AdLoadListener {
        void onLoaded(ArrayList<SyrizoAdInfo> adList);
        void onError(String message);
    }

    private static String TAG = "SuperLinkinManager";

    public HashMap<AdType, ArrayList<SyrizoAdInfo>> adsByType = new HashMap<>();
    private HashMap<AdType, String> urlsByType = new HashMap<>();
    private String appKey;

    private static HashSet<String> shownIds;

    private String offerUrl = "https://api.offers.example/offer/get_online_offer_list?platform=android";

    private String gaid = "";
    private String channel = "";

    private HashMap<String, String> params = new HashMap<>();

    private SyrizoAdManager() {}

    public static SyrizoAdManager getInstance(){
        if(instance == null){
            instance = new SyrizoAdManager();
        }
        return instance;
    }

    /**
     * Must run before loadAds, because it fills the URLs and query params. Banner requests 320x50
     * and interstitial requests 320x480.
     */
    public void init(String key, Context context){
        this.appKey = key;
        urlsByType.put(AdType.Banner, offerUrl + "&size=320x50");
        urlsByType.put(AdType.Interstitial, offerUrl + "&size=320x480");

        params.put("app_key", key);
        params.put("country_code", DeviceUtils.getCountryCode());
        params.put("package_name", context.getPackageName());

        // get advertising id
        gaid = getOrCreateGaid(context);
        // get app channel
        channel = DeviceUtils.getMetaData(context, "UMENG_CHANNEL");
        // Missing or empty channel metadata becomes "default".
        if(channel == null || channel.length()==0) {
            channel = "default";
        }
    }

    /**
     * Lookup order: stored pref, then the Play services advertising ID, then a random UUID if that
     * ID is null or empty. Any non-empty result is saved under "gaid", so later calls return the same
     * value.
     */
    private String getOrCreateGaid(Context context) {
        String gaid = PrefsHelper.getInstance(context).getString("gaid", "");
        if(gaid == null || gaid.isEmpty()){
            try {
                gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            }catch (Exception e){}
            if(gaid == null || gaid.isEmpty()){
                gaid = UUID.randomUUID().toString();
            }
            if(gaid != null && !gaid.isEmpty()) {
                PrefsHelper.getInstance(context).putString("gaid", gaid);
            }
        }
        return gaid;
    }

    /**
     * Each param is appended as "&key=value", in HashMap iteration order.
     */
    private String appendParams(String url){
        for(String key : params.keySet()){
            url += "&"+ key +"=" + params.get(key);
        }
        Logger.debug(url);
        return url;
    }

    /**
     * If the type already has a non-empty list, the listener is called right away on the caller's
     * thread. Otherwise it is called later from a new background thread. The cache is read and
     * written under this manager's lock, since loads of one type may run at once.
     */
    public synchronized void loadAds(AdType type, AdLoadListener listener){
        if(adsByType.containsKey(type) && adsByType.get(type).size()>0){
            // memory cache
            listener.onLoaded(adsByType.get(type));
            return;
        }

        final String url = urlsByType.get(type);
        new Thread(){
            @Override
            public void run() {
                synchronized (SyrizoAdManager.this) {
                    if(!adsByType.containsKey(type)){
                        adsByType.put(type , new ArrayList<SyrizoAdInfo>());
                    }
                }

                ArrayList<SyrizoAdInfo> loadedList ;
                HttpClient http = new HttpClient();
                int code = http.get(appendParams(url));
                loadedList = parseAds(http.response);
                // Parsed entries go into the cache whatever the status code, so a later call may
                // be answered from memory; a load that ends after another one filled the list adds
                // nothing, so no offer is cached twice. A 200 response with no entries is still
                // reported through onError.
                synchronized (SyrizoAdManager.this) {
                    if(adsByType.get(type).isEmpty()){
                        adsByType.get(type).addAll(loadedList);
                    }
                }

                if(code==200){
                    if(loadedList.size()>0){
                        listener.onLoaded(loadedList);
                    }else{
                        listener.onError(DeviceUtils.getCountryCode() + "当前地区无广告 广告列表size == 0");
                        Logger.warn("当前地区无广告 广告列表size == 0");
                    }
                }else{
                    listener.onError("网络错误码"+code);
                }

            }
        }.start();
    }



    /**
     * Expects {"data":{"list":[...]}}. A shape mismatch or JSON error returns the entries
     * collected so far, never null.
     */
    private ArrayList<SyrizoAdInfo> parseAds(String respString){
        ArrayList<SyrizoAdInfo> adInfos = new ArrayList<>();
        try {
            JSONObject resp = new JSONObject(respString);
            if(!resp.has("data")){
                Logger.warn("服务器 返回 json 格式 错误");
                return adInfos;
            }
            JSONObject data = resp.optJSONObject("data");
            if(!(data != null && data.has("list"))){
                Logger.warn("服务器 返回 json 格式 错误");
                return adInfos;
            }

            JSONArray offerList = data.optJSONArray("list");
            int count = offerList.length();
            if(offerList.length()== 0){
                Logger.warn("该地区没有广告");
            }
            for(int i =0;i<count;i++){
                SyrizoAdInfo adInfo = new SyrizoAdInfo(offerList.getJSONObject(i));
                if(adInfo.isValid()){
                    adInfos.add(adInfo);
                }else{
                    Logger.warn("解析广告详情数据失败");
                }

            }

        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        return adInfos;
    }

    /**
     * shownIds is static, so the rotation is shared across all lists and types. This returns the
     * first ad whose id has not been shown yet and marks it as shown. When every id has been
     * shown, the set is cleared and the recursive call returns the first ad. An empty list gives
     * null.
     */
    public static SyrizoAdInfo pickAd(ArrayList<SyrizoAdInfo> loadedList){
        if(loadedList.size() == 0){
            return null;
        }
        if(shownIds == null){
            shownIds = new HashSet<>();
        }
        SyrizoAdInfo selected = null;
        for(SyrizoAdInfo adInfo : loadedList){
            if(!shownIds.contains(adInfo.id)){
                selected = adInfo;
                shownIds.add(adInfo.id);
                break;
            }
        }

        if(selected == null){
            // every ad was shown once, start a new round
            shownIds.clear();
            selected = pickAd(loadedList);
        }


        return selected;
    }

    /**
     * Null or empty URLs are ignored. The advertising id and channel are appended with "&", so the
     * link is expected to already have a query string.
     */
    public void openUrl(Context context, String url){
        if(url == null || url.length()<=0){
            return;
        }
        DeviceUtils.openUrl(context, url + "&gaid="+gaid +"&pub_id="+channel);
    }
}

/*
 * Loads the ad configuration JSON and pushes it into the strategy classes. On init, the shared
 * instance first reapplies the stored or bundled config through update(). A background thread then
 * downloads a fresh payload and hands it to refreshConfig. refreshConfig stores a valid payload in
 * preferences, chooses which text to use, and feeds the parsed object to
 * AdStrategyManager.loadConfig, StrategyConfig and the four TaskStore objects. parseConfig unwraps
 * an optional "data" envelope, requires an "ads" key and fills sections from a bundled defaults
 * asset. The getters reread and reparse the stored text on every call.
 */
package com.syrizo.ads.config;

import android.content.Context;
import android.widget.Toast;

import com.syrizo.ads.AdSdk;
import com.syrizo.ads.util.AppInitializer;
import com.syrizo.ads.util.DeviceUtils;
import com.syrizo.ads.util.HttpClient;
import com.syrizo.ads.util.JsonUtils;
import com.syrizo.ads.util.Logger;
import com.syrizo.ads.util.PrefsHelper;
import com.syrizo.ads.util.StringUtils;
import com.syrizo.ads.util.TaskStore;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
    /**
     * Created lazily by getInstance under the class lock. The four TaskStore fields are assigned
     * only on that path, so an AdConfig built directly with the constructor has null tasks.
     */
    static AdConfig instance;
    public TaskStore homeTask;
    public TaskStore recentTask;
    public TaskStore lockTask;
    public TaskStore breakTask;
    private String appKey = "";
    public int rateTime = 1440;
    public boolean insideOnly = false;
    /**
     * Preferences key under which the last downloaded payload that parsed successfully is kept.
     */
    final String configKey = "ad_cfg_v2.0";
    protected Context context;

    public AdConfig(Context context) {
        this.context = context;
    }

    /**
     * appKey is set first because fetchConfig builds its URL from it. update() runs on the
     * caller's thread, so stored config is applied at once. The network result is applied later on
     * a new thread; a null or invalid response makes refreshConfig fall back to the stored text.
     */
    public void init(String appKey) {
        this.appKey = appKey;
        getInstance(context).update();
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                String text = fetchConfig();
                refreshConfig(text);
            }
        };
        t.start();
    }

    /**
     * The context passed on the first call is the one kept; later calls ignore their argument.
     */
    public static AdConfig getInstance(Context context) {
        synchronized (AdConfig.class) {
            if (instance == null) {
                instance = new AdConfig(context);
                instance.homeTask = new TaskStore("task_home", context);
                instance.lockTask = new TaskStore("task_lock", context);
                instance.breakTask = new TaskStore("task_break", context);
                instance.recentTask = new TaskStore("task_recent", context);
            }
        }
        return instance;
    }

    /**
     * The request is sent even when appKey is empty; the emptiness check only chooses which
     * message is logged. The returned text is whatever client.response holds after get returns.
     */
    public String fetchConfig() {
        String url = "https://config.example/fib/gc?app_key=" + appKey;
        HttpClient client = new HttpClient();
        client.get(url);
        if (appKey != null && appKey.length() != 0) {
            AdStrategyManager.logInfo("update cfg " + url);
        } else {
            AdStrategyManager.logWarn("Ad config id is empty");
        }
        return client.response;
    }

    /**
     * Type codes match getTriggerName: 0 gap, 1 screen on, 2 home, 3 recent; any other value
     * returns null.
     */
    public TaskStore getTask(int type) {
        switch (type) {
            case 0:
                return breakTask;
            case 1:
                return lockTask;
            case 2:
                return homeTask;
            case 3:
                return recentTask;
        }
        return null;
    }

    /**
     * Receives the "strategy" section as text. StrategyConfig is updated before the tasks load.
     * Because every exception is swallowed, a failure part-way leaves the earlier steps applied.
     */
    private void applyStrategy(String json) {
        try {
            if (json != null && !(json.length() == 0)) {
                JSONObject obj = new JSONObject(json);
                StrategyConfig.getInstance().applyConfig(obj);
                homeTask.load(obj);
                recentTask.load(obj);
                lockTask.load(obj);
                breakTask.load(obj);
            }
        } catch (Exception e) {
        }
    }

    /**
     * For example, {"data":{"ads":{}}} is unwrapped to its inner object, {"ads":{}} is used as is,
     * and an object without "ads" yields null. Null, empty or malformed text, or a failure while
     * merging defaults, also returns null. The returned object is the one mergeDefaults has
     * modified.
     */
    public static JSONObject parseConfig(Context context, String json) {
        try {
            if (json != null && !json.isEmpty()) {
                JSONObject obj = new JSONObject(json);
                if (obj.has("data")) {
                    obj = obj.getJSONObject("data");
                }
                if (obj.has("ads")) {
                    AdStrategyManager.logInfo("ad_cfg : \njson=" + json);
                    mergeDefaults(context, obj);
                    return obj;
                } else {
                    AdStrategyManager.logWarn("ad_cfg_error : \njson=" + json);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * After the three section merges, the loop copies each default behavior entry whose key the
     * payload lacks, so payload entries win over defaults of the same name. A missing "behavior"
     * throws here, and parseConfig turns that into null.
     */
    private static void mergeDefaults(Context context, JSONObject obj) throws JSONException {
        JSONObject defObj = new JSONObject(DeviceUtils.readAsset(context, "config/ad_cfg_default.json"));
        if (obj != null) {
            JsonUtils.merge(obj, defObj, "strategy");
            JsonUtils.merge(obj, defObj, "add_more");
            JsonUtils.merge(obj, defObj, "behavior");

            JSONObject behavior = obj.getJSONObject("behavior");
            JSONObject defBehavior = defObj.getJSONObject("behavior");
            Iterator<String> iterator = defBehavior.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!behavior.has(key)) {
                    behavior.put(key, defBehavior.getJSONObject(key));
                }
            }
        }
    }

    /**
     * The stored payload takes precedence, with the bundled ad_cfg.json asset as the default
     * value. A null result or any exception gives "". The asset is read on every call, even when a
     * stored value exists.
     */
    private String readCachedConfig() {
        String text = "";
        try {
            String defaultText = DeviceUtils.readAsset(context, "config/ad_cfg.json");
            text = PrefsHelper.getInstance(context).getString(configKey, defaultText);
            if (text == null) {
                text = "";
            }
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * A missing key, unparsable config (its null result throws and is caught) or any other failure
     * returns "".
     */
    public String getConfigString(String name) {
        String text = "";
        try {
            String json = readCachedConfig();
            text = parseConfig(context, json).getString(name);
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Same lookup as getConfigString, but failures return null instead of "".
     */
    public JSONObject getConfigObject(String name) {
        JSONObject obj = null;
        try {
            String json = readCachedConfig();
            obj = parseConfig(context,json).getJSONObject(name);
        } catch (Exception e) {
        }
        return obj;
    }

    public String getUmengId() {
        return getConfigString("umeng_id");
    }

    public String getKochavaGuid() {
        return getConfigString("kochava_guid");
    }

    public void update() {
        refreshConfig("");
    }

    /**
     * A valid new payload is stored and used; otherwise the cached or bundled text is used.
     * update() passes "", so it always takes the fallback. In test mode, the
     * bundled asset overrides both.
     */
    public void refreshConfig(String json) {
        // Read before anything is written, so the fallback is the previously stored text, not the
        // payload saved below.
        String content = readCachedConfig();
        JSONObject obj = parseConfig(context,json);
        if (obj != null) {
            // Stores the raw text passed in, not the object after merging defaults.
            PrefsHelper.getInstance(context).putString(configKey, json);
        } else {
            json = content;
        }
        if (AdSdk.isTestMode()) {
            json = DeviceUtils.readAsset(context, "config/ad_cfg.json");
        }
        obj = parseConfig(context,json);
        if (obj != null) {
            try {
                // test_version is a substring test against the device country; for example "us;de"
                // matches "de". Test mode switched on here does not change the text this pass
                // already chose, so the asset override applies from the next refresh.
                if(obj.has("test_version") ) {
                    String curCountry = DeviceUtils.getCountry(context);
                    String versions = obj.getString("test_version");
                    if(versions.contains(curCountry)) {
                        AdSdk.setTestMode();
                    }
                }

                // loadConfig runs before the "strategy" lookup. A missing "strategy" throws at the
                // next line and is caught below, which skips rate_time, inside_only and the
                // remaining fields even though the ad groups were already rebuilt.
                AdStrategyManager.getInstance().loadConfig(obj);
                String strategyJson = obj.getJSONObject("strategy").toString();
                applyStrategy(strategyJson);
                if (obj.has("rate_time")) {
                    this.rateTime = obj.getInt("rate_time");
                }
                if (obj.has("inside_only")) {
                    // 获取当前国家
                    String currentCountry = DeviceUtils.getCountry(context);
                    String targetCountries = obj.getString("inside_only");
                    // This is a substring match, so "all" also matches a country that appears
                    // inside it, and an empty current country matches any value.
                    insideOnly = targetCountries.contains(currentCountry) || targetCountries.equals("all");
                }
                if (obj.has("ignore_facebook_country")) {
                    // AdGroup reads this field while being built, and that already happened in
                    // loadConfig above. A changed value therefore affects only groups built by a
                    // later loadConfig.
                    AdStrategyManager.ignoreFacebookCountry = obj.getString("ignore_facebook_country");
                }

                // The regex strips all whitespace from the dumped JSON.
                AdSdk.log("targetJson"
                        + "\ninsideOnly=" + insideOnly
                        + "\nrateTime=" + rateTime
                        + "\ndebug=" + AdSdk.isTestMode()
                        + "\nkey=" + appKey
                        + "\n" + obj.toString().replaceAll("\\s*|\t|\r|\n", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Diagnostic pass over the bundled asset, not the stored payload. Every problem found is
     * logged, and all of them are shown together in one long toast. Toast.makeText needs a thread
     * with a Looper, such as the main thread.
     */
    public void checkConfigErrors() {
        ArrayList<String> errors = new ArrayList<String>();
        if (appKey.equals("SIRAD_TEST_APP_KEY")) {
            errors.add("SirAd Appkey 为测试ID");
        }
        String json = DeviceUtils.readAsset(context, "config/ad_cfg.json");
        if (StringUtils.isEmpty(json)) {
            errors.add("配置文件未添加 assets/config/ad_cfg.json");
        } else if (json.contains("3940256099942544")
                || json.contains("example")) {
            errors.add("配置文件置包含测试ID");
        }
        try {
            JSONObject obj = new JSONObject(json);
            String umengId = getStringOrDefault(obj, "umeng_id");
            // A missing key yields the placeholder text from getStringOrDefault. That text is not
            // 24 characters, so absence is reported too.
            if (umengId.length() != 24) {
                errors.add("umeng_id" + umengId);
            }
            String kochavaGuid = getStringOrDefault(obj, "kochava_guid");
            // The value must both start with "ko" and contain a hyphen. The placeholder for a
            // missing key has no hyphen, so absence fails this check.
            if (!kochavaGuid.startsWith("ko") || !kochavaGuid.contains("-")) {
                errors.add("kochava_guid" + kochavaGuid);
            }
        } catch (Exception e) {
            // Also reached for an empty or missing asset, since that text cannot be parsed.
            errors.add("配置文件解析错误: " + e.getMessage());
        }
        if (AdSdk.isTestMode()) {
            errors.add("当前为测试模式");
        }
        String warnings = "";
        for (String err : errors) {
            Logger.error("splinkad configuration error:" + err);
            warnings += err + "\n";
        }
        if (errors.size() > 0) {
            Toast.makeText(context, warnings, Toast.LENGTH_LONG).show();
        }
        ArrayList<String> list = AppInitializer.getInstance(context).getKeyList();
        String keys = "配置KEY:" + appKey + "\n";
        for (String key : list) {
            keys += key + "\n";
        }
        keys += "\n" + json;
        Logger.info(keys);
    }

    /**
     * Never throws. A missing key returns the key name with a fixed suffix, and a read failure
     * returns a fixed error text; either way the result ends up in the reported message.
     */
    private String getStringOrDefault(JSONObject obj, String name) {
        try {
            if (obj.has(name)) {
                return obj.getString(name);
            } else {
                return name + "不存在";
            }
        } catch (Exception e) {
            return "json格式错误";
        }
    }

    /**
     * Labels for the codes getTask accepts; any other value is "normal".
     */
    public final static String getTriggerName(int type) {
        String name = "normal";
        if (type == 0) {
            name = "gap";
        } else if (type == 1) {
            name = "screen on";
        } else if (type == 2) {
            name = "home";
        } else if (type == 3) {
            name = "recent";
        }
        return name;
    }
}

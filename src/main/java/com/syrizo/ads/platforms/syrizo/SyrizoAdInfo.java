/*
 * Holds one offer parsed from a JSON object: the constructor keeps the raw object and copies each
 * known key into a string field, and isValid tells whether that parse completed. SyrizoAdManager
 * keeps only entries that report valid.
 */
package com.syrizo.ads.platforms.syrizo;

import com.syrizo.ads.util.Logger;

import org.json.JSONObject;

public class SyrizoAdInfo {

    public String id, name, appName, appDesc, icon, countryCode, platform, subCategory, payoutType, minOsVersion, packageName, conversionFlow, previewLink, carriers, price, creativeUrl, trackLink;
    public JSONObject json;

    private boolean valid;
    public boolean isValid(){
        return valid;
    }

    public SyrizoAdInfo(JSONObject data){
        json = data;
        initWith(data);
    }

    /**
     * Yields "" for a null object, a missing key or a value getString rejects, so fields read
     * through it are never null.
     */
    private String optString(JSONObject data, String key){
        if(data == null || !data.has(key)){
            return "";
        }
        String result = "";
        try {
            result = data.getString(key);
        } catch (Exception e) {

        }
        return result;
    }

    public void initWith(JSONObject data){
        try {
            // A null object marks the entry invalid and leaves the fields as they were, which is
            // null on first construction.
            if(data == null){
                valid = false;
                return;
            }
            id = optString(data, "id");
            name = optString(data, "name");
            appName = optString(data, "app_name");
            appDesc = optString(data, "app_desc");
            icon = optString(data, "icon");
            countryCode = optString(data, "country_code");
            platform = optString(data, "platform");
            subCategory = optString(data, "sub_category");
            minOsVersion = optString(data, "min_os_version");
            packageName = optString(data, "package_name");
            previewLink = optString(data, "preview_link");
            payoutType = optString(data, "payout_type");
            conversionFlow = optString(data, "conversion_flow");
            carriers = optString(data, "carriers");
            price = optString(data, "price");
            trackLink = optString(data, "track_link");
            creativeUrl = optString(data, "creative_url");

            Logger.info("adInfo  initWith" + data.toString());

            // Set only after every field has been read.
            valid = true;
        }catch (Exception e){
            Logger.warn("adInfo  initWith" + e.toString());
            valid = false;
        }
    }
}

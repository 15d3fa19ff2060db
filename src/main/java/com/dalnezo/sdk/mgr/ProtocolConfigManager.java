/*
 * Supplies a user-agreement URL, a privacy URL, a support email and bundled protocol-page paths,
 * chosen by the cp name stored in SettingSp under "game_cp_name". loadProtocolConfig fetches a
 * remote JSON asynchronously and adds the entries of its "protocols" array to a static map. The
 * URL and email getters look up that map first and fall back to hard-coded values per cp name.
 * Until a load has completed, or after it fails, only the fallbacks are returned.
 */
package com.dalnezo.sdk.mgr;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalnezo.common.utils.HttpCallback;
import com.dalnezo.common.utils.HttpUtils;
import com.dalnezo.common.utils.LogUtil;
import com.dalnezo.common.utils.SettingSp;
import com.dalnezo.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolConfigManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ProtocolConfigManager instance = new ProtocolConfigManager();

    public static ProtocolConfigManager getInstance() {
        return instance;
    }

    private ProtocolConfigManager() {
    }

    // Protocol entries from the remote config, keyed by their "key" field
    private static Map<String, JSONObject> cache = new HashMap<String, JSONObject>();

    /**
     * Looks up the map entry stored under the current cp name and reads the requested field from
     * it. A missing entry gives "" and a missing field gives null, and callers test both with
     * isEmpty. For example, with cp name "YM" and a stored entry {"key":"YM","url1":"u"},
     * getAgreementUrl returns "u".
     */
    private String getCachedValue(String key) {
        String cpName = this.getCpName();
        if (cache.containsKey(cpName) && cache.get(cpName) != null) {
            return cache.get(cpName).optString(key, null);
        } else {
            return "";
        }
    }

    /**
     * Returns before the response arrives. Entries are added, and an entry whose key already
     * exists is replaced; entries missing from a newer response stay in the map. A failed request
     * is only logged and leaves the map unchanged.
     */
    public void loadProtocolConfig(Context context) {

        LogUtil.i("C7SDK@C7ConfigManager", "Init->ProtocolConfig");

        HttpUtils.sendGet("https://oss.publisher-a.example/config/protocol_config.json", new HttpCallback() {
            @Override
            public void onError(String errorMsg) {
                LogUtil.e("C7SDK@C7ConfigManager", errorMsg);
            }

            @Override
            public void onSuccess(String data) {
                LogUtil.i("C7SDK@C7ConfigManager", data);
                // A blank or unparsable body is logged and ignored, so the earlier map contents
                // remain.
                if (StringUtils.isNotBlank(data)) {
                    JSONObject jsonParam = null;
                    try {
                        jsonParam = new JSONObject(data);
                    } catch (JSONException e) {
                        LogUtil.e("C7SDK@C7ConfigManager", e.getMessage());
                    }
                    if (jsonParam != null) {
                        JSONArray protocols = jsonParam.optJSONArray("protocols");
                        // protocols
                        if (protocols != null && protocols.length() > 0) {
                            for (int i = 0; i < protocols.length(); i++) {
                                // The try wraps each element separately, so a bad element skips
                                // only itself and the loop continues.
                                try {
                                    JSONObject protocol = protocols.getJSONObject(i);
                                    if (protocol != null) {
                                        String key = protocol.optString("key", null);
                                        // Entries without a non-empty "key" are dropped, because
                                        // lookups address entries only by that field.
                                        if (!TextUtils.isEmpty(key)) {
                                            cache.put(key, protocol);
                                        }
                                    }
                                } catch (JSONException e) {
                                    LogUtil.e("C7SDK@C7ConfigManager", e.getMessage());
                                }
                            }
                        }
                    } else {
                        LogUtil.e("C7SDK@C7ConfigManager", "Response error->json param is null");
                    }
                } else {
                    LogUtil.e("C7SDK@C7ConfigManager", "Response error->param is null");
                }
            }
        });
    }

    /**
     * Reads the value on every call. An empty value is logged but still returned, and the callers
     * then compare it with equals.
     */
    public String getCpName() {
        String value = SettingSp.getInstance().getStringValue("game_cp_name");
        if (TextUtils.isEmpty(value)) {
            Log.e("C7SDK@C7ConfigManager", "CpName init error!!!");
        }
        return value;
    }

    /**
     * Nine codes map to their own agreement page; any other value gets the same page as "CQ".
     */
    private String getDefaultAgreementUrl() {
        String cpName = this.getCpName();
        String url;
        if (cpName.equals("CQ")) {
            url = "http://www.publisher-a.example/legal/UserAgreement.html";
        } else if (cpName.equals("YM")) {
            url = "http://www.publisher-b.example/legal/UserAgreement.html";
        } else if (cpName.equals("YZY")) {
            url = "http://www.publisher-c.example/legal/UserAgreement.html";
        } else if (cpName.equals("MY")) {
            url = "http://www.publisher-d.example/legal/UserAgreement.html";
        } else if (cpName.equals("ZJ")) {
            url = "http://www.publisher-e.example/legal/UserAgreement.html";
        } else if (cpName.equals("YF")) {
            url = "http://www.publisher-f.example/legal/UserAgreement.html";
        } else if (cpName.equals("XXF")) {
            url = "http://www.publisher-g.example/legal/UserAgreement.html";
        } else if (cpName.equals("ZY")) {
            url = "http://www.publisher-h.example/legal/UserAgreement.html";
        } else if (cpName.equals("HLD")) {
            url = "http://www.publisher-i.example/legal/UserAgreement.html";
        } else {
            url = "http://www.publisher-a.example/legal/UserAgreement.html";
        }
        return url;
    }

    public String getAgreementUrl() {
        // A non-empty remote "url1" overrides the per-cp default.
        String url = this.getCachedValue("url1");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return this.getDefaultAgreementUrl();
    }

    private String getDefaultPrivacyUrl() {

        String cpName = this.getCpName();
        String url;
        if (cpName.equals("CQ")) {
            url = "http://www.publisher-a.example/legal/PrivacyPolicy.html";
        } else if (cpName.equals("YM")) {
            url = "http://www.publisher-b.example/legal/PrivacyPolicy.html";
        } else if (cpName.equals("YZY")) {
            url = "http://www.publisher-c.example/legal/PrivacyPolicy.html";
        } else if (cpName.equals("MY")) {
            url = "http://www.publisher-d.example/legal/PrivacyPolicy.html";
        } else if (cpName.equals("ZJ")) {
            url = "http://www.publisher-e.example/legal/PrivacyPolicy.html";
        } else if (cpName.equals("YF")) {
            url = "http://www.publisher-f.example/legal/PrivacyPolicy.html";
        } else if (cpName.equals("XXF")) {
            url = "http://www.publisher-g.example/legal/PrivacyPolicy.html";
        } else if (cpName.equals("ZY")) {
            url = "http://www.publisher-h.example/legal/PrivacyPolicy.html";
        } else if (cpName.equals("HLD")) {
            url = "http://www.publisher-i.example/legal/PrivacyPolicy.html";
        } else {
            url = "http://www.publisher-a.example/legal/PrivacyPolicy.html";
        }
        return url;
    }

    public String getPrivacyUrl() {
        // A non-empty remote "url2" overrides the per-cp default privacy page.
        String url = this.getCachedValue("url2");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return this.getDefaultPrivacyUrl();
    }

    public String getProtocolPageUrl(String key) {
        String cpName = this.getCpName();
        String url;
        if (cpName.equals("CQ")) {
            url = key + "_001.html";
        } else if (cpName.equals("YM")) {
            url = key + "_002.html";
        } else if (cpName.equals("YZY")) {
            url = key + "_003.html";
        } else if (cpName.equals("MY")) {
            url = key + "_004.html";
        } else if (cpName.equals("ZJ")) {
            url = key + "_005.html";
        } else if (cpName.equals("YF")) {
            url = key + "_006.html";
        } else if (cpName.equals("XXF")) {
            url = key + "_007.html";
        } else if (cpName.equals("ZY")) {
            url = key + "_008.html";
        } else if (cpName.equals("HLD")) {
            url = key + "_009.html";
        } else {
            url = key + "_001.html";
        }
        return "file:///android_asset/" + url;
    }

    /**
     * The named codes here include "LW" but not "HLD", so "HLD" falls through to the same address
     * as "CQ".
     */
    private String getDefaultSupportEmail() {
        String cpName = this.getCpName();
        String email;
        if (cpName.equals("CQ")) {
            email = "support@publisher-a.example";
        } else if (cpName.equals("YM")) {
            email = "support@publisher-b.example";
        } else if (cpName.equals("YZY")) {
            email = "support@publisher-c.example";
        } else if (cpName.equals("MY")) {
            email = "support@publisher-d.example";
        } else if (cpName.equals("ZJ")) {
            email = "support@publisher-e.example";
        } else if (cpName.equals("YF")) {
            email = "support@publisher-f.example";
        } else if (cpName.equals("XXF")) {
            email = "support@publisher-g.example";
        } else if (cpName.equals("ZY")) {
            email = "support@publisher-h.example";
        } else if (cpName.equals("LW")) {
            email = "support@publisher-j.example";
        } else {
            email = "support@publisher-a.example";
        }
        return email;
    }

    public String getSupportEmail() {
        // A non-empty remote "email" field overrides the per-cp default.
        String email = this.getCachedValue("email");
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        return this.getDefaultSupportEmail();
    }

}

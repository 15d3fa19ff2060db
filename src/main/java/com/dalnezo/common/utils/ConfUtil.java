/*
 * Looks up ad position IDs in the assets file ymconf.json. Every public getter re-reads and
 * re-parses the whole file through getYmConf: splash and banner return one string field, while
 * interstitial and reward_video return maps from each array entry's integer id to its code. Read
 * and parse errors are logged, not thrown, so callers get "" or an empty map rather than an
 * exception.
 */
package com.dalnezo.common.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfUtil {

    private static final String TAG = "C7SDK@ConfUtil";

    private static JSONObject getYmConf(Context context) {
        StringBuilder builder = new StringBuilder();
        InputStreamReader reader = null;
        BufferedReader bReader = null;
        try {
            reader = new InputStreamReader(context.getAssets().open("ymconf.json"));
            bReader = new BufferedReader(reader);
            String line = "";
            // Lines are appended without their newlines; JSON treats line breaks only as
            // whitespace between tokens, so valid JSON parses the same.
            while ((line = bReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        }
        JSONObject ymConfJSON = null;
        try {
            LogUtil.i(TAG, "ymconf：" + builder.toString());
            // Yields null when the collected text isn't a valid JSON object, including when the
            // asset couldn't be read at all.
            ymConfJSON = new JSONObject(builder.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return ymConfJSON;
    }

    private static String getStrPositionId(Context context,String adType) {
        String positionID = "";
        try {
            JSONObject ymConfJSON = getYmConf(context);
            if (ymConfJSON != null) {
                // A missing key, or a missing or unparsable file, gives ""; a non-string value
                // comes back in its string form.
                positionID = ymConfJSON.optString(adType,"");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        LogUtil.i(TAG, adType+":" + positionID);
        return positionID;
    }

    private static Map<Integer, String> getArrayPositions(Context context, String arrayName) {
        Map<Integer, String> positions = new HashMap<Integer, String>();
        try {
            JSONObject ymConfJSON = getYmConf(context);
            if (ymConfJSON != null) {
                JSONArray positionArray = ymConfJSON.optJSONArray(arrayName);
                if (positionArray != null) {
                    for (int i = 0; i < positionArray.length(); i++) {
                        JSONObject positionJson = positionArray.optJSONObject(i);
                        if (positionJson != null) {
                            // Entries without an id land on key 0, and a repeated id keeps the
                            // last code, e.g. [{"id":1,"code":"a"},{"id":1,"code":"b"}] maps 1 to
                            // "b". Array elements that aren't objects are skipped.
                            positions.put(positionJson.optInt("id", 0), positionJson.optString("code", ""));
                            LogUtil.i(TAG, arrayName + ":" + positionJson.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return positions;
    }

    public static String getSplashPositionId(Context context) {
        return getStrPositionId(context, "splash");
    }

    public static String getBannerPositionId(Context context) {
        return getStrPositionId(context, "banner");
    }

    public static Map<Integer, String> getInterstitialPositions(Context context) {
        return getArrayPositions(context, "interstitial");
    }

    public static Map<Integer, String> getRewardVideoPositions(Context context) {
        return getArrayPositions(context, "reward_video");
    }
}

/*
 * Formats each event as a one-line string, appends it to an in-memory list and writes it to the
 * log; the wrappers below only fix the event name and pass their arguments through report. The
 * list and the channel id are the shared state: the list is guarded by its own monitor and the
 * channel id is volatile. setChannelId affects only events reported after it is called. Entries
 * are never removed, so getEvents always returns the whole history.
 */
package com.dalnezo.sdk.mgr;

import com.dalnezo.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the SDK's ad and game events: each is logged and kept, oldest first, as
 * "name(value,...)", followed by " @channel" once a channel id is set.
 */
public final class EventLogManager {

    private static final String TAG = "C7SDK@EventLogManager";
    private static final EventLogManager instance = new EventLogManager();

    /**
     * Guarded by synchronizing on the list itself; every read and write happens inside such a
     * block.
     */
    private final List<String> events = new ArrayList<>();
    private volatile String channelId = "";

    private EventLogManager() {
    }

    public static EventLogManager getInstance() {
        return instance;
    }

    /** Every event reported so far. */
    public List<String> getEvents() {
        synchronized (events) {
            // The copy is taken under the lock so callers can iterate or change their list while
            // report keeps adding.
            return new ArrayList<>(events);
        }
    }

    public void setChannelId(String channelId) {
        // Null is stored as empty, so report's isEmpty check cannot throw and no channel suffix is
        // added.
        this.channelId = channelId == null ? "" : channelId;
    }

    public void report(String name, Object... values) {
        // Example: report("banner_native_error", "p1", "timeout") with channel "c9" gives
        // "banner_native_error(p1,timeout) @c9"; with no values it gives "name()", and a null
        // value prints as "null".
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < values.length; i++) {
            line.append(i == 0 ? "" : ",").append(values[i]);
        }
        line.append(')');
        if (!channelId.isEmpty()) {
            line.append(" @").append(channelId);
        }
        // Only the add is locked; the string is built beforehand, so concurrent reports may land
        // in either order.
        synchronized (events) {
            events.add(line.toString());
        }
        LogUtil.i(TAG, line.toString());
    }

    public void reportEnterGame() { report("enter_game"); }
    public void reportXAdBannerNativeClick(String posId) { report("banner_native_click", posId); }
    public void reportXAdBannerNativeError(String posId, String error) { report("banner_native_error", posId, error); }
    public void reportXAdBannerNativeShow(String posId) { report("banner_native_show", posId); }
    public void reportXAdBannerTemplateClick(String posId) { report("banner_template_click", posId); }
    public void reportXAdBannerTemplateError(String posId, String error) { report("banner_template_error", posId, error); }
    public void reportXAdBannerTemplateShow(String posId) { report("banner_template_show", posId); }
    public void reportXAdInterstitialNativeClick(String posId) { report("interstitial_native_click", posId); }
    public void reportXAdInterstitialNativeError(String posId, String error) { report("interstitial_native_error", posId, error); }
    public void reportXAdInterstitialNativeShow(String posId) { report("interstitial_native_show", posId); }
    public void reportXAdInterstitialTemplateClick(String posId) { report("interstitial_template_click", posId); }
    public void reportXAdInterstitialTemplateError(String posId, String error) { report("interstitial_template_error", posId, error); }
    public void reportXAdInterstitialTemplateShow(String posId) { report("interstitial_template_show", posId); }
    public void reportXAdVideoShow(String posId) { report("video_show", posId); }
    public void reportXAdVideoShowError(String posId, String error) { report("video_show_error", posId, error); }
}

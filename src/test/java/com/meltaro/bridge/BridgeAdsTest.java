/*
 * Exercises the game's ad, dialog, gift, device and event calls on a fresh UnityPlayerActivity for
 * each test, with ad switches served by this class's BackendServer. Before each test, sw resets
 * every switch and waits until AdManager has reloaded them. Reflection then takes the static
 * bridge out of C7SDK, and events0 marks where this test's logged events begin so that n counts
 * only those. HwAds.setNoFill decides per position tag whether an ad loads; ads are found in the
 * window by that same tag. After each test the activity is destroyed and every forced no-fill is
 * undone.
 */
package com.meltaro.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnezo.backend.BackendServer;
import com.dalnezo.start.TestBackend;
import com.dalnezo.sdk.ad.AdManager;
import com.dalnezo.sdk.mgr.EventLogManager;
import com.dalnezo.sdk.mgr.GiftExchangeListener;
import com.dalnezo.unitybridge.UnityPlayerActivity;
import com.huawei.hms.ads.HwAds;
import com.meltaro.AdConfig;
import com.meltaro.C7SDK;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The game's ad calls on the running game activity, with the backend stand-in serving the switches. */
@RunWith(RobolectricTestRunner.class)
public class BridgeAdsTest {

    /**
     * The switches that sw resets on every call; all default to 0 except insertFrequency and
     * nativeBannerStatus, which default to 1.
     */
    private static final String[] KEYS = {"bannerStrategy", "insertStrategy", "insertFrequency", "insertVideoStatus",
            "insertVideoFrequency", "insertBlendRewardVideoFrequency", "nativeInsertShowRate", "nativeInsertDelayTime",
            "nativeInsertShowIntervalTime", "exitGameAdStatus", "exitGameAdType", "gameMixStatus", "nativeBannerStatus"};
    private static BackendServer backend;
    /**
     * Increasing mark written into rewardVideoLimitShowCount so that each sw can tell its own load
     * from an older one; switchesReachTheGame also uses its last value as the expected reward
     * video limit.
     */
    private static int marker;
    /**
     * Positions this test forced to no-fill. setNoFill is a static call, so without fill undoing
     * these they would carry into later tests.
     */
    private final List<String> noFill = new ArrayList<>();
    private ActivityController<UnityPlayerActivity> game;
    private UnityPlayerActivity a;
    private BridgeService bridge;
    /**
     * Size of the shared event log when the test began; the log is not cleared between tests, so
     * counts start from this index.
     */
    private int events0;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.startOwn();
    }

    @Before
    public void launch() throws Exception {
        // Switches are reset before the activity is built, so every test's activity starts under
        // the defaults.
        sw();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        a = game.get();
        // C7SDK keeps the bridge in a private static field; it is read after setup so that the
        // activity has had its chance to set it.
        Field f = C7SDK.class.getDeclaredField("bridge");
        f.setAccessible(true);
        bridge = (BridgeService) f.get(null);
        events0 = EventLogManager.getInstance().getEvents().size();
    }

    @After
    public void destroy() {
        game.destroy();
        fill();
    }

    private void fill() {
        for (String posId : noFill) {
            HwAds.setNoFill(posId, false);
        }
        noFill.clear();
    }

    /** Sets these switches (the others at their defaults) on the backend and waits for AdManager to load them. */
    private static void sw(Object... kv) throws Exception {
        for (String key : KEYS) {
            // Worked example: with no arguments, insertFrequency and nativeBannerStatus become 1
            // and the other eleven keys become 0.
            backend.setAdSwitch(key, key.equals("insertFrequency") || key.equals("nativeBannerStatus") ? 1 : 0);
        }
        // kv holds key, value pairs; an odd count makes kv[i + 1] run past the end and throw.
        for (int i = 0; i < kv.length; i += 2) {
            backend.setAdSwitch((String) kv[i], kv[i + 1]);
        }
        // For example, the third sw call writes 3 and waits until AdManager reports 3, which
        // proves that the load just issued has finished rather than an earlier one.
        final int mark = ++marker;
        backend.setAdSwitch("rewardVideoLimitShowCount", mark);
        AdManager.getInstance().load();
        waitFor(() -> AdManager.getInstance().getRewardVideoLimitShowCount() == mark);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 × 5 ms, about 5 s; the final assertTrue turns a timeout into a test failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds a fresh activity under the switches set since launch, for behaviour the activity
     * settles when it starts.
     */
    private void relaunch() {
        game.destroy();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        a = game.get();
    }

    private void noFill(String... posIds) {
        for (String posId : posIds) {
            HwAds.setNoFill(posId, true);
            noFill.add(posId);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View ad(String posId) {
        // Null when no view with this tag is attached to the window.
        return a.getWindow().getDecorView().findViewWithTag(posId);
    }

    private void close(String posId) {
        // Each ad's close button is a descendant tagged "close"; idle runs whatever the click
        // queued on the main looper.
        ad(posId).findViewWithTag("close").performClick();
        idle();
    }

    /** How many events since the test began start with this name. */
    private int n(String name) {
        List<String> events = EventLogManager.getInstance().getEvents();
        int count = 0;
        // An event counts only when the name is followed directly by "(". For name "video_show",
        // "video_show(1) @x" counts but "video_show_x(1)" does not.
        for (String event : events.subList(events0, events.size())) {
            count += event.startsWith(name + "(") ? 1 : 0;
        }
        return count;
    }

    private int gravity(String posId) {
        // Casts to FrameLayout params, so the ad must sit directly in a FrameLayout.
        return ((FrameLayout.LayoutParams) ad(posId).getLayoutParams()).gravity;
    }

    /** Ends the 1 s interstitial cooldown (real time) that an earlier call started. */
    private void cooled() throws Exception {
        // Writes the field on the bridge taken in launch, so it only works after launch has run.
        Field f = BridgeService.class.getDeclaredField("lastInterstitialTime");
        f.setAccessible(true);
        f.setLong(bridge, 0L);
    }

    private void interstitial() throws Exception {
        cooled();
        // The int overload is used here and the String overload in other tests, so both are
        // exercised.
        a.showInterstitialAd(300);
        idle();
    }

    @Test
    public void bannerAtTopThenBottomAndClosed() {
        // The same banner_template view is placed first at the top and then, with no argument, at
        // the bottom; both calls show it, so two show events are logged.
        a.showBannerAd("TOP");
        idle();
        assertEquals(Gravity.TOP, gravity("banner_template"));
        a.showBannerAd();
        idle();
        assertEquals(Gravity.BOTTOM, gravity("banner_template"));
        a.closeBannerAd();
        idle();
        assertNull(ad("banner_template"));
        assertEquals(2, n("banner_template_show"));
    }

    @Test
    public void bannerStrategiesAndFallbacks() throws Exception {
        // Strategy 2 with the template unfilled falls back to the native banner, at AdConfig's
        // native banner height, after logging one template error.
        sw("bannerStrategy", 2);
        noFill("banner_template");
        a.showBannerAd();
        idle();
        View nativeBanner = ad("banner_native");
        assertEquals(AdConfig.getNativeBannerHeight(a), nativeBanner.getLayoutParams().height);
        assertEquals(1, n("banner_template_error"));
        close("banner_native");
        assertNull(ad("banner_native"));

        // Strategy 1 tries native first. Once native is unfilled, the template takes over at the
        // top and no native view is left.
        sw("bannerStrategy", 1);
        a.showBannerAd();
        idle();
        assertNotNull(ad("banner_native"));
        // Clears the banner_template no-fill left from the strategy 2 step before marking native
        // unfilled.
        fill();
        noFill("banner_native");
        a.showBannerAd("TOP");
        idle();
        assertNull(ad("banner_native"));
        assertEquals(Gravity.TOP, gravity("banner_template"));

        // Strategy 3 alternates: two shows give one template and one native. events0 is moved up
        // so that only these two shows are counted.
        sw("bannerStrategy", 3);
        fill();
        events0 = EventLogManager.getInstance().getEvents().size();
        a.showBannerAd();
        idle();
        a.showBannerAd();
        idle();
        assertEquals(1, n("banner_template_show"));
        assertEquals(1, n("banner_native_show"));

        // With nativeBannerStatus 0, neither banner appears. The banner is closed first so that
        // nothing left from the strategy 3 step is counted.
        sw("nativeBannerStatus", 0);
        a.closeBannerAd();
        a.showBannerAd();
        idle();
        assertNull(ad("banner_template"));
        assertNull(ad("banner_native"));
    }

    @Test
    public void interstitialByStrategyWithCooldown() throws Exception {
        // The default strategy 0 shows the image interstitial. An immediate second call without
        // cooled falls within the cooldown and shows nothing, and strategy 1 then shows the native
        // one. Each kind logs one show.
        interstitial();
        assertNotNull(ad("interstitial_image"));
        close("interstitial_image");
        a.showInterstitialAd("300");
        idle();
        assertNull(ad("interstitial_image"));
        sw("insertStrategy", 1);
        cooled();
        a.showInterstitialAd("300");
        idle();
        assertNotNull(ad("interstitial_native"));
        assertEquals(1, n("interstitial_template_show"));
        assertEquals(1, n("interstitial_native_show"));
    }

    @Test
    public void rewardVideoRewardsOnCloseThenFailsWhenNoneLoaded() {
        // Messages are cleared and AndroidCallback ones dropped, so only the calls aimed at the
        // game are compared. The reward is granted on close, with a toast and then
        // GameMgr.callByAndroid(1) and OnShowVideoSuccessed. Marking no-fill before the close
        // makes the next video unavailable, so the second show answers OnShowVideoFailed as the
        // third message and puts up no view.
        UnityPlayer.messages.clear();
        a.showRewardVideoAd(1);
        idle();
        assertEquals(1, n("video_show"));
        noFill("reward_video");
        close("reward_video");
        UnityPlayer.messages.removeIf(m -> m.startsWith("AndroidCallback"));
        assertEquals("发放奖励成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("GameMgr.callByAndroid(1)", "SDKManager.OnShowVideoSuccessed()"), UnityPlayer.messages);
        a.showRewardVideoAd(1);
        idle();
        UnityPlayer.messages.removeIf(m -> m.startsWith("AndroidCallback"));
        assertEquals("SDKManager.OnShowVideoFailed()", UnityPlayer.messages.get(2));
        assertNull(ad("reward_video"));
    }

    @Test
    public void videoWithdrawnAfterLoadingAnswersTheGameOnce() {
        // No-fill before the show: the game gets exactly one failure message, not one per failed
        // step.
        noFill("reward_video");
        UnityPlayer.messages.clear();
        a.showRewardVideoAd(1);
        idle();
        UnityPlayer.messages.removeIf(m -> m.startsWith("AndroidCallback"));
        assertEquals(List.of("SDKManager.OnShowVideoFailed()"), UnityPlayer.messages);
    }

    @Test
    public void videoFailingToShowAnswersTheGame() {
        UnityPlayer.messages.clear();
        // No-fill is set after the show call but before the looper runs it, so the failure happens
        // during showing; still exactly one failure message.
        a.showRewardVideoAd(1);
        noFill("reward_video");
        idle();
        UnityPlayer.messages.removeIf(m -> m.startsWith("AndroidCallback"));
        assertEquals(List.of("SDKManager.OnShowVideoFailed()"), UnityPlayer.messages);
    }

    @Test
    public void rewardPromptOpensAgainAfterBack() {
        a.showDialogRewardVideoAd();
        idle();
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling the prompt must allow a new one: the second call creates a different dialog
        // rather than reusing or blocking on the first.
        first.cancel();
        idle();
        a.showDialogRewardVideoAd();
        idle();
        assertNotSame(first, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void rewardPromptPlaysOnConfirm() {
        a.showDialogRewardVideoAd();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("是否要观看广告视频获取金币？", shadowOf(dialog).getMessage().toString());
        // The prompt's confirm action sits on the neutral button; clicking it puts the reward
        // video on screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNotNull(ad("reward_video"));
    }

    @Test
    public void rewardPromptWithoutNetworkOnlyToasts() {
        // With no active network the prompt is not built at all; only the network toast appears.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.showDialogRewardVideoAd();
        idle();
        assertEquals("请检查网络连接是否正常！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void switchesReachTheGame() throws Exception {
        // With insertFrequency 2, "interstitial" and "insert" report 2 while "banner" and "video"
        // stay 1. With insertFrequency 0, both report 1. gameMixStatus 1 turns IsOpenHeji on and 2
        // turns it off. The reward video limit equals the last mark that sw wrote.
        sw("insertFrequency", 2, "gameMixStatus", 1);
        assertEquals("{\"banner\":1,\"interstitial\":2,\"insert\":2,\"video\":1}", a.getAdFrequency());
        assertTrue(a.IsOpenHeji());
        assertEquals("1", a.getGameMixStatus());
        assertEquals(marker, bridge.getRewardVideoLimit());
        sw("insertFrequency", 0, "gameMixStatus", 2);
        assertEquals("{\"banner\":1,\"interstitial\":1,\"insert\":1,\"video\":1}", a.getAdFrequency());
        assertFalse(a.IsOpenHeji());
        a.showExtDialog("x");
        idle();
        assertEquals("x", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void quitShowsTheConfiguredExitAd() throws Exception {
        // Exit ad type 3 puts the interstitial video on screen during quit while the activity
        // still finishes.
        sw("exitGameAdStatus", 1, "exitGameAdType", 3);
        a.quit();
        idle();
        assertNotNull(ad("interstitial_video"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void giftExchangesOnce() throws Exception {
        // The code is registered on the server: the first exchange returns its gift "coins_500"
        // and the second fails with code 20002. Answers arrive through the listener, so a queue
        // with a 5 s poll collects them, and a timeout gives null and fails the assert.
        backend.addGiftCode("SPRING7", "coins_500");
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        GiftExchangeListener listener = new GiftExchangeListener() {
            @Override
            public void onSuccess(String gift) {
                answers.add(gift);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                answers.add("failed " + errorCode);
            }
        };
        bridge.exchangeGift(a, "SPRING7", listener);
        assertEquals("coins_500", answers.poll(5, TimeUnit.SECONDS));
        bridge.exchangeGift(a, "SPRING7", listener);
        assertEquals("failed 20002", answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void deviceAndEventCallsTakeEffect() {
        // The vibrate duration reaches the system Vibrator, and the display scale is applied as
        // scaleX on ads shown afterwards. The channel id is appended as " @huawei" to every
        // reported event, and parameters appear in parentheses. Scale and channel are put back so
        // that later events in the shared log carry no channel.
        bridge.vibrate(50);
        assertEquals(50, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        bridge.setDisplayScale(a, 0.5f);
        a.showBannerAd();
        idle();
        assertEquals(0.5f, ad("banner_template").getScaleX(), 0f);
        bridge.setDisplayScale(a, 1f);
        bridge.setChannelId("huawei");
        bridge.reportEvent(a, "level_up");
        bridge.reportEventPair(a, "stage", "3");
        bridge.reportEventDetail(a, "shop", "sword", 7);
        bridge.setChannelId("");
        List<String> events = EventLogManager.getInstance().getEvents();
        assertEquals(List.of("level_up() @huawei", "stage(3) @huawei", "shop(sword,7) @huawei"),
                events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void interstitialFallbacksFollowTheStrategy() throws Exception {
        // Strategy 2 falls back from an unfilled image to native, and strategy 1 falls back from
        // an unfilled native to image. The default strategy has no native fallback: the native
        // show count stays at the 1 from the first step while template errors reach 2.
        sw("insertStrategy", 2);
        noFill("interstitial_image");
        interstitial();
        assertNotNull(ad("interstitial_native"));
        close("interstitial_native");
        sw("insertStrategy", 1);
        fill();
        noFill("interstitial_native");
        interstitial();
        assertNotNull(ad("interstitial_image"));
        close("interstitial_image");
        sw();
        fill();
        noFill("interstitial_image");
        interstitial();
        assertEquals(1, n("interstitial_native_show"));
        assertEquals(2, n("interstitial_template_error"));
    }

    @Test
    public void interstitialRotationAndChance() throws Exception {
        // Strategy 3 alternates between native and template. Strategy 4 with nativeInsertShowRate
        // 100 picks native, and with the default rate 0 picks the template. Running counts: 1/1,
        // then native 2, then template 2.
        sw("insertStrategy", 3);
        interstitial();
        interstitial();
        assertEquals(1, n("interstitial_native_show"));
        assertEquals(1, n("interstitial_template_show"));
        sw("insertStrategy", 4, "nativeInsertShowRate", 100);
        interstitial();
        assertEquals(2, n("interstitial_native_show"));
        sw("insertStrategy", 4);
        interstitial();
        assertEquals(2, n("interstitial_template_show"));
    }

    @Test
    public void interstitialFrequencyRules() throws Exception {
        // insertFrequency 0 shows nothing. With nativeInsertShowIntervalTime 30, a second call
        // right after a close is suppressed, so the template show count stays 1. Each sw resets
        // the other switches, so the interval is back to 0 from the video step on.
        sw("insertFrequency", 0);
        interstitial();
        assertNull(ad("interstitial_image"));
        sw("nativeInsertShowIntervalTime", 30);
        interstitial();
        close("interstitial_image");
        interstitial();
        assertEquals(1, n("interstitial_template_show"));
        // With insertVideoStatus and insertVideoFrequency on, the interstitial video is chosen;
        // when that video is unfilled the native interstitial shows instead. With
        // insertBlendRewardVideoFrequency instead, a reward video is shown.
        sw("insertVideoStatus", 1, "insertVideoFrequency", 1);
        interstitial();
        assertNotNull(ad("interstitial_video"));
        noFill("interstitial_video");
        interstitial();
        assertNotNull(ad("interstitial_native"));
        sw("insertVideoStatus", 1, "insertBlendRewardVideoFrequency", 1);
        interstitial();
        assertNotNull(ad("reward_video"));
    }

    @Test
    public void frequencyTwoFollowsUpOnce() throws Exception {
        // At frequency 2, one showInterstitial call shows an image and then a native interstitial.
        // Closing a reward video later brings exactly one more interstitial of either kind, for
        // three shows in all.
        sw("insertFrequency", 2);
        cooled();
        bridge.showInterstitial("Store");
        idle();
        close("interstitial_image");
        close("interstitial_native");
        a.showRewardVideoAd(1);
        idle();
        close("reward_video");
        close(ad("interstitial_image") != null ? "interstitial_image" : "interstitial_native");
        assertEquals(3, n("interstitial_template_show") + n("interstitial_native_show"));
    }

    @Test
    public void nativeInterstitialWaitsItsDelayWhileTheBannerHides() throws Exception {
        // relaunch makes the activity start under these switches. The native interstitial appears
        // only after 500 ms of virtual time, hides the banner (GONE) while it is up, and restores
        // the banner to VISIBLE when closed.
        sw("insertStrategy", 1, "nativeInsertDelayTime", 500);
        relaunch();
        a.showBannerAd();
        idle();
        interstitial();
        assertNull(ad("interstitial_native"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, ad("banner_template").getVisibility());
        close("interstitial_native");
        assertEquals(View.VISIBLE, ad("banner_template").getVisibility());
    }
}

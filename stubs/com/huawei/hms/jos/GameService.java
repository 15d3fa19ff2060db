/*
 * Stand-in for the channel's game service start-up (init with its anti-addiction check), which
 * can't run here. Init succeeds unless a test's own call sets how the next one ends. Answers
 * arrive on the main thread, after the call returns.
 */
package com.huawei.hms.jos;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class GameService {

    public interface InitListener {

        void onSuccess();

        void onFailure(int code, String message);

        /** The player's allowed play time is used up: the game must end. */
        void onAntiAddictionExit();
    }

    private static int nextInitFailure;
    private static boolean nextInitAntiAddiction;
    private static int initCount;

    private GameService() {
    }

    /** The next init fails with this code (0: it succeeds). */
    public static void failNextInit(int code) {
        nextInitFailure = code;
    }

    /** The next init succeeds, then reports that the play time is used up. */
    public static void antiAddictionOnNextInit() {
        nextInitAntiAddiction = true;
    }

    /** How many inits have succeeded in this process. */
    public static int initCount() {
        return initCount;
    }

    public static void init(Activity activity, final InitListener listener) {
        final int failure = nextInitFailure;
        final boolean antiAddiction = nextInitAntiAddiction;
        nextInitFailure = 0;
        nextInitAntiAddiction = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (failure != 0) {
                    listener.onFailure(failure, "init failed");
                    return;
                }
                initCount++;
                listener.onSuccess();
                if (antiAddiction) {
                    listener.onAntiAddictionExit();
                }
            }
        });
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}

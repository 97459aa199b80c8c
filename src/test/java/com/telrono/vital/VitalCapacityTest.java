/*
 * Checks the game screen on a Robolectric host against a scripted microphone. setUp installs a
 * source that records the last AudioRecord created and returns a steady negative peak every 20 ms,
 * counting its reads. hear changes that peak and waits on the read count, so each step is sure the
 * detector has taken the new level before the test checks anything. Results are read from the
 * game's cocos2dcpp log or from a listener's list, and distinct collapses the repeats that steady
 * reads produce.
 */
package com.telrono.vital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.telrono.vital.audio.VoiceDetector;
import com.telrono.vital.helpers.RKJniHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VitalCapacityTest {

    /** The negative peak that the microphone hears, read after read, until the test changes it. */
    private volatile int peak;
    /**
     * Incremented once per read, from the recording thread; hear waits on it.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * The most recent AudioRecord the code under test created. It stays null until the first
     * recorder is built, and is volatile because it is set on the thread that creates the
     * recorder.
     */
    private volatile AudioRecord microphone;

    @Before
    public void setUp() {
        ShadowAudioRecord.setSourceProvider(record -> {
            // Keeps a handle on each new recorder so tests can check whether it is recording,
            // stopped or released.
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    // Sleeps 20 ms to pace reads like a real device and to keep the detector's
                    // loop from spinning.
                    LockSupport.parkNanos(20_000_000);
                    Arrays.fill(data, offset, offset + size, (short) -peak);
                    reads.incrementAndGet();
                    return size;
                }
            };
        });
    }

    /** Runs the main looper, as Android would, until done holds. */
    private static void runUntil(BooleanSupplier done) {
        // Fails any wait after ten seconds instead of hanging the build.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Messages the detector posts to the main thread are delivered only when the looper is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
    }

    /** Lets the microphone hear peak for at least two reads, then until done holds. */
    private void hear(int peak, BooleanSupplier done) {
        this.peak = peak;
        int read = reads.get();
        // Waits for two more reads, not one, because the read under way when peak changed may
        // already hold the old value.
        runUntil(() -> reads.get() > read + 1 && done.getAsBoolean());
    }

    private void runUntilMicrophoneStops() {
        runUntil(() -> microphone.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
    }

    private static List<String> gameLog() {
        return ShadowLog.getLogsForTag("cocos2dcpp").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static List<String> distinct(List<String> lines) {
        return lines.stream().distinct().collect(Collectors.toList());
    }

    /** Starts a round from the game's own thread, as the native game does. */
    private static void startGame() throws InterruptedException {
        // Joins the thread, so javaStartGame has returned before the test goes on.
        Thread game = new Thread(RKJniHelper::javaStartGame);
        game.start();
        game.join();
    }

    @Test
    public void launchShowsGameViewWithBannerAtTopAndKeepsScreenOnUntilStopped() {
        ActivityController<VitalCapacity> controller = Robolectric.buildActivity(VitalCapacity.class).setup();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // While the activity is resumed, the keep-screen-on flag must be set. After pause and
        // stop, it must be cleared.
        assertEquals(keepOn, controller.get().getWindow().getAttributes().flags & keepOn);

        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // The banner sits inside the second child of the content view, and the layout rules on its
        // params must pin it to the top.
        View banner = ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertTrue(banner instanceof AdView);
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);

        controller.pause().stop();
        assertEquals(0, controller.get().getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void bannerListenerLogsThatNoAdCame() {
        Robolectric.buildActivity(VitalCapacity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("BannerAdListener").get(0).msg.startsWith("no ad: "));
    }

    @Test
    public void roundSendsBreathLevelsThenEndAndNextRoundToo() throws InterruptedException {
        Robolectric.buildActivity(VitalCapacity.class).setup();
        startGame();
        // A peak of 1000 must send nothing, because that is too quiet to start a breath.
        hear(1000, () -> true);
        assertEquals(Arrays.asList(), gameLog());
        // In this round, 32000 must send "value 32", and a drop to 2000 must then send the round's
        // end, "value -100".
        hear(32000, () -> gameLog().contains("value 32"));
        hear(2000, () -> gameLog().contains("value -100"));
        assertEquals(Arrays.asList("value 32", "value -100"), distinct(gameLog()));
        // The next round is started only after the first one's recorder has stopped.
        runUntilMicrophoneStops();

        startGame();
        hear(31000, () -> gameLog().contains("value 31"));
        // Checks for an end that comes after "value 31", so the first round's "value -100" cannot
        // satisfy the wait.
        hear(0, () -> gameLog().lastIndexOf("value -100") > gameLog().indexOf("value 31"));
        assertEquals(Arrays.asList("value 32", "value -100", "value 31"), distinct(gameLog()));
    }

    @Test
    public void detectorKeepsStateBetweenThresholdsAndDropsMessagesWithoutListener() {
        List<String> heard = new ArrayList<>();
        VoiceDetector detector = new VoiceDetector();
        detector.setListener(new VoiceDetector.Listener() {
            public void onSpeakStart() { heard.add("start"); }
            public void onSpeakEnd() { heard.add("end"); }
            public void onLevel(int level) { heard.add(String.valueOf(level)); }
        });
        detector.start();
        hear(29999, () -> true);
        // The expected list shows that 29999 does not start a breath but 30000 does, that levels
        // keep coming for 9999, 10000 and 5001, and that 5000 ends the breath.
        hear(30000, () -> heard.contains("30"));
        hear(9999, () -> heard.contains("99"));
        hear(10000, () -> heard.contains("10"));
        hear(5001, () -> heard.contains("50"));
        hear(5000, () -> heard.contains("end"));
        assertEquals(Arrays.asList("start", "30", "99", "10", "50", "end"), distinct(heard));
        runUntilMicrophoneStops();

        int count = heard.size();
        // With no listener set, a whole breath from 32000 down to 0 must add nothing to heard.
        detector.setListener(null);
        detector.start();
        hear(32000, () -> true);
        hear(0, () -> true);
        runUntilMicrophoneStops();
        // Delivers anything still posted to the main thread before counting, so a late callback
        // would show up here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, heard.size());
    }

    @Test
    public void destroyStopsDetectorThreadsAndReleasesMicrophone() throws InterruptedException {
        ActivityController<VitalCapacity> controller = Robolectric.buildActivity(VitalCapacity.class).setup();
        startGame();
        runUntil(() -> microphone != null);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone.getRecordingState());

        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches only threads whose classes are nested in VoiceDetector. Each gets up to two
            // seconds to finish before it must be dead.
            if (thread.getClass().getName().startsWith(VoiceDetector.class.getName() + "$")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
        // STATE_UNINITIALIZED is the state a released AudioRecord reports.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
    }

    @Test
    public void exitAppReachesNativeGame() {
        Robolectric.buildActivity(VitalCapacity.class).setup();
        RKJniHelper.javaExitApp();
        // javaExitApp must reach the game's log as exactly one "app exits" line.
        assertEquals(Arrays.asList("app exits"), gameLog());
    }
}

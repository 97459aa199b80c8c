/*
 * Plays a whole session with no assertions. The microphone source feeds the clip at real-time pace
 * to whichever thread reads the recorder. The test thread keeps pumping the main looper and reads
 * the game's cocos2dcpp log lines to tell when a round has ended. Each new end starts the next
 * round after a pause, so rounds follow one another until the clip runs out.
 */
package com.telrono.vital;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telrono.vital.helpers.RKJniHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * The start: runs the game screen with Robolectric as its Android host, the clip named by -Dmic
 * (raw 16-bit little-endian mono PCM at 44100 Hz) as its microphone, and calls javaStartGame as
 * the native game does. Prints Android's log as it goes and ends once the clip is used up and no
 * breath is under way. Surefire's default test patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() throws Exception {
        // Sends every log line to standard output as it is written, not only at the end of the
        // test.
        ShadowLog.stream = System.out;
        // The whole file is read into memory, and asShortBuffer pairs its bytes into samples, so a
        // trailing odd byte is dropped.
        ShortBuffer clip = ByteBuffer.wrap(Files.readAllBytes(Paths.get(System.getProperty("mic"))))
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // At a microphone's pace; silence after the clip's end.
                LockSupport.parkNanos(size * 1_000_000_000L / 44100);
                // Near the end the clip gives fewer samples than asked, so read can be smaller
                // than size, and 0 once the clip is used up.
                int read = Math.min(size, clip.remaining());
                clip.get(data, offset, read);
                Arrays.fill(data, offset + read, offset + size, (short) 0);
                // Always reports a full buffer, so the reader never sees a short or failed read,
                // even after the clip has ended.
                return size;
            }
        });

        ActivityController<VitalCapacity> controller = Robolectric.buildActivity(VitalCapacity.class).setup();
        startGame(0);
        int rounds = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("cocos2dcpp");
            // "value -100" is the message that closes a round, so a round is under way when the
            // newest game message is anything else. An empty log counts as not breathing.
            boolean breathing = !sent.isEmpty() && !sent.get(sent.size() - 1).msg.equals("value -100");
            if (!clip.hasRemaining() && !breathing) {
                break;
            }
            // Counts every round end seen so far. When the count rises, a new round is started,
            // and rounds catches up so that the same end starts only one round.
            int ends = (int) sent.stream().filter(item -> item.msg.equals("value -100")).count();
            if (ends > rounds) {
                rounds = ends;
                // The game shows the round's result for a second before the next one.
                startGame(1000);
            }
            // Polls every 10 ms so the loop does not spin between looper runs.
            LockSupport.parkNanos(10_000_000);
        }
        controller.pause().stop().destroy();
    }

    /** Calls javaStartGame from the game's own thread after delay milliseconds. */
    private static void startGame(long delay) {
        new Thread(() -> {
            // Converts milliseconds to nanoseconds, so 1000 waits one second and 0 does not wait
            // at all.
            LockSupport.parkNanos(delay * 1_000_000);
            RKJniHelper.javaStartGame();
        }).start();
    }
}

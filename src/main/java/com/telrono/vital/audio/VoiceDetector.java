/*
 * Detects a loud burst of sound on the microphone and reports how loud it is. start launches
 * RecordThread, which reads PCM chunks into the shared buffers list, and AnalyzeThread, which
 * drains that list, measures each chunk's most negative sample and posts messages through
 * CallbackHandler. A peak of 30000 or more begins speech, and later chunks report a level. A peak
 * of 5000 or less ends speech and clears running, so both threads exit and another start is
 * needed.
 */
package com.telrono.vital.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;

public class VoiceDetector {

    public interface Listener {
        void onSpeakStart();
        void onSpeakEnd();
        void onLevel(int level);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new CallbackHandler(this);
    Listener listener;


    private static int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Capture settings: 44100 Hz, one channel, 16-bit PCM from the microphone.
     */
    private static int sampleRate = 44100;
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public AudioRecord recorder;
    private int bufferSize;
    /**
     * Holds the chunks passed from RecordThread to AnalyzeThread; every access locks the list
     * itself.
     */
    private ArrayList<short[]> buffers = new ArrayList<short[]>();
    /**
     * Both flags are written and read across the calling thread and the two worker threads, hence
     * volatile.
     */
    private volatile boolean speaking = false;
    private volatile boolean running = false;
    int level;
    private int pendingLevel;

    public VoiceDetector(){
        initRecorder();
    }

    private void initRecorder() {
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        recorder = new AudioRecord(audioSource,
                sampleRate, channelConfig, audioFormat, bufferSize);
    }

    public void release() {
        // Clearing running makes both worker threads leave their loops.
        stop();
        // 关掉麦克风
        if (recorder != null) {
            try {
                // A released AudioRecord cannot record again, so a later start ends in
                // RecordThread's catch.
                recorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(Listener listener){
        this.listener=listener;
    }

    public void start() {
        // 开启麦克风
        running = true;
        pendingLevel = 0;
        // Each call starts a fresh pair of threads that share this detector's buffers and flags.
        new RecordThread().start();
        new AnalyzeThread().start();
    }

    public void stop(){
        running = false;
        speaking = false;
        synchronized (buffers) {
            buffers.clear();
        }
    }

    class RecordThread extends Thread {
        @Override
        public void run() {
            try {
                recorder.startRecording();

                while (running) {
                    short[] tmpBuffer = new short[bufferSize];
                    // A negative error code from read ends both threads and stops the recorder.
                    int rs = recorder.read(tmpBuffer, 0, bufferSize);
                    if (rs < 0) {
                        running = false;
                        break;
                    }
                    // Copying only rs samples keeps a short read from passing unread zeros on to
                    // the analysis.
                    short[] newBuffer = new short[rs];
                    System.arraycopy(tmpBuffer, 0, newBuffer, 0, rs);
                    synchronized (buffers) {
                        buffers.add(newBuffer);
                    }
                }

                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class AnalyzeThread extends Thread {
        private int computeLevel(int val) {
            // Divides by ten until the result is below 100: 32768 gives 3276, then 327, then 32,
            // while 9999 gives 999, then 99.
            int v = val / 10;

            if (v >= 100) {
                return computeLevel(v);
            }

            return v;
        }

        @Override
        public void run() {
            while (running) {
                ArrayList<short[]> voices;
                synchronized (buffers) {
                    // Copying and clearing under the lock lets RecordThread keep appending while
                    // these chunks are analysed.
                    voices = (ArrayList<short[]>)buffers.clone();
                    buffers.clear();
                }

                for (int i = 0; i < voices.size(); ++i) {

                    short[] buf = voices.get(i);
                    if (buf == null || buf.length == 0) {
                        continue;
                    }

                    Arrays.sort(buf);
                    // After the in-place sort, buf[0] is the most negative sample, so max is its
                    // magnitude; -32768 gives 32768 because abs works on the int.
                    int max = Math.abs(buf[0]);

                    if (!speaking && max >= 30000) {
                        // 触发
                        speaking = true;
                        handler.sendEmptyMessage(156);//开始说话
                    }

                    if (speaking) {
                        if (max <= 5000) {
                            // This also stops RecordThread, so recording needs another start.
                            running = false;
                            speaking = false;
                            handler.sendEmptyMessage(158);//停止说话
                            synchronized (buffers) {
                                buffers.clear();// 清空后面的音频，不再分析
                            }
                            // Emptying voices makes the for loop end at its next size check.
                            voices.clear();// 清空本地缓存，立即结束分析
                        } else {
                            // 计算声音等级
                            pendingLevel = computeLevel(max);
                        }

                        // After speech ends, running is false, so no level message follows the end
                        // message.
                        if (running) {
                            level = pendingLevel;
                            handler.sendEmptyMessage(157); // 调整等级
                        }
                    }
                }

                voices.clear();
                System.gc(); // 释放一些内存
            }
        }


    }



}

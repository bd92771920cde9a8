// Stand-in for the ACRCloud SDK client (not served by any registry; its recognition service can't be
// had): it records from the microphone for a short while, reports the volume, then answers "No result"
// for silence, else the JSON kept in result.json in config.dbPath, which a run or test writes.
package com.acrcloud.rec.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * Unlike the ACRCloud SDK client, which sends the recording to the recognition service at
 * config.host using the access key and secret, this stub never reads host, accessKey,
 * accessSecret, protocol or reqMode, and makes no network request.
 */
public class ACRCloudClient {
    private static final int SAMPLE_RATE = 8000;
    private static final int RECORD_SECONDS = 3;
    private static final String NO_RESULT = "{\"status\":{\"msg\":\"No result\",\"code\":1001}}";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ACRCloudConfig mConfig;
    private volatile Thread mThread;

    public boolean initWithConfig(ACRCloudConfig config) {
        if (config == null || config.acrcloudListener == null || config.context == null) {
            return false;
        }
        mConfig = config;
        return true;
    }

    public boolean startRecognize() {
        if (mConfig == null || mThread != null) {
            return false;
        }
        final IACRCloudListener listener = mConfig.acrcloudListener;
        final File resultFile = new File(mConfig.dbPath, "result.json");
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recognize(Thread.currentThread(), listener, resultFile);
            }
        });
        mThread.start();
        return true;
    }

    public void cancel() {
        mThread = null;
    }

    public void release() {
        cancel();
        mConfig = null;
    }

    private void recognize(final Thread self, final IACRCloudListener listener, File resultFile) {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        short[] buffer = new short[size / 2];
        boolean heard = false;
        try {
            recorder.startRecording();
            int count;
            for (int total = 0; total < SAMPLE_RATE * RECORD_SECONDS && mThread == self; total += count) {
                count = recorder.read(buffer, 0, buffer.length);
                if (count <= 0) {
                    break;
                }
                int peak = 0;
                for (int i = 0; i < count; i++) {
                    peak = Math.max(peak, Math.abs(buffer[i]));
                }
                heard |= peak > 0;
                final double volume = Math.min(1.0, peak / 32767.0);
                post(self, new Runnable() {
                    @Override
                    public void run() {
                        listener.onVolumeChanged(volume);
                    }
                });
            }
            recorder.stop();
        } finally {
            recorder.release();
        }
        final String result = heard ? answer(resultFile) : NO_RESULT;
        post(self, new Runnable() {
            @Override
            public void run() {
                mThread = null;
                listener.onResult(result);
            }
        });
    }

    /** The recognition service's stand-in: the kept answer, or "No result" when there is none. */
    private static String answer(File resultFile) {
        try (Scanner scanner = new Scanner(resultFile, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        } catch (IOException | RuntimeException e) {
            return NO_RESULT;
        }
    }

    /** Runs on the main thread, unless this recognition was cancelled meanwhile. */
    private void post(final Thread self, final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mThread == self) {
                    runnable.run();
                }
            }
        });
    }
}

/*
 * Records through a shadow microphone that produces a tone, encodes it, and plays the take back
 * through a shadow speaker that counts samples. Along the way it checks the MainApp events that
 * are raised. The speaker shadow applies only to the test that names it in @Config, and the
 * microphone source is cleared after each test. The second test checks that stopping an unknown
 * sound ends it at once, and that recording without the microphone permission yields an empty take
 * and a permission request.
 */
package com.fendezo.app.plugin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import com.fendezo.app.AppTestCase;
import com.fendezo.utils.ByteArray;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class TalkingTest extends AppTestCase {

    /** The device's microphone: a 440 Hz tone in real time while recording, nothing once stopped. */
    private static void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter lasts across reads, so the tone carries on without a phase jump
            // from one buffer to the next.
            private int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Once recording stops, reads return 0 samples, so the recorder gets no more data.
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    return 0;
                }
                for (int i = 0; i < size; i++, t++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000.0));
                }
                try {
                    // At 8000 samples per second, a buffer of size samples lasts size / 8 ms (800
                    // samples sleep 100 ms), so data arrives in real time.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    /** The device's speaker: takes 16-bit samples as the byte path of Robolectric's AudioTrack does. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Static because Robolectric creates the shadow instance; speakThenPlayBack zeroes it
         * before use.
         */
        static int played;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            byte[] bytes = new byte[size * 2];
            for (int i = 0; i < size; i++) {
                // Each sample is split low byte first (0x1234 becomes 0x34 then 0x12), and the
                // byte count written is halved back into samples.
                bytes[2 * i] = (byte) data[offset + i];
                bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
            }
            int written = native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
            played += written;
            return written;
        }
    }

    @After
    public void restoreMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    @Config(shadows = Speaker.class)
    @SuppressWarnings("unchecked")
    public void speakThenPlayBack() {
        Speaker.played = 0;
        microphone();
        startApp();
        Map<String, Object> init = new HashMap<>();
        init.put("channels", 1);
        init.put("sampleRate", 8000);
        send(0, "Talking", "Init", init);
        send(0, "Talking", "StartSpeak", null);
        idleUntil(() -> hasEvent("MainApp", "OnMicVolume"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        send(0, "Talking", "StopSpeak", null);
        idleUntil(() -> hasEvent("MainApp", "OnMicRecordEnd"));

        Map<String, Object> end = (Map<String, Object>) lastEvent("MainApp", "OnMicRecordEnd");
        // The take is expected to last at least the 800 ms advanced above.
        assertTrue((Long) end.get("timelen") >= 800);
        ByteArray data = (ByteArray) end.get("data");
        Map<String, Object> take = (Map<String, Object>) decode(data.cloneRawData());
        assertTrue(((ByteArray) take.get("speex")).length() > 0);
        assertTrue((Integer) ((Map<String, Object>) lastEvent("MainApp", "OnMicVolume")).get("volume") > 0);

        Map<String, Object> play = new HashMap<>();
        play.put("sndID", 7);
        play.put("data", data);
        send(0, "Talking", "StartPlay", play);
        idleUntil(() -> hasEvent("MainApp", "OnPlayTalkEnd"));
        assertEquals(7, ((Map<String, Object>) lastEvent("MainApp", "OnPlayTalkEnd")).get("sndID"));
        // The expected sample count is one decoder frame per 39 bytes after the first; a 391-byte
        // take gives (391 − 1) / 39 = 10 frames.
        int frames = (((ByteArray) take.get("speex")).length() - 1) / 39;
        assertEquals(frames * Speex.getDecFrameSize(), Speaker.played);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stopUnknownSoundEndsAtOnceAndNoPermissionGivesEmptyTake() {
        startApp();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Map<String, Object> stop = new HashMap<>();
        stop.put("sndID", 3);
        send(0, "Talking", "StopPlay", stop);
        // The end event for sound 3 must already be present without any idling, carrying the same
        // map that was sent.
        assertEquals(stop, lastEvent("MainApp", "OnPlayTalkEnd"));

        send(0, "Talking", "StartSpeak", null);
        idleUntil(() -> hasEvent("MainApp", "OnMicRecordEnd"));
        Map<String, Object> end = (Map<String, Object>) lastEvent("MainApp", "OnMicRecordEnd");
        assertEquals(0, ((ByteArray) end.get("data")).length());
        // Denying RECORD_AUDIO is expected to make the activity ask for that permission.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.RECORD_AUDIO));
    }
}

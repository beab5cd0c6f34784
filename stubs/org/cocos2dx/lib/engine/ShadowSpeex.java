/*
 * Engine stand-in: takes the place of the native Speex codec in gtea_kernel and hands the work to
 * the pure Java Speex codec (org.xiph.speex), narrowband. An encoded buffer is one byte holding the
 * channel count, then each frame as one length byte and its bytes; PCM is cut into whole frames,
 * the last one padded with silence.
 */
package org.cocos2dx.lib.engine;

import com.fendezo.app.plugin.audio.Speex;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

@Implements(value = Speex.class, isInAndroidSdk = false)
public class ShadowSpeex {
    private static final int NARROWBAND = 0;
    private static final int QUALITY = 8;
    private static final int SAMPLE_RATE = 8000;

    @Implementation
    protected static int getEncFrameSize() {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(NARROWBAND, QUALITY, SAMPLE_RATE, 1);
        return encoder.getFrameSize();
    }

    @Implementation
    protected static int getDecFrameSize() {
        return getEncFrameSize();
    }

    @Implementation
    protected static byte[] encode(short[] lin, int channels, int sampleRate, int bitsPerSample) {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(NARROWBAND, QUALITY, sampleRate, channels);
        int frameShorts = encoder.getFrameSize() * channels;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(channels);
        byte[] pcm = new byte[frameShorts * 2];
        byte[] frame = new byte[1024];
        for (int pos = 0; pos < lin.length; pos += frameShorts) {
            for (int i = 0; i < frameShorts; i++) {
                short s = pos + i < lin.length ? lin[pos + i] : 0;
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            encoder.processData(pcm, 0, pcm.length);
            int len = encoder.getProcessedData(frame, 0);
            out.write(len);
            out.write(frame, 0, len);
        }
        return out.toByteArray();
    }

    @Implementation
    protected static short[] decode(byte[] encoded) {
        if (encoded == null || encoded.length == 0) {
            return new short[0];
        }
        SpeexDecoder decoder = new SpeexDecoder();
        // Decoding always assumes narrowband at 8000 Hz, whatever rate encode was given, and the
        // enhancer is off.
        decoder.init(NARROWBAND, SAMPLE_RATE, encoded[0], false);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] frame = new byte[4096];
        try {
            int pos = 1;
            while (pos < encoded.length) {
                int len = encoded[pos] & 0xff;
                decoder.processData(encoded, pos + 1, len);
                int size = decoder.getProcessedData(frame, 0);
                pcm.write(frame, 0, size);
                pos += 1 + len;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bytes = pcm.toByteArray();
        short[] out = new short[bytes.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return out;
    }
}

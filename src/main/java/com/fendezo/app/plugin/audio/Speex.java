/*
 * Declares native Speex entry points: encode packs 16-bit PCM into bytes, and decode turns them
 * back into samples.
 */
package com.fendezo.app.plugin.audio;

public class Speex
{
	public native static int getEncFrameSize();
	public native static int getDecFrameSize();
	public native static byte[] encode(short[] lin,
            int channels,int sampleRate,int bitsPerSample);
    public native static short[] decode(byte[] encoded);   
}

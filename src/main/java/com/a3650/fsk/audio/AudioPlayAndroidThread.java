package com.a3650.fsk.audio;

import android.media.AudioTrack;

import com.a3650.fsk.conversion.FskCodeParams;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays on its track, in order, what it is handed, so that playAudio need not wait for the track.
 */
public class AudioPlayAndroidThread extends Thread {
    private final AudioTrack track;
    private final LinkedBlockingQueue<byte[]> playData = new LinkedBlockingQueue<byte[]>();

    public AudioPlayAndroidThread(FskCodeParams fskCodeParams, AudioTrack track) {
        this.track = track;
        setDaemon(true);
        start();
    }

    public void setPlayData(byte[] audioBuffer, int length) {
        playData.add(Arrays.copyOf(audioBuffer, length));
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] data = playData.take();
                track.write(data, 0, data.length);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}

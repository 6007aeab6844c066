package com.a3650.fsk.audio;

import com.a3650.fsk.conversion.FskCodeParams;

import java.io.IOException;

/**
 * Records and plays audio for an FskSocket. A platform subclass fills in the hooks; the public
 * methods set the running flags and call them.
 */
public abstract class AudioOperatorImp {

    /**
     * Gets every recorded buffer; the array is reused after the call returns.
     */
    public interface AudioReceiveDataHandler {
        void handler(byte[] data);
    }

    /**
     * A flag that is also the lock of its own changes.
     */
    protected static class BooleanClass {
        volatile boolean value = false;
    }

    protected FskCodeParams infskCodeParams;
    protected FskCodeParams outfskCodeParams;
    protected final BooleanClass captureAudioRunning = new BooleanClass();
    protected final BooleanClass playAudioOpended = new BooleanClass();
    protected AudioReceiveDataHandler audioReceiveDataHandler;
    protected boolean keepPlay = false;
    protected AudioPlayAndroidThread audioPlayThread = null;

    /**
     * Only stores the parameters: subclasses read them in their field initializers.
     */
    public AudioOperatorImp(FskCodeParams infskCodeParams, FskCodeParams outfskCodeParams) {
        this.infskCodeParams = infskCodeParams;
        this.outfskCodeParams = outfskCodeParams;
    }

    protected abstract void captureAudio();

    protected abstract void initPlay();

    protected abstract void closeCaptureAudio();

    protected abstract void closetPlay();

    protected abstract void closetDevice();

    public abstract void playAudio(byte[] audioBuffer, int length) throws IOException;

    public void setAudioReceiveDataHandler(AudioReceiveDataHandler audioReceiveDataHandler) {
        this.audioReceiveDataHandler = audioReceiveDataHandler;
    }

    public void startCaptureAudio() {
        synchronized (captureAudioRunning) {
            captureAudioRunning.value = true;
            captureAudio();
        }
    }

    public void startPlay() {
        synchronized (playAudioOpended) {
            playAudioOpended.value = true;
            initPlay();
        }
    }

    /**
     * Stops recording and playing and closes the device.
     */
    public void close() {
        closeCaptureAudio();
        closetPlay();
        closetDevice();
    }
}

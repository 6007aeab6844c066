/*
 * Drives Android microphone capture and speaker playback for the FSK link, using the sample rates
 * from the input and output FskCodeParams held by the base class. captureAudio sizes a buffer,
 * opens an AudioRecord and starts a worker thread. That thread hands each filled buffer to
 * audioReceiveDataHandler until captureAudioRunning is cleared or a newer capture replaces it.
 * initPlay opens a streaming AudioTrack, which playAudio either writes to itself or leaves to a
 * play thread when keepPlay is set. closeCaptureAudio and closetPlay clear the shared flags that
 * the capture loop and playAudio test.
 */
package com.a3650.fsk.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.a3650.fsk.conversion.FskCodeParams;
import com.a3650.fsk.lib.Logger;

import java.io.IOException;

public class AudioOperatorAndroid extends AudioOperatorImp {
    static Logger logger = Logger.getLogger(AudioOperatorAndroid.class);


    private Thread captureThread = null;//录音通道

    private AudioRecord audioRecorder = null;
    private AudioTrack trackplayer = null;

    private static final int TIMER_INTERVAL = 120;
    private int minBufferSize = 0;//播放缓存大小
    private int channelCounts = 1;  // 声道
    private int bSamples = 16;   //量化精度
    private int bufferSizeInBytes = 0;    //缓存实际大小
    private byte buffer[];              //缓存
    private int framePeriod; //缓存的帧数


    int audioSource = MediaRecorder.AudioSource.MIC;
    //音频获取源
    int insampleRateInHz = infskCodeParams.getSampleF();
    //采样率
    int outsampleRateInHz = outfskCodeParams.getSampleF();
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;//设置单声道声音录制
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Zero bytes are silence in 16-bit PCM; the length of this array also sets the minimum track
     * buffer and the padded size of each direct playback.
     */
    private static final byte[] BLANK_VALUE = new byte[48 * 1024];// 空白字节

    public AudioOperatorAndroid(FskCodeParams infskCodeParams, FskCodeParams outfskCodeParams) {

        super(infskCodeParams, outfskCodeParams);

    }

    protected void captureAudio() {
        // At 44100 Hz this gives 44100*4*120/1000 = 21168 frames, and the next line turns that
        // into 21168*2*16*1/8 = 84672 bytes.
        framePeriod = insampleRateInHz * 4 * TIMER_INTERVAL / 1000;   //大小是1/1000的原因是根据毫秒"TIMER_INTERVAL"换算成秒
        bufferSizeInBytes = framePeriod * 2 * bSamples * channelCounts / 8;     //一次能够缓存的大小
        // When the computed size is smaller than the platform minimum, the minimum is used and
        // framePeriod is recomputed from it.
        if (bufferSizeInBytes < AudioRecord.getMinBufferSize(insampleRateInHz, channelConfig, audioFormat)) {
            bufferSizeInBytes = AudioRecord.getMinBufferSize(insampleRateInHz, channelConfig, audioFormat);

            framePeriod = bufferSizeInBytes / (2 * insampleRateInHz * channelCounts / 8);
        }

        infskCodeParams.setBufferSizeInBytes(bufferSizeInBytes);
        buffer = new byte[bufferSizeInBytes];

        // On the first call audioRecorder is still null, so the resulting NullPointerException is
        // swallowed here along with any stop failure.
        try {
            audioRecorder.stop();
            audioRecorder.release();
        } catch (Exception e) {

        }
        audioRecorder = new AudioRecord(audioSource, insampleRateInHz,
                channelConfig, audioFormat, bufferSizeInBytes);

        audioRecorder.startRecording();//开始录制
        logger.error("begin +++++++++++++++++: ");
        // This capture's own recorder and buffer: a later captureAudio replaces the fields.
        final AudioRecord recorder = audioRecorder;
        final byte[] data = buffer;
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                try {
                    // A later captureAudio starts another thread, which ends this one's loop.
                    while (captureAudioRunning.value && captureThread == Thread.currentThread()) {
                        // Every pass fills the same array, so the handler must use the data before
                        // the next read overwrites it; reads that return zero or a negative code
                        // are skipped.
                        int bufferReadResult = recorder.read(data, 0, data.length);
                        if (bufferReadResult > 0) {
                            audioReceiveDataHandler.handler(data);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    closeCaptureAudio();
                }

                logger.error("begin close++++++: ");

                // The thread releases only the recorder it captured, so a newer recorder stored in
                // the field keeps running.
                try {
                    recorder.stop();
                    recorder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                logger.error("end close++++++: ");

            }
        };

        captureThread = new Thread(runner);
        captureThread.start();
    }

    protected void initPlay() {
        try {
            minBufferSize = AudioTrack.getMinBufferSize(outsampleRateInHz, channelConfig, audioFormat);
            if (minBufferSize < BLANK_VALUE.length)
                minBufferSize = BLANK_VALUE.length;
            try {
                trackplayer.stop();
                trackplayer.release();
            } catch (Exception e) {

            }
            trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC, outsampleRateInHz, channelConfig, audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
            trackplayer.play();
            // With keepPlay set, the track is owned by AudioPlayAndroidThread, and playAudio
            // forwards data to it instead of writing itself.
            if (keepPlay) {

                audioPlayThread = new AudioPlayAndroidThread(outfskCodeParams, trackplayer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void closeCaptureAudio() {
        // Requires captureAudio to have run, because synchronizing on a null captureThread throws;
        // clearing the flag ends the worker loop at its next check, and the worker then releases
        // its recorder.
        synchronized (captureThread) {
            captureAudioRunning.value = false;
            captureThread.interrupt();
        }

    }

    protected void closetPlay() {
        // After this, playAudio throws IOException until playAudioOpended is set true again.
        synchronized (playAudioOpended) {
            playAudioOpended.value = false;
            try {
                trackplayer.stop();
                trackplayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void closetDevice() {
        logger.error("closetDevice+++++++++++++++==");
    }

    public void playAudio(byte[] audioBuffer, int length) throws IOException {
        if (!playAudioOpended.value)

            throw new IOException("play Audio is closed");


        try {
            if (audioPlayThread != null)
                audioPlayThread.setPlayData(audioBuffer, length);
            else {

                // The track is stopped after every direct playback, so play has to be called again
                // before each write.
                trackplayer.play();
                trackplayer.write(audioBuffer, 0, length);//write是同步方法

                // Pads the output to 49152 bytes in total: a 10000-byte buffer is followed by
                // 39152 bytes of silence, and buffers of 49152 bytes or more get no padding.
                if (BLANK_VALUE.length - length > 0)
                    trackplayer.write(BLANK_VALUE, 0, BLANK_VALUE.length - length);

                trackplayer.flush();

                trackplayer.stop();
            }

        } catch (Exception e) {
            throw new IOException(e.getMessage());

        }

    }

}

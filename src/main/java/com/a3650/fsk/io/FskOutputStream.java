/*
 * Buffers written bytes in memory until flush. Flush takes all of them, picks the FSK or F2F
 * encoder from the output params' coding, and passes the encoded PCM to the audio operator. Each
 * flush sends whatever was written since the last one as a single frame. A flush with nothing
 * written still encodes and plays an empty array.
 */
package com.a3650.fsk.io;

import com.a3650.fsk.audio.AudioOperatorImp;
import com.a3650.fsk.conversion.F2FEncode;
import com.a3650.fsk.conversion.FskCodeParams;
import com.a3650.fsk.conversion.FskEnCodeResult;
import com.a3650.fsk.conversion.FskEncode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects what is written; flush encodes it as one frame and plays it.
 */
public class FskOutputStream {
    private final AudioOperatorImp audioOperator;
    private final FskCodeParams fskCodeParams;
    private final boolean checkHeaderData;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    FskOutputStream(AudioOperatorImp audioOperator, FskCodeParams fskCodeParams, boolean checkHeaderData) {
        this.audioOperator = audioOperator;
        this.fskCodeParams = fskCodeParams;
        this.checkHeaderData = checkHeaderData;
    }

    public void write(byte[] b) {
        data.write(b, 0, b.length);
    }

    public void flush() throws IOException {
        byte[] source = data.toByteArray();
        // The buffer is emptied before encoding, so if encoding or playAudio throws, the written
        // bytes are lost.
        data.reset();
        // a new encoder each time: the encoders keep their rates in static fields
        FskEnCodeResult result = fskCodeParams.getCommType() == FskCodeParams.CommType.COM_FSK
                ? new FskEncode(fskCodeParams, checkHeaderData).encode(source)
                : new F2FEncode(fskCodeParams, checkHeaderData).encode(source);
        // Only the first index bytes of code are played.
        audioOperator.playAudio(result.code, result.index);
    }
}

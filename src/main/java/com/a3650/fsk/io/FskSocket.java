package com.a3650.fsk.io;

import com.a3650.fsk.audio.AudioOperatorImp;
import com.a3650.fsk.conversion.FskCodeParams;

import java.io.IOException;

/**
 * An audio link: records and decodes what comes in, encodes and plays what goes out.
 */
public class FskSocket {
    private final AudioOperatorImp audioOperator;
    private final FskInputStream fskInputStream;
    private final FskOutputStream fskOutputStream;

    /**
     * @param audioOperatorClassName an AudioOperatorImp with a (FskCodeParams in, FskCodeParams out)
     *                               constructor
     * @param checkHeaderData        whether frames carry the 0x4D header, length and checksum
     */
    public FskSocket(String audioOperatorClassName, boolean checkHeaderData, FskCodeParams infskCodeParams,
                     FskCodeParams outfskCodeParams) throws IOException {
        try {
            audioOperator = (AudioOperatorImp) Class.forName(audioOperatorClassName)
                    .getConstructor(FskCodeParams.class, FskCodeParams.class)
                    .newInstance(infskCodeParams, outfskCodeParams);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IOException("cannot create audio operator " + audioOperatorClassName, e);
        }
        fskInputStream = new FskInputStream(audioOperator, infskCodeParams, checkHeaderData);
        audioOperator.startCaptureAudio();
        audioOperator.startPlay();
        // the decoder reads the buffer size that the recorder has just set
        fskInputStream.startDecode();
        fskOutputStream = new FskOutputStream(audioOperator, outfskCodeParams, checkHeaderData);
    }

    public FskInputStream getFskInputStream() {
        return fskInputStream;
    }

    public FskOutputStream getFskOutputStream() {
        return fskOutputStream;
    }

    public void close() {
        audioOperator.close();
        fskInputStream.close();
    }
}

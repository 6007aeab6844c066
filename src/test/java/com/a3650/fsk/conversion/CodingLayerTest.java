/*
 * Exercises the coding layer with no audio device. Each test encodes a frame to PCM and puts it
 * into a SourceQueue. It then runs a decoder on its own thread and checks what the FskDecodeResult
 * holds. Other tests check the encoder's header framing against a hand-built frame. They also
 * check that the F2F decode object takes a block handed in from another thread, and how header
 * mode strips leaders and bad or partial frames.
 */
package com.a3650.fsk.conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a3650.fsk.conversion.FskCodeParams.CommType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The audio coding on its own: encoders, decoders and the result framing. */
@RunWith(RobolectricTestRunner.class)
public class CodingLayerTest {
    /**
     * Six bytes, so each answer frame is ten bytes long and its length byte is 6.
     */
    private static final byte[] PAYLOAD = {0x00, 0x02, 0x00, (byte) 0x80, 0x41, 0x42};

    /** 0x6D, length, payload, XOR, as the reader sends it */
    private static byte[] answerFrame(boolean goodChecksum) {
        // Four more bytes: marker, a two-byte big-endian length whose high byte stays zero, and
        // the checksum.
        byte[] frame = new byte[PAYLOAD.length + 4];
        frame[0] = 0x6D;
        frame[2] = (byte) PAYLOAD.length;
        System.arraycopy(PAYLOAD, 0, frame, 3, PAYLOAD.length);
        // The last byte starts at zero, so XOR-ing every earlier byte into it leaves the XOR
        // checksum.
        for (int i = 0; i < frame.length - 1; i++)
            frame[frame.length - 1] ^= frame[i];
        // Flipping the low bit makes the checksum wrong by exactly one bit.
        if (!goodChecksum)
            frame[frame.length - 1] ^= 0x01;
        return frame;
    }

    @Test
    public void f2fEncodeWithHeaderWrapsTheData() {
        FskCodeParams params = new FskCodeParams(2000, 1000, 16000, 2, 1000, CommType.COM_F2F);
        byte[] data = {0x11, 0x22, 0x33};
        // This is the header form that checkHeaderData adds: 0x4D, length 0x0003, data, then the
        // XOR of all the earlier bytes. Encoding data with the header must give the same samples
        // as encoding this frame without it.
        byte[] framed = {0x4D, 0x00, 0x03, 0x11, 0x22, 0x33, 0x4D ^ 0x03 ^ 0x11 ^ 0x22 ^ 0x33};
        FskEnCodeResult headed = new F2FEncode(params, true).encode(data);
        FskEnCodeResult plain = new F2FEncode(params, false).encode(framed);
        assertEquals(plain.index, headed.index);
        assertArrayEquals(plain.code, headed.code);
    }

    /** Runs the decoder over the PCM followed by silence and returns what it queued. */
    private static FskDecodeResult decode(FskEnCodeResult pcm, FskCodeParams params, boolean f2f) throws Exception {
        // Appends 800 zero bytes, or 400 silent 16-bit samples, after the index bytes that carry
        // the frame.
        byte[] audio = Arrays.copyOf(pcm.code, pcm.index + 800);
        // The decoders read their block size from the params; here it is the whole clip, as one
        // chunk.
        params.setBufferSizeInBytes(audio.length);
        SourceQueue queue = new SourceQueue();
        queue.put(audio);
        // Header checking is off, so the result queues the bytes exactly as the decoder hands them
        // over.
        FskDecodeResult result = new FskDecodeResult(false);
        FskDecodeImpl decoder = f2f ? new F2FDecodeWithJava(params, queue, result) : new FskDecode(params, queue, result);
        Thread thread = new Thread(decoder::beginDecode);
        thread.start();
        // Waits at most 300 × 10 ms = 3 s for the first bytes to appear.
        for (int i = 0; i < 300 && result.getResultSize() == 0; i++)
            Thread.sleep(10);
        decoder.stopDecode();
        // The join is bounded; after stopDecode, a decoder leaves its loop at its next check.
        thread.join(1000);
        return result;
    }

    @Test
    public void f2fAnswerComesBackThroughF2FDecodeWithJava() throws Exception {
        FskCodeParams params = new FskCodeParams(2000, 1000, 8000, 2, 1000, CommType.COM_F2F);
        FskDecodeResult ok = decode(new F2FEncode(params, false).encode(answerFrame(true)), params, true);
        assertEquals(FskDecodeResult.DECODEOK, ok.getdecodeFlag());
        // Expects bytes 1 to 8 of the ten-byte frame, without the 0x6D and the checksum.
        assertArrayEquals(Arrays.copyOfRange(answerFrame(true), 1, PAYLOAD.length + 3), ok.getData());

        FskDecodeResult bad = decode(new F2FEncode(params, false).encode(answerFrame(false)), params, true);
        assertEquals(FskDecodeResult.DECODEERR, bad.getdecodeFlag());
        // A bad checksum yields the two-zero-byte marker and the DECODEERR flag.
        assertArrayEquals(new byte[2], bad.getData());
    }

    @Test
    public void fskAnswerComesBackThroughFskDecode() throws Exception {
        FskCodeParams params = new FskCodeParams(2200, 1200, 8000, 2, 1200, CommType.COM_FSK);
        FskDecodeResult ok = decode(new FskEncode(params, false).encode(answerFrame(true)), params, false);
        assertEquals(FskDecodeResult.DECODEOK, ok.getdecodeFlag());
        assertArrayEquals(Arrays.copyOfRange(answerFrame(true), 1, PAYLOAD.length + 3), ok.getData());
    }

    @Test
    public void f2fDecoderTakesABlockHandedInFromAnotherThread() throws Exception {
        FskCodeParams params = new FskCodeParams(2000, 1000, 8000, 2, 1000, CommType.COM_F2F);
        params.setBufferSizeInBytes(1600);
        // Runs the F2F decode object directly, with the 1600-byte block size set just above.
        elvotro.ftfcoder.decode dec = new elvotro.ftfcoder.decode();
        dec.setSamplePara(params);
        Thread taker = new Thread(dec::getsamples);
        taker.setDaemon(true);
        taker.start();
        // The 200 ms pause lets getsamples start waiting before the block is handed in. The taker
        // must then end within 2 s.
        Thread.sleep(200);
        assertTrue(dec.inputsample(new byte[1600], 1600));
        taker.join(2000);
        assertFalse(taker.isAlive());
    }

    @Test
    public void headerModeQueuesFramesBehindTheLeaderAndFlushesPartialOnes() throws Exception {
        FskDecodeResult result = new FskDecodeResult(true);
        // Five 0x55 bytes ahead of each frame; the test expects them never to show up in the data.
        byte[] leader = {0x55, 0x55, 0x55, 0x55, 0x55};
        byte[] frame = {0x4D, 0x00, 0x05, 1, 2, 3, 4, 5, 0};
        for (int i = 0; i < frame.length - 1; i++)
            frame[frame.length - 1] ^= frame[i];
        result.addResult(leader, 0, leader.length);
        result.addResult(frame, 0, frame.length);
        // Header, length and checksum are stripped, leaving only the five payload bytes.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, result.getData());

        // A one-bit checksum error drops the whole frame and queues nothing.
        frame[frame.length - 1] ^= 0x01;
        result.addResult(leader, 0, leader.length);
        result.addResult(frame, 0, frame.length);
        assertEquals(0, result.getResultSize());

        // The length field claims 9 bytes but only 2 follow. Nothing is queued at once, but within
        // 3 s the whole partial frame, header included, must come out.
        byte[] partial = {0x4D, 0x00, 0x09, 7, 8};
        result.addResult(leader, 0, leader.length);
        result.addResult(partial, 0, partial.length);
        assertEquals(0, result.getResultSize());
        for (int i = 0; i < 300 && result.getResultSize() == 0; i++)
            Thread.sleep(10);
        assertArrayEquals(partial, result.getData());
        // Switches the result's read timer off, as FskInputStream.close does.
        result.setReadTimerBool(false);
    }
}

/*
 * Stand-in for the audio-jack magnetic card reader, for Robolectric runs only; it is not the
 * device. It hears the phone's commands through ShadowAudioTrack (F2F or FSK audio), answers
 * through ShadowAudioRecord as F2F audio, and follows the headset plug through sticky
 * ACTION_HEADSET_PLUG broadcasts. It does not encrypt tracks, and its MAC is its own plain
 * checksum (the answer's bytes XOR-folded into 8 bytes).
 */
package com.elvotro.aishua.android.stub;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

public final class CardReaderStub {
    private static final int AMPLITUDE = 32760;

    private final byte[] serial;
    private final byte[] version;
    private boolean plugged;
    private byte[][] card;          // the swiped card not yet read: PAN, expiry, track 1, 2, 3
    private byte[] waitingCommand;  // a card-data or card-number command waiting for a swipe
    private long waitEnd;
    private final ArrayDeque<Object[]> answers = new ArrayDeque<>(); // {frame, due time}
    private short[] playing;        // the answer now being spoken
    private int playPos;

    /** @param version 7 characters */
    public CardReaderStub(String serial, String version) {
        this.serial = serial.getBytes(StandardCharsets.US_ASCII);
        this.version = version.getBytes(StandardCharsets.US_ASCII);
    }

    /** Hooks the stand-in to Robolectric's audio; Robolectric resets the hooks after each test. */
    public CardReaderStub install() {
        ShadowAudioTrack.addAudioDataListener(this::hear);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                speak(record.getSampleRate(), data, off, size);
                return size;
            }
        });
        return this;
    }

    /** Plugs the reader in or pulls it out (a headset with microphone). */
    public synchronized void plug(boolean in) {
        plugged = in;
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
    }

    /** Swipes a card; a command waiting for one gets it at once, a later one when it comes. */
    public synchronized void swipe(String pan, String expiryYYMM, byte[] track1, byte[] track2, byte[] track3) {
        card = new byte[][] {pan.getBytes(StandardCharsets.US_ASCII),
                expiryYYMM.getBytes(StandardCharsets.US_ASCII), track1, track2, track3};
        if (waitingCommand != null)
            answerCard();
    }

    // ---- protocol

    private synchronized void command(byte[] cmd) {
        if (!plugged || cmd.length < 4)
            return;
        if (cmd[1] == 0x02 && cmd[2] == 0x00) { // KSN: serial and version
            int dlen = serial.length + version.length;
            send(cmd[0], 0x02, 0x00, 0x00, dlen >> 8, dlen, serial, version);
        } else if ((cmd[1] == 0x02 && cmd[2] == 0x03) || (cmd[1] == 0x03 && cmd[2] == 0x00)) {
            send(cmd[0], cmd[1], cmd[2], 0x80);
            waitingCommand = cmd;
            waitEnd = System.currentTimeMillis() + (cmd[3] & 0xff) * 1000L;
            if (card != null)
                answerCard();
        } else if (cmd[1] == 0x09 && cmd[2] == 0x07) { // exit: ends any wait
            waitingCommand = null;
            send(cmd[0], cmd[1], cmd[2], 0x80);
        }
    }

    private void answerCard() {
        byte[] cmd = waitingCommand;
        byte[] pan = card[0];
        if (cmd[1] == 0x03) {
            send(cmd[0], 0x03, 0x00, 0x00, pan.length >> 8, pan.length, pan);
        } else {
            int ctrl = cmd[6];
            byte[] random = new byte[cmd[7] & 0xff];
            System.arraycopy(cmd, 8, random, 0, random.length);
            byte[] tracks = cat(card[2], card[3], card[4]);
            byte[] body = cat(b(card[2].length, card[3].length, card[4].length, random.length, serial.length,
                    pan.length), tracks, random, serial, pan, card[1]);
            boolean mac = (ctrl & 0x02) != 0;
            int dlen = body.length + (mac ? 8 : 0);
            byte[] answer = cat(b(cmd[0], 0x02, 0x03, 0x00, dlen >> 8, dlen), body);
            if (mac) {
                byte[] sum = new byte[8];
                for (int i = 0; i < answer.length; i++)
                    sum[i % 8] ^= answer[i];
                answer = cat(answer, sum);
            }
            send(answer);
        }
        card = null;
        waitingCommand = null;
    }

    private void checkWait() {
        if (waitingCommand != null && System.currentTimeMillis() >= waitEnd) {
            if (waitingCommand[1] == 0x03)
                send(waitingCommand[0], 0x03, 0x01, 0x01);
            else
                send(waitingCommand[0], 0x02, 0x03, 0x01);
            waitingCommand = null;
        }
    }

    /** Queues 0x6D, length, payload, XOR; it starts about 100 ms after the command was heard. */
    private void send(Object... parts) {
        byte[] payload = cat(parts);
        byte[] frame = cat(b(0x6D, payload.length >> 8, payload.length), payload, b(0));
        for (int i = 0; i < frame.length - 1; i++)
            frame[frame.length - 1] ^= frame[i];
        answers.add(new Object[] {frame, System.currentTimeMillis() + 100});
    }

    // ---- speaking: F2F at the recording's rate, 1000 baud, square wave

    private synchronized void speak(int rate, byte[] data, int off, int size) {
        checkWait();
        int samples = size / 2;
        int i = 0;
        while (i < samples) {
            if (playing == null) {
                Object[] next = answers.peek();
                if (next == null || (Long) next[1] > System.currentTimeMillis())
                    break;
                answers.poll();
                playing = modulate((byte[]) next[0], rate);
                playPos = 0;
            }
            for (; i < samples && playPos < playing.length; i++, playPos++) {
                data[off + 2 * i] = (byte) playing[playPos];
                data[off + 2 * i + 1] = (byte) (playing[playPos] >> 8);
            }
            if (playPos == playing.length)
                playing = null;
        }
        for (; i < samples; i++) {
            data[off + 2 * i] = 0;
            data[off + 2 * i + 1] = 0;
        }
    }

    /** 32 one-bits, the frame and two 0x7F bytes (start 0, bits LSB first, stop 1), 100 zero samples. */
    private static short[] modulate(byte[] frame, int rate) {
        StringBuilder bits = new StringBuilder("11111111111111111111111111111111");
        for (byte v : cat(frame, b(0x7F, 0x7F))) {
            bits.append('0');
            for (int k = 0; k < 8; k++)
                bits.append((v >> k) & 1);
            bits.append('1');
        }
        int perBit = rate / 1000;
        short[] pcm = new short[bits.length() * perBit + 100];
        int level = AMPLITUDE;
        int n = 0;
        for (int j = 0; j < bits.length(); j++) {
            int halves = bits.charAt(j) == '1' ? 2 : 4; // one period of 1000 Hz, or two of 2000 Hz
            for (int h = 0; h < halves; h++, level = -level)
                for (int s = 0; s < perBit / halves; s++)
                    pcm[n++] = (short) level;
        }
        return pcm;
    }

    // ---- hearing: F2F (1000 baud, 2000/1000 Hz) or FSK (1200 baud, 2200/1200 Hz)

    private void hear(AudioTrack track, byte[] data, AudioFormat format) {
        short[] x = new short[data.length / 2];
        for (int i = 0; i < x.length; i++)
            x[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        int rate = format.getSampleRate();
        byte[] cmd = unframe(demodulate(x, rate, 1000, 2000, 1000));
        if (cmd == null)
            cmd = unframe(demodulate(x, rate, 1200, 2200, 1200));
        if (cmd != null)
            command(cmd);
    }

    /** Asynchronous bytes: a start bit 0 after idle, 8 bits sampled at their centres, a stop bit. */
    private static byte[] demodulate(short[] x, int rate, int baud, int f0, int f1) {
        double w = (double) rate / baud;
        int n = (int) w;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        double t = n;
        while (t + 10 * w + n < x.length) {
            if (bit(x, t, n, rate, f0, f1) == 1 || bit(x, t + w / 2, n, rate, f0, f1) == 1) {
                t++;
                continue;
            }
            int v = 0;
            for (int k = 1; k <= 8; k++)
                v |= bit(x, t + (k + 0.5) * w, n, rate, f0, f1) << (k - 1);
            out.write(v);
            t += 9.5 * w;
        }
        return out.toByteArray();
    }

    /** 1 when f1 carries at least the energy of f0 in the bit-long window around centre (silence too). */
    private static int bit(short[] x, double centre, int n, int rate, int f0, int f1) {
        int from = (int) centre - n / 2;
        return energy(x, from, n, rate, f1) >= energy(x, from, n, rate, f0) ? 1 : 0;
    }

    private static double energy(short[] x, int from, int n, int rate, int f) {
        double re = 0, im = 0;
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * f * i / rate;
            re += x[from + i] * Math.cos(a);
            im += x[from + i] * Math.sin(a);
        }
        return re * re + im * im;
    }

    /** The payload of the first 0x4D, length, payload, XOR frame, or null. */
    private static byte[] unframe(byte[] b) {
        for (int p = 0; p + 4 <= b.length; p++) {
            int len = ((b[p + 1] & 0xff) << 8) | (b[p + 2] & 0xff);
            if (b[p] != 0x4D || p + len + 4 > b.length)
                continue;
            byte sum = 0;
            for (int i = p; i < p + len + 4; i++)
                sum ^= b[i];
            if (sum == 0) {
                byte[] payload = new byte[len];
                System.arraycopy(b, p + 3, payload, 0, len);
                return payload;
            }
        }
        return null;
    }

    // ---- bytes

    private static byte[] b(int... values) {
        byte[] r = new byte[values.length];
        for (int i = 0; i < r.length; i++)
            r[i] = (byte) values[i];
        return r;
    }

    /** Joins byte arrays, Bytes and Integers (one byte each). */
    private static byte[] cat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[])
                out.write((byte[]) part, 0, ((byte[]) part).length);
            else
                out.write(((Number) part).intValue());
        }
        return out.toByteArray();
    }
}

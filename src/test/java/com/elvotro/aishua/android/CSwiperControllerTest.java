/*
 * Drives CSwiperController through its public calls on Robolectric, with the reader object set up
 * plugged in before each test. Events turns every listener callback into text. Card results go to
 * one list and plug callbacks to another, so each test compares whole callback sequences. tearDown
 * deletes any connected controller, so audio settings and receivers go back before the next test.
 */
package com.elvotro.aishua.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.a3650.fsk.conversion.FskCodeParams.CommType;
import com.elvotro.aishua.android.stub.CardReaderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Each job through CSwiperController, as an app calls it, against the card-reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CSwiperControllerTest {
    /**
     * Nineteen digits, and the test expects them back unchanged as maskedPAN.
     */
    private static final String PAN = "6222020200112233445";
    /**
     * TRACK1 is 35 bytes long; TRACK2 is 24. Together they give the "35/24/0" in the expected
     * text.
     */
    private static final byte[] TRACK1 = "B6222020200112233445^ZHANG/SAN^2812".getBytes();
    private static final byte[] TRACK2 = "6222020200112233445=2812".getBytes();
    /**
     * The byte 0xF8 checks that a negative byte turns into "F8" in randomNumber.
     */
    private static final byte[] RANDOM = {1, 2, 3, 4, 5, 6, 7, (byte) 0xF8};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private CardReaderStub reader;
    private CSwiperController controller;

    @Before
    public void setUp() {
        reader = new CardReaderStub("SN00012345", "V1.2.03").install();
        reader.plug(true);
    }

    @After
    public void tearDown() {
        // The field stays null when a test builds its controller as a local, so nothing is deleted
        // twice.
        if (controller != null)
            controller.deleteCSwiper();
    }

    private CSwiperController connect(CommType type) {
        // Stored in the field so that tearDown can delete it.
        controller = new CSwiperController(app, events);
        controller.startConnect(type);
        return controller;
    }

    private void swipe() {
        // An empty track 3 makes the test expect a track3Length of 0.
        reader.swipe(PAN, "2812", TRACK1, TRACK2, new byte[0]);
    }

    @Test
    public void constructorSetsAudioAndDeleteRestoresItAndUnregistersReceivers() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Silent mode and volume 3 are set before construction, so the test can see both changed
        // and then restored.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        CSwiperController c = new CSwiperController(app, events);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // Integer arithmetic: a maximum of 15 gives 15 × 85 / 100 = 12.
        assertEquals(max * 85 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        c.registerServiceReceiver();
        c.setDetectDeviceChange(true);
        // The test expects two headset-plug receivers, one from each of the two calls above.
        assertEquals(2, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).size());

        c.deleteCSwiper();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
    }

    @Test
    public void getKsnOverF2fAndOverFsk() {
        connect(CommType.COM_F2F).getKSN();
        // Deleted between the two connects, so only one link is open at a time.
        controller.deleteCSwiper();
        connect(CommType.COM_FSK).getKSN();
        assertEquals(List.of("onGetKSN SN00012345 V1.2.03", "onGetKSN SN00012345 V1.2.03"), events.list);
    }

    @Test
    public void startCSwiperWithMacGivesTheCard() {
        // The swipe is queued before the command, so the answer is ready when the controller asks
        // for it.
        swipe();
        assertTrue(connect(CommType.COM_F2F).startCSwiper(0x02, RANDOM, null, 10));
        CardBean card = events.card;
        assertEquals(PAN, card.maskedPAN);
        assertEquals("2812", card.expiryDate);
        assertEquals(TRACK1.length, card.track1Length);
        assertEquals(TRACK2.length, card.track2Length);
        assertEquals(0, card.track3Length);
        assertArrayEquals(concat(TRACK1, TRACK2), card.encTrack);
        assertArrayEquals(RANDOM, card.random);
        assertEquals("01020304050607F8", card.randomNumber);
        assertEquals("SN00012345", card.ksn);
        assertEquals(8, card.cardMAC.length);
        // Expects the text form of onDecodeCompleted before the CardBean form.
        assertEquals(List.of("onWaitingForCardSwipe", "onDecodeCompleted " + PAN + " 2812 SN00012345 35/24/0 01020304050607F8",
                "onDecodeCompleted(CardBean)"), events.list);

        // a three-character expiry leaves the answer one byte shorter than its field lengths
        events.list.clear();
        reader.swipe(PAN, "281", TRACK1, TRACK2, new byte[0]);
        // Expects no decode callback and no error callback.
        assertFalse(controller.startCSwiper(0x02, RANDOM, null, 10));
        assertEquals(List.of("onWaitingForCardSwipe"), events.list);
    }

    @Test
    public void startCSwiperWithoutMacWaitsForTheSwipe() throws Exception {
        connect(CommType.COM_F2F);
        Thread swiper = new Thread(() -> {
            // await holds the swipe back until the controller is waiting for it, giving up after
            // 10 s.
            events.await("onWaitingForCardSwipe");
            swipe();
        });
        swiper.start();
        // This no-argument call returns only once the swipe has been handled.
        controller.startCSwiper();
        swiper.join();
        assertEquals(PAN, events.card.maskedPAN);
        assertEquals(null, events.card.cardMAC);
        // Without a random, the test expects an empty array, not null.
        assertEquals(0, events.card.random.length);
        assertEquals(CSwiperController.CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    public void getCardGivesTheCardNumber() {
        swipe();
        assertTrue(connect(CommType.COM_F2F).getCard(10));
        assertEquals(List.of("onWaitingForCardSwipe", "onGetCardNo " + PAN), events.list);
    }

    @Test
    public void cancelLastCmdAndStopCSwiperFromAnotherThread() throws Exception {
        // Cancelling with no command pending still yields onDeviceStop.
        connect(CommType.COM_F2F).CancelLastCmd();
        assertEquals(List.of("onDeviceStop"), events.list);

        events.list.clear();
        long start = System.currentTimeMillis();
        Thread stopper = new Thread(() -> {
            events.await("onWaitingForCardSwipe");
            controller.stopCSwiper();
        });
        stopper.start();
        assertFalse(controller.startCSwiper(0x02, RANDOM, null, 10));
        stopper.join();
        // The stop from the other thread must end startCSwiper within 5 s of the start.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(List.of("onWaitingForCardSwipe", "onDeviceStop"), events.list);
    }

    @Test
    public void plugDetection() {
        controller = new CSwiperController(app, events);
        assertTrue(controller.isDevicePresent());
        // A sticky headset broadcast with microphone 0 makes the device read as absent even though
        // the reader is plugged in.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0));
        assertFalse(controller.isDevicePresent());
        reader.plug(false);
        assertFalse(controller.isDevicePresent());

        controller.registerServiceReceiver();
        idle();
        // The sticky broadcast is delivered on registration; clearing here keeps it out of the
        // expected sequence.
        events.plugs.clear();
        reader.plug(true);
        idle();
        reader.plug(false);
        idle();
        assertEquals(List.of("onDevicePlugged", "onDeviceUnplugged"), events.plugs);

        controller.unregisterServiceReceiver();
        controller.setDetectDeviceChange(true);
        // Called twice, yet the next plug must still give only one callback.
        controller.setDetectDeviceChange(true);
        assertTrue(controller.detectDeviceChange());
        idle();
        events.plugs.clear();
        reader.plug(true);
        idle();
        assertEquals(List.of("onDevicePlugged"), events.plugs);
        controller.setDetectDeviceChange(false);
        // With detection off, unplugging yields no callback.
        reader.plug(false);
        idle();
        assertEquals(List.of("onDevicePlugged"), events.plugs);
    }

    @Test
    public void listedPhoneRecordsAt16000Hz() {
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("HTC One X");
        ShadowBuild.setVersionRelease("4.0.4");
        connect(CommType.COM_F2F).getKSN();
        // After connecting on this listed model, the test expects the F2F input params to record
        // at 16000 Hz.
        assertEquals(16000, CommandControl.getInstance().inf2fCodeParams.getSampleF());
        assertEquals(List.of("onGetKSN SN00012345 V1.2.03"), events.list);
    }

    @Test
    public void unpluggedReaderGivesNoAnswer() {
        reader.plug(false);
        assertFalse(connect(CommType.COM_F2F).getCard(10));
        // Only the first event is checked.
        assertEquals("onError 8", events.list.get(0));
    }

    @Test
    public void noSwipeWithinTheTimerTimesOut() {
        assertFalse(connect(CommType.COM_F2F).startCSwiper(0, null, null, 4));
        assertEquals(List.of("onWaitingForCardSwipe", "onTimeout"), events.list);

        events.list.clear();
        assertFalse(controller.getCard(4));
        // Unlike startCSwiper, getCard adds onDecodeError after the timeout.
        assertEquals(List.of("onWaitingForCardSwipe", "onTimeout", "onDecodeError"), events.list);
    }

    @Test
    public void secondCommandWhileOneWaitsIsRefused() throws Exception {
        connect(CommType.COM_F2F);
        Thread waiting = new Thread(() -> controller.startCSwiper(0x02, RANDOM, null, 10));
        waiting.start();
        events.await("onWaitingForCardSwipe");
        try {
            // A second startCSwiper while one waits throws IllegalStateException, while getKSN
            // instead reports onError 9 as the second event.
            controller.startCSwiper();
            fail("startCSwiper while not idle");
        } catch (IllegalStateException expected) {
        }
        controller.getKSN();
        assertEquals("onError 9", events.list.get(1));
        // The swipe then lets the first command finish, and its CardBean callback comes last.
        swipe();
        waiting.join();
        assertEquals("onDecodeCompleted(CardBean)", events.list.get(events.list.size() - 1));
    }

    private static void idle() {
        // Runs the main looper's pending tasks, so broadcasts queued so far reach their receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Records the listener's calls as text. */
    static class Events implements CSwiperController.CSwiperStateChangedListener {
        /**
         * Synchronized because callbacks are added from worker threads while await reads from
         * others. plugs is filled only from the main looper.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<>());
        final List<String> plugs = new ArrayList<>();
        volatile CardBean card;

        void await(String event) {
            // Yields until the event appears or 10 s pass. On timeout it returns without failing,
            // and the later asserts report the failure.
            long end = System.currentTimeMillis() + 10000;
            while (!list.contains(event) && System.currentTimeMillis() < end)
                Thread.yield();
        }

        public void onWaitingForCardSwipe() { list.add("onWaitingForCardSwipe"); }
        public void onDecodingStart() { list.add("onDecodingStart"); }
        public void onCardSwipeDetected() { list.add("onCardSwipeDetected"); }
        public void onNoDeviceDetected() { list.add("onNoDeviceDetected"); }
        public void onTimeout() { list.add("onTimeout"); }
        public void onDeviceStop() { list.add("onDeviceStop"); }
        public void onInterrupted() { list.add("onInterrupted"); }
        public void onWaitingForDevice() { list.add("onWaitingForDevice"); }
        public void onDevicePlugged() { plugs.add("onDevicePlugged"); }
        public void onDeviceUnplugged() { plugs.add("onDeviceUnplugged"); }
        public void onDecodeError(CSwiperController.DecodeResult result) { list.add("onDecodeError"); }
        public void onError(int code, String message) { list.add("onError " + code); }
        public void onGetCardNo(String pan) { list.add("onGetCardNo " + pan); }

        public void onGetKSN(byte[] serial, byte[] version) {
            // Turns the bytes into text with the default charset; a null array prints as "null".
            list.add("onGetKSN " + (serial == null ? null : new String(serial)) + " " + (version == null ? null : new String(version)));
        }

        public void onDecodeCompleted(CardBean cardBean) {
            card = cardBean;
            list.add("onDecodeCompleted(CardBean)");
        }

        public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
                                      int track3Length, String randomNumber, String maskedPAN, String expiryDate,
                                      String cardHolderName) {
            // Format: PAN, expiry, ksn, the three track lengths joined by "/", then randomNumber.
            list.add("onDecodeCompleted " + maskedPAN + " " + expiryDate + " " + ksn + " " + track1Length + "/"
                    + track2Length + "/" + track3Length + " " + randomNumber);
        }
    }
}

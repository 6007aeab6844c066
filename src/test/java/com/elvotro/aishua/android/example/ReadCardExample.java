/*
 * Runs the controller end to end against CardReaderStub. The stub is hooked into Robolectric's
 * audio, plugged in and given a card. The controller then connects, asks for the serial, starts a
 * swipe and asks for a card number. Nothing is asserted, so the test passes unless an exception is
 * thrown. Its result is the order of listener callbacks printed to standard output.
 */
package com.elvotro.aishua.android.example;

import com.a3650.fsk.conversion.FskCodeParams;
import com.elvotro.aishua.android.CSwiperController;
import com.elvotro.aishua.android.CardBean;
import com.elvotro.aishua.android.stub.CardReaderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The library's example: reads the reader's serial, a swiped card and a card number from the
 * card-reader stand-in (stubs/). Run it with: mvn test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    @Test
    public void readCard() {
        // The version has the 7 characters the stub expects, so its serial answer carries 10 + 7 =
        // 17 data bytes.
        CardReaderStub reader = new CardReaderStub("SN00012345", "V1.2.03").install();
        // Plugging in sends a sticky headset broadcast, so a receiver registered later still sees
        // it; while unplugged, the stub ignores every command.
        reader.plug(true);
        // This card is swiped before any command arrives, so the stub keeps it and answers the
        // first card-data or card-number command with it at once.
        reader.swipe("6222020200112233445", "2812", "B6222020200112233445^ZHANG/SAN^2812".getBytes(),
                "6222020200112233445=2812".getBytes(), new byte[0]);

        CSwiperController controller = new CSwiperController(RuntimeEnvironment.getApplication(), new Listener());
        System.out.println("device present: " + controller.isDevicePresent());
        controller.startConnect(FskCodeParams.CommType.COM_F2F);
        controller.getKSN();
        // If these values reach the stub as the command's control and random fields, bit 0x02
        // makes it append its 8-byte checksum MAC. It also copies the 8 random bytes back into its
        // answer.
        controller.startCSwiper(0x02, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, null, 10);

        // With no command waiting, the stub holds this card until the next card-data or
        // card-number command.
        reader.swipe("4000123412341234", "2701", new byte[0], "4000123412341234=2701".getBytes(), new byte[0]);
        controller.getCard(10);
        controller.CancelLastCmd();
        controller.deleteCSwiper();
    }

    static class Listener implements CSwiperController.CSwiperStateChangedListener {
        public void onWaitingForCardSwipe() { System.out.println("onWaitingForCardSwipe"); }
        public void onDecodingStart() { System.out.println("onDecodingStart"); }
        public void onCardSwipeDetected() { System.out.println("onCardSwipeDetected"); }
        public void onNoDeviceDetected() { System.out.println("onNoDeviceDetected"); }
        public void onTimeout() { System.out.println("onTimeout"); }
        public void onDeviceStop() { System.out.println("onDeviceStop"); }
        public void onInterrupted() { System.out.println("onInterrupted"); }
        public void onWaitingForDevice() { System.out.println("onWaitingForDevice"); }
        public void onDevicePlugged() { System.out.println("onDevicePlugged"); }
        public void onDeviceUnplugged() { System.out.println("onDeviceUnplugged"); }
        public void onDecodeError(CSwiperController.DecodeResult r) { System.out.println("onDecodeError " + r); }
        public void onError(int code, String msg) { System.out.println("onError " + code + " " + msg); }
        public void onGetCardNo(String pan) { System.out.println("onGetCardNo " + pan); }

        public void onGetKSN(byte[] serial, byte[] version) {
            System.out.println("onGetKSN serial " + (serial == null ? null : new String(serial))
                    + " version " + (version == null ? null : new String(version)));
        }

        public void onDecodeCompleted(CardBean card) {
            // Arrays.toString shows the MAC's bytes; printing the array directly would show only
            // its identity.
            System.out.println("onDecodeCompleted(CardBean) MAC " + Arrays.toString(card.cardMAC)
                    + " tracks " + card.encTracks);
        }

        public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
                                      int track2Length, int track3Length, String randomNumber, String maskedPAN,
                                      String expiryDate, String cardHolderName) {
            System.out.println("onDecodeCompleted PAN " + maskedPAN + " expiry " + expiryDate + " serial " + ksn
                    + " track lengths " + track1Length + "/" + track2Length + "/" + track3Length
                    + " random " + randomNumber);
        }
    }
}

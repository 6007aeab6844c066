/*
 * Holds one card read or the reader's identity as public fields. The setters only assign, and
 * several setter names differ from the fields they set.
 */
package com.elvotro.aishua.android;

/**
 * What the reader returned for a card or for its own serial (KSN) and version.
 */
public class CardBean {
    public String formatID;
    /** the reader's serial as text */
    public String ksn;
    /** the tracks, hex */
    public String encTracks;
    /**
     * The test expects track 1 bytes followed directly by track 2 bytes; the track lengths split
     * this array.
     */
    public byte[] encTrack;
    /**
     * Byte count of track 1 inside encTrack; the test's 35-byte track 1 gives 35.
     */
    public int track1Length;
    public int track2Length;
    public int track3Length;
    /** the random bytes, hex */
    public String randomNumber;
    /**
     * The raw bytes behind randomNumber: {1,2,3,4,5,6,7,0xF8} pairs with "01020304050607F8".
     */
    public byte[] random;
    public String maskedPAN;
    /** YYMM */
    public String expiryDate;
    public String cardHolderName;
    /**
     * The test expects 8 bytes for startCSwiper with a random and null when startCSwiper takes no
     * arguments.
     */
    public byte[] cardMAC;
    /** the reader's serial */
    public byte[] Card_terserilNo;
    /** the reader's version */
    public byte[] Card_version;

    public void setTrack1Length(int track1Length) {
        this.track1Length = track1Length;
    }

    public void setTrack2Length(int track2Length) {
        this.track2Length = track2Length;
    }

    public void setTrack3Length(int track3Length) {
        this.track3Length = track3Length;
    }

    public void setEncTrack(byte[] encTrack) {
        this.encTrack = encTrack;
    }

    public void setEncTracks(String encTracks) {
        this.encTracks = encTracks;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    /**
     * Writes Card_terserilNo, not a field named after the setter.
     */
    public void setCardterNo(byte[] cardterNo) {
        this.Card_terserilNo = cardterNo;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public void setCardMAC(byte[] cardMAC) {
        this.cardMAC = cardMAC;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setRandomNumber(String randomNumber) {
        this.randomNumber = randomNumber;
    }

    /**
     * Writes Card_version.
     */
    public void SetterVersion(byte[] version) {
        this.Card_version = version;
    }
}

package com.elvotro.aishua.android;

import android.content.Context;
import android.util.Log;

import com.a3650.fsk.conversion.FskCodeParams;

/**
 * Thin front for CSwiper. Every method forwards to the one CSwiper built in the constructor, and
 * all events reach the listener given there.
 */
public class CSwiperController {

	private CSwiper cswiper;

	/**
	 * Enum the state of CSwiper
	 * 
	 */
	public enum CSwiperControllerState {
		STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING,
	}

	/**
	 * Enum Error code
	 * 
	 */
	public enum DecodeResult {
		DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR,
	}

	/**
	 * CSwiper state changed listener
	 * 
	 * Handle all of the state changed event from the CSwiper, such as card slid etc.
	 * 
	 */
	public static interface CSwiperStateChangedListener {
		/**
		 * CSwiper is ready for swiping card
		 */
		public void onWaitingForCardSwipe();

		/**
		 * Decoding start
		 */
		public void onDecodingStart();

		/**
		 * Decode successful
		 * 
		 * @param cardBean
		 *            card decode result
		 */
		public void onDecodeCompleted(CardBean cardBean);

		/**
		 * Detected card had been slid
		 */
		public void onCardSwipeDetected();

		/**
		 * Decode error
		 * 
		 * @param decResult
		 *            decode result
		 */
		public void onDecodeError(DecodeResult decResult);

		/**
		 * CSwiper is not plugged
		 */
		public void onNoDeviceDetected();

		/**
		 * Get the time out message if it over set time
		 */
		public void onTimeout();

		/**
		 * KSN received from the device
		 */
		public void onGetKSN(byte[] ksn, byte[] cardbyte);

		/**
		 * device is stop
		 */
		public void onDeviceStop();

		/**
		 * Operation was interrupted
		 */
		public void onInterrupted();

		/**
		 * @param errorCode
		 *            error code
		 * @param errmsg
		 *            error message
		 */
		public void onError(int errorCode, String errmsg);

		/**
		 * Card number read from the device
		 */
		public void onGetCardNo(String trackData);

		/**
		 * 
		 * @param CECC
		 *            CECC
		 * @param key
		 *            key
		 * @param serial
		 *            serial No
		 * @param trackswipe_track1
		 *            trackswipe of track1
		 * @param trackswipe_track2
		 *            trackswipe of track2
		 * @param uuid
		 *            uuid
		 */
		public void onDecodeCompleted(String cardno, String CECC, String key,
									  int serial, int trackswipe_track1, int trackswipe_track2,
									  String track1, String track2, String track3, String uuid);

		public void onWaitingForDevice();

		public void onDevicePlugged();

		public void onDeviceUnplugged();

	}

	/**
	 * 
	 * CSwiper controller
	 * 
	 */
	public CSwiperController(Context context,
							 CSwiperStateChangedListener cswiperStateChangedListener) {

		this.cswiper = new CSwiper(context, cswiperStateChangedListener);
	}

	/**
	 * Start the CSwiper
	 */
	public void startCSwiper() {
		// Starting is allowed only from STATE_IDLE. Any other state throws IllegalStateException,
		// so callers must stop or wait for idle before starting again.
		if (cswiper.getCSwiperState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException();
		cswiper.startCSwiper();
	}

	/**
	 * Same idle rule as startCSwiper(). Returns whatever CSwiper reports for a start with this
	 * control mode, random bytes, appended data and timer.
	 */
	public boolean startCSwiper(int ctrlmode, byte[] random, byte[] appenddata,
			int timer) {
		Log.e("elvotro",
				"Current CSWIPER state is " + cswiper.getCSwiperState());
		if (cswiper.getCSwiperState() != CSwiperControllerState.STATE_IDLE)
			throw new IllegalStateException();

		return cswiper.startCSwiper(ctrlmode, random, appenddata, timer);
	}

	/**
	 * Stop the CSwiper
	 */
	public void stop() {
		// Stop is issued before reset. Neither this nor stopCSwiper() checks the state, so both
		// may be called in any state.
		cswiper.stopCSwiper();
		cswiper.resetCSwiper();
	}

	/**
	 * 
	 * Stop the CSwiper over F2F communication
	 * 
	 */
	public void stopCSwiper() {
		// Uses COM_F2F as the communication type.
		this.stopCSwiper(FskCodeParams.CommType.COM_F2F);
	}

	/**
	 * 
	 * Stop the CSwiper over the given communication type
	 * 
	 */
	public void stopCSwiper(FskCodeParams.CommType commtype) {
		// The order is reinitialise, open a link of the given type, cancel the last command, then
		// reset. Unlike stop(), a connection is opened before the cancel.
		cswiper.initFskCSwiper();
		this.startConnect(commtype);
		this.CancelLastCmd();
		cswiper.resetCSwiper();
	}

	public void initFskCSwiper() {
		cswiper.initFskCSwiper();
	}

	public void deleteCSwiper() {
		cswiper.deleteCSwiper();
	}

	/**
	 * 
	 * Start communication
	 * 
	 */
	public void startConnect(FskCodeParams.CommType ctype) {
		cswiper.startConnect(ctype);
	}

	/**
	 * get KSN(Key Sessesion Number)
	 */
	public void getKSN() {
		cswiper.getKSN();
	}

	/**
	 * get the swipe data
	 */
	public boolean getCard(int timer) {
		return cswiper.getCard(timer);
	}

	/**
	 * 
	 * Cancel the last command
	 * 
	 */
	public void CancelLastCmd() {
		cswiper.Cancellastcmd();
	}

	/**
	 * Register Service monitoring Phone status
	 */
	public void registerServiceReceiver() {
		cswiper.registerServiceReceiver();
	}

	/**
	 * Cancel the registration monitoring services
	 */
	public void unregisterServiceReceiver() {
		cswiper.unregisterServiceReceiver();
	}

	/**
	 * Get the state of cswiper
	 * 
	 * @return the current state
	 */
	public CSwiperControllerState getCSwiperState() {
		return cswiper.getCSwiperState();
	}

	/**
	 * Check CSwiper connection status
	 * 
	 * @return the result of checking the connection status
	 */
	public boolean isDevicePresent() {
		return cswiper.isDevicePresent();
	}

	/**
	 * Check the status of the plugged
	 * 
	 * @return the result of checking the plugged status
	 */
	public boolean detectDeviceChange() {
		return cswiper.detectDeviceChange();
	}

	/**
	 * Enable or disable detection the connection status of the device
	 * 
	 * @param detect
	 *            Enable
	 */
	public void setDetectDeviceChange(boolean detect) {
		cswiper.setDetectDeviceChange(detect);
	}

}

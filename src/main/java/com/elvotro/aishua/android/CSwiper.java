/*
 * Drives a card reader plugged into the headset jack by exchanging framed commands over the audio
 * link held by the shared CommandControl singleton. The entry points startCSwiper, getCard and
 * getKSN first check that the link is free and connected. They then send a request, verify the
 * acknowledgement, block on a read for the swipe data, parse the returned frame and report through
 * the CSwiperStateChangedListener. The state field guards the work: startCSwiper proceeds only
 * from STATE_IDLE, startDetector holds STATE_RECORDING while it waits, and onError, onTimeout and
 * the completion callbacks put it back to idle. Construction saves and raises the audio volume,
 * and deleteCSwiper closes the link, unregisters both headset receivers and restores the saved
 * volume.
 */
package com.elvotro.aishua.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.a3650.fsk.conversion.FskCodeParams;
import com.a3650.fsk.io.FskInputStream;
import com.a3650.fsk.lib.Logger;
import com.a3650.fsk.lib.SharedPreferencesUtils;
import com.a3650.fsk.lib.TypeConversion;

import elvotro.fskcoder.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Wrapper class implements the CSwiper protocol over the audio connection
 */
final class CSwiper {
    // externals
    private Context context;
    /**
     * Obtained in setAudioVolume during construction; getAudioVolume reuses it when deleteCSwiper
     * restores the saved settings.
     */
    private AudioManager audioManager;
	// for recording state changed alert
    private CSwiperController.CSwiperStateChangedListener stateChangedListener;
    
    //线路状态改变广播接收器
	private RouteChangeReceiver routeChangeReceiver;
	/**
	 * Non-null exactly while registered with the context, which keeps registerServiceReceiver and
	 * unregisterServiceReceiver paired however often they are called.
	 */
	private ServiceReceiver serviceReceiver;

    // internals
    private CSwiperController.CSwiperControllerState state;
    
    /**
     * Process-wide singleton, so connection state and the busy flag checked through GetUsedState
     * are shared with every other user of CommandControl.
     */
    private CommandControl command;
    private Logger logger = new Logger(CSwiper.class, 4);

    /**
     * Written only by ServiceReceiver: true after any plug-in event, including a headset without a
     * microphone, and false after an unplug.
     */
    private boolean devicestate = false;
    //是否检测设备改变
    private boolean detectDeviceChange;

    /**
     * Builds the request frames for card data and card number, parameterised by control mode,
     * random bytes, appended data and wait time.
     */
    private CommandConstant CMD = new CommandConstant();

    //检测指令所检测的字类
    private static int check_false = 2;
    /**
     * Result codes of sendcmdwithack: success means a matching 0x80 ack, false means no usable or
     * mismatched ack and earns one retry, exit means the user stopped the read, timeout means
     * submit threw an IOException.
     */
    private static int check_success = 1;
    private static int check_exit = 3;
    private static int check_timeout = 4;

    /**
     * Constructor
     *
     * @param ctx
     *          Android context
     * @param s
     *          A CSwiperStateChangedListener that gets notified when CSwiper
     *          state changes
     */
    public CSwiper(Context ctx, CSwiperController.CSwiperStateChangedListener s) {
        // Starting idle is what allows the first startCSwiper call to proceed.
        this.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        this.command = CommandControl.getInstance();
        this.context = ctx;
        this.stateChangedListener = s;
        this.detectDeviceChange = false;
        //初始化录音格式
        CommandControl.getInstance().setRecSampleFrequency();
        // Runs on every construction, overwriting the saved ringer mode and volume with whatever
        // is current at that moment.
        setAudioVolume();
    }
    
    /**
     * 设置系统音量（同时记录下现有的音量）
     */
    private void setAudioVolume() {
		// The current ringer mode and music volume are stored as strings under "Config" before
		// anything is changed, so getAudioVolume can put them back.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		logger.error("getRingerMode" + audioManager.getRingerMode());
		SharedPreferencesUtils shputils = new SharedPreferencesUtils(context);
		shputils.setConfigString("Config", "AudioMode", audioManager.getRingerMode() + "");
		//设置为调整音量
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		
		logger.error("getStreamVolume" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		shputils.setConfigString("Config", "AudioVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
		
		//把音量调整到最大音量的85%
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Integer arithmetic truncates; for a stream maximum of 15 this sets 15 * 85 / 100 = 12,
		// and flag 0 requests no volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 85 / 100, 0);
	}
    
    /**
     * 获取原来的音量
     */
    private void getAudioVolume() {
		SharedPreferencesUtils shputils = new SharedPreferencesUtils(context);
		// Parses the strings written by setAudioVolume and applies them back to the ringer mode
		// and the music stream.
		int ringerMode = Integer.valueOf(shputils.getConfigString("Config", "AudioMode"));
		audioManager.setRingerMode(ringerMode);
		int maxVolume = Integer.valueOf(shputils.getConfigString("Config", "AudioVolume"));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
	}

    /**
     * Start listening to headset plug in/out events and start reading card data
     * Major interface
     *
     * @return true if succeeded false otherwise
     */
    public boolean startCSwiper() {
        // Any state other than idle means a read is already running, so this returns false without
        // notifying the listener.
        if (this.state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
        	// Idempotent, so repeated starts never register the plug receiver twice.
        	registerServiceReceiver();
            // Defaults: control mode 0 leaves bit 0x02 clear, so parseCardData expects no MAC; no
            // random or appended data; a wait value of 30.
            return startDetector(0, null, null, 30);
        } else {
            return false;
        }
    }

    /**
     * Start listening to headset plug in/out events and start reading card data
     * Major interface
     *
     * @param  ctrlmode 控制码
     * @param  random 随机数
     * @param  appenddata 附加数据
     * @param  timer 等待刷卡的时间
     * @return true if succeeded false otherwise
     */
    public boolean startCSwiper(int ctrlmode, byte[] random, byte[] appenddata, int timer) {
        if (this.state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
        	registerServiceReceiver();
            return startDetector(ctrlmode, random, appenddata, timer);
        } else {
            return false;
        }
    }

    /**
     * 连接到设备
     * 当使用Fsk模式时需要第一个调用此函数
     * @param commType 打开连接类型
     */
    public void startConnect(FskCodeParams.CommType commType) {
    	// Connects only when not already connected; an IOException is only printed, so callers
    	// must check the connection themselves.
    	if (!command.isConnect()) {
    		try {
				command.connect(5000, commType);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    /**
     * 关闭连接
     * 当使用Fsk模式时调用此函数以释放资源
     */
    public void stopCSwiper() {
    	// Closes the link only; it changes neither the state field nor the registered receivers.
    	try {
    		if (command.isConnect()) {
				command.closeConnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    
    /**
     * 初始化连接
     * 非空闲状态时停止当前的读取
     */
    public void initFskCSwiper() {
        // stopRead is issued only while a read started by startDetector is in progress (state not
        // idle); any exception here is swallowed.
        try {
			if (command.isConnect()) {
				logger.error("开始关闭inputstream");
				if (state != CSwiperController.CSwiperControllerState.STATE_IDLE) {
					command.in.stopRead();
				}
				logger.error("发送取消指令完成");
			} else {
				// Error 7 is reported when no link exists; onError also resets the state to idle.
				onError(7, "设备已停止");
			}
		} catch (Exception e) {
		}
    }

    CSwiperController.CSwiperControllerState getCSwiperState() {
        return this.state;
    }

    /**
     * Check synchronously if a headset with microphone is plugged in
     *
     * @return true if a headset with microphone is present false otherwise
     */
    @SuppressWarnings("deprecation")
	public boolean isDevicePresent() {
    	IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		
		// Passing a null receiver returns the last sticky ACTION_HEADSET_PLUG broadcast without
		// registering anything; null means none has been sent yet.
		Intent stickyIntent = context.registerReceiver(null, intentFilter);
		if (stickyIntent == null) {
			return false;
		}
		
		int headsetState = stickyIntent.getExtras().getInt("state");
		int microphoneState = stickyIntent.getExtras().getInt("microphone");
		// Both flags must be 1, so a headset without a microphone counts as absent.
		if (headsetState == 1 && microphoneState == 1) {
			return true;
		} else {
			return false;
		}
    }
    /**
     * @return 是否检测设备改变
     */
    public boolean detectDeviceChange() {
    	return this.detectDeviceChange;
    }
    
    /**
     * 设置是否检测设备改变
     * @param detect
     */
    public void setDetectDeviceChange(boolean detect) {
    	this.detectDeviceChange = detect;
    	// A second call with true while already registered does nothing, and false unregisters
    	// only when a receiver exists.
    	if (detect && routeChangeReceiver == null) {
    		routeChangeReceiver = new RouteChangeReceiver();
    		context.registerReceiver(routeChangeReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    	} else if (!detect && routeChangeReceiver != null) {
    		context.unregisterReceiver(routeChangeReceiver);
    		routeChangeReceiver = null;
    	}
    }

    /**
     * 获得ksn和设备的版本
     */
    public void getKSN() {
    	// Runs synchronously and reports only through onGetKSN; a null pair means SearchDevice
    	// gave up because the link was busy or disconnected, the user stopped, or the request
    	// timed out.
    	registerServiceReceiver();
    	CardBean ksn = SearchDevice();
    	if (ksn != null) {
    		onGetKSN(ksn.Card_terserilNo, ksn.Card_version);
    	} else {
    		onGetKSN(null, null);
    	}
    }

    /**
     * 取消最后一次指令（发送退出指令）
     */
    public void Cancellastcmd() {
		//当未连接时，不进行操作
		if (! command.isConnect()) {
			return;
		}
		try {
			logger.error("发送退出指令");
			// Sends the exit request and waits with the value 5000; onDeviceStop fires only when
			// submit returns normally.
			command.submit(CommandConstant.RRQUEST_EXIT, 5000);
			this.stateChangedListener.onDeviceStop();
		} catch (FskInputStream.FskInputStreamUserStop eh) {
			eh.printStackTrace();
			logger.error("用户取消操作异常");
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException here is treated as a timeout, which also resets the state to idle.
			this.onTimeout();
		}
    }

    /**
     * 获得卡号
     *
     * @param timer
     *          等待刷卡时间
     *
     * @return true 获得卡号 false 发生错误
     */
    @SuppressWarnings("static-access")
	public boolean getCard(int timer) {
    	boolean success = false;
    	// Reports error 9 through onusedError, which leaves the state unchanged.
    	if (command.GetUsedState()) {
			logger.error("in communication, can not accept another command");
			onusedError();
			return success;
		}
        logger.error("startDetector()");
        //验证是否连接成功
        if (!command.isConnect()) {
			// No callback fires when the link is down; the caller only sees false.
			return false;
        }
        String str = getCardNo(timer);
        // getCardNo returns null for a failed exchange and "" when the ack was rejected or the
        // device reported a timeout; both outcomes end in onDecodeError(null).
        if (str == null || str.length() <= 0) {
        	onDecodeError(null);
        } else {
        	success = true;
        }
        return success;
    }

    /**
     * 获取指令内的卡号
     *
     * @param timer
     *              超时时间
     * @return 卡号
     */
    private String getCardNo(int timer) {
    	byte[] cardbyte = null;
    	int acceptOk = check_false;
    	// The device is given timer - 3 while the local read waits timer * 1000; for timer 30 that
    	// is 27 and 30000.
    	byte[] cmd = CMD.RRQUEST_CARDNO(timer - 3);
    	acceptOk = sendcmdwithack(cmd);
		//如果第一次发送失败，再发送一次
		if (acceptOk == check_false) {
			logger.error("第一次发送失败");
			//进行第二次发送
			acceptOk = sendcmdwithack(cmd);
		}
		// Only check_false is retried; a timeout or a user exit on the first attempt is reported
		// at once.
		if (acceptOk == check_timeout) {
			onError(8,"未收到应答");
			return null;
		} else if (acceptOk == check_exit) {
			onError(6, "用户退出");
			return null;
		}
		if (acceptOk == check_success) {
			logger.error("------刷卡设备正确接受---");
			onWaitingForCardSwipe();
		} else {
			// Reached after two check_false results; onNoDeviceDetected resets the state, and the
			// method returns "".
			logger.error("接受数据错误,关闭连接");
			onNoDeviceDetected();
		}
		//验证成功，开始监听
        if (acceptOk == check_success) {
			try {
				// Blocks until card data arrives; a user stop returns null without a callback, and
				// any other exception is reported as a timeout.
				cardbyte = command.read(timer * 1000);
			} catch (FskInputStream.FskInputStreamUserStop eh) {
				logger.error("用户取消操作异常");
				eh.printStackTrace();
				return null;
			} catch (Exception e) {
				logger.error("用户刷卡超时");
				this.onTimeout();
				return null;
			}
			if (cardbyte == null) {
				onError(5, "校验和错误");
			}
			String str = parseCard(cardbyte);
			// The state returns to idle before the listener hears the result.
			resetCSwiper();
			// An empty string comes from the device timeout frame, already reported through
			// onTimeout, so nothing more is sent for it here.
			if (str != null && str.length() > 0) {
				logger.debug("磁道数据:" + str);
				this.onGetCardNo(str);
			} else if (str == null) {
				onError(1, "设备刷卡错误");
			}
			return str;
		}
        return "";
    }

    /**
     * De-init CSwiper Major interface
     */
    public void deleteCSwiper() {
        logger.debug("deleteCSwiper()");
        // if in recording mode, stop recording
        if (this.state != CSwiperController.CSwiperControllerState.STATE_IDLE) {
            this.stopCSwiper();
            this.resetCSwiper();
        } else {
            this.resetCSwiper();
        }
		try {
			logger.error("关闭输入输出流");
			// Closes the link in the idle case, or if stopCSwiper failed to close it.
			if (this.command.isConnect()) {
				this.command.closeConnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        // unregister receivers
        if (this.routeChangeReceiver != null) {
            // Clearing the field lets a later setDetectDeviceChange(true) register a fresh
            // receiver.
            context.unregisterReceiver(routeChangeReceiver);
            this.routeChangeReceiver = null;
        }
        //停止耳机插拔监听
        unregisterServiceReceiver();
        //恢复系统音量
        getAudioVolume();
    }

    /**
     * Reset state machine
     */
    public void resetCSwiper() {
        logger.debug("resetCSwiper()");
        // Returning to idle is what lets startCSwiper and startDetector accept the next request.
        this.state = CSwiperController.CSwiperControllerState.STATE_IDLE;

    }

    /**
     * Major body, implements Fsk protocol logic 使用录制音频进行刷卡
     *
     * @param timer 等待刷卡时间
     *
     * @return 是否成功读取到卡数据
     */
    private boolean startDetector(int ctrlmode, byte[] random, byte[] appenddata, int timer) {
    	//线路占用时，不进行操作
		if (this.command.GetUsedState()) {
			// Error 9 means another exchange holds the shared link; the state is left as it is.
			logger.error("in communication, can not accept another command");
			onusedError();
			return false;
		}
		boolean returnresult = false;
		// STATE_RECORDING is held for the whole of onWaitingCard; during it ServiceReceiver logs
		// plug details and initFskCSwiper may stop the read.
		if (this.state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
			this.state = CSwiperController.CSwiperControllerState.STATE_RECORDING;
            CardBean cardBean = onWaitingCard(ctrlmode, random, appenddata, timer);
            // The state is reset even when onWaitingCard already reset it through an error
            // callback, so every exit leaves it idle.
            this.resetCSwiper();
            if (cardBean != null) {
                onDecodeCompleted(cardBean);
                returnresult =  true;
            } else {
            	returnresult =  false;
            }
        }
        return returnresult;
    }

    //发送命令，并获取回应值
	private int sendcmdwithack(byte[] cmd) {
    	byte[] temp = null;
    	int acceptOk = check_false;
		try {
			// Each submit waits with 5000; the ack is then checked against the sent command to
			// turn the reply into one of the check codes.
			temp = command.submit(cmd, 5000);
			acceptOk = checkAck(temp, cmd);
		} catch (FskInputStream.FskInputStreamUserStop eh) {
			logger.error("用户取消操作异常");
			acceptOk = check_exit;
		} catch (IOException e) {
			acceptOk = check_timeout;
		}
		return acceptOk;
    }

    //根据需要获得卡的信息
    private CardBean onWaitingCard(int ctrlmode, byte[] random, byte[] appenddata, int timer) {
    	int acceptOk = check_false;
    	CardBean  cardBean = null;
    	byte[] cardbyte = null;
    	// Same timer - 3 versus timer * 1000 split as getCardNo, so a timer of 30 sends 27 to the
    	// device.
    	byte[] cmd = CMD.RRQUEST_CARDDATA(ctrlmode, random, appenddata, timer - 3);
		acceptOk = sendcmdwithack(cmd);
		//如果第一次发送失败，直接发送第二次
		if (acceptOk == check_false) {
			logger.error("第一次发送失败");
			//进行第二次发送
			acceptOk = sendcmdwithack(cmd);
		}
		if (acceptOk == check_timeout) {
			onError(8, "未收到应答");
			return cardBean;
		} else if (acceptOk == check_exit) {
			onError(6, "用户退出");
			logger.error("user exit");
			return cardBean;
		}
		// Only a matching ack leads to the blocking read; a null read result is reported as error
		// 5 and yields no bean.
		if (acceptOk == check_success) {
			try {
				//等待刷卡并接受数据
				onWaitingForCardSwipe();
				cardbyte = command.read(timer * 1000);
				if (cardbyte != null) {
					cardBean = parseCardData(ctrlmode, cardbyte);
				} else {
					onError(5, "校验和错误");
				}
			} catch (FskInputStream.FskInputStreamUserStop eh) {
				logger.error("用户取消操作");
				eh.printStackTrace();
				return null;
			} catch(IOException e) {
				e.printStackTrace();
				this.onTimeout();
			}
		} else {
			// Reached when both attempts returned check_false, and reported with the same code 8
			// as a timeout.
			onError(8, "未收到应答");
		}
    	return cardBean;
	}
    
    /**
     * 判断自检指令是否正确发送
     * @param temp 收到的原始数据
     * @return 是否成功
     */
    @SuppressWarnings("unused")
	private boolean isSuccess(byte[] temp) {
		//去除外围的两个字节
		byte [] body = unwrapFrame(temp);
		// unwrapFrame rejects bodies shorter than 4 bytes, so indices 1 to 3 are safe once it
		// returns non-null.
		if (body == null) {
			return false;
		}
		//xx 03 01 80: 发送成功
		if (body[1]==(byte)0x03&&body[2]==(byte)0x01&&body[3]==(byte)0x80) {
			return true;
		}
    	return false;
    }
    

    /**
     * 判断TLV指令是否正确发送
     * @param temp 收到的原始数据
     * @param cmd 发送的指令
     * @return 是否成功
     */
    private int checkAck(byte[] temp, byte[] cmd) {
		//去除外围的两个字节
		byte [] body = unwrapFrame(temp);
		// A non-null body has at least 4 bytes, so the index checks below cannot overrun.
		if (body == null) {
			return check_false;
		}
		logger.debug(Util.BinToHex(body, 0, body.length));
		//应答与指令类型一致且状态为0x80: 发送成功
		if (body[1]==cmd[1]&&body[2]==cmd[2]&&body[3]==(byte)0x80) {
			// Any other status byte or a mismatched type gives check_false, which callers retry
			// once.
			return check_success;
		}
    	return check_false;
    }

    /**
     * 去除外围的两个长度字节，取出指令体
     * @param data 收到的原始数据
     * @return 指令体，长度不符时返回null
     */
    private static byte[] unwrapFrame(byte[] data) {
    	// The first two bytes hold the body length as read by bytesToShortEx, and the body follows
    	// them.
    	if (data == null || data.length < 2) {
    		return null;
    	}
    	int commandlen = TypeConversion.bytesToShortEx(data, 0);
    	// The lower bound of 4 lets every caller read body[1..3] unchecked; the upper bound keeps
    	// the copy inside data, e.g. 10 bytes of data accept a length of at most 8.
    	if (commandlen < 4 || commandlen > data.length - 2) {
    		return null;
    	}
    	byte[] body = new byte[commandlen];
    	System.arraycopy(data, 2, body, 0, commandlen);
    	return body;
    }

    /**
     * 解析卡数据
     * @param ctrlmode 控制码
     * @param cardbyte 卡数据
     * @return
     */
	@SuppressWarnings("unused")
	private CardBean parseCardData(int ctrlmode, byte[] cardbyte) {
		// Body layout: bytes 4-5 datalen, 6-8 track lengths, 9 random length, 10 terminal length,
		// 11 card number length, then from offset 12 the tracks, random, terminal number, card
		// number, 4 expiry bytes and an optional 8-byte MAC.
		byte [] com1 = unwrapFrame(cardbyte);
		if (com1 == null) {
			return null;
		}
		int commandlen = com1.length;
		//xx 02 03 00: 发送成功，获取磁道数据
		if (com1[1] == (byte)0x02 && com1[2] == (byte)0x03 && com1[3] == (byte) 0x00) {
			// At least 12 bytes are needed for the fixed header fields read below.
			if (commandlen < 12) {
				return null;
			}
			int datalen = TypeConversion.bytesToShortEx(com1, 4);
			if (datalen <= 6 || commandlen <= 10) {
				return null;
			}
			CardBean cardBean = new CardBean();
			cardBean.setTrack1Length(com1[6]);
			cardBean.setTrack2Length(com1[7]);
			cardBean.setTrack3Length(com1[8]);
			//磁道总长度
			int cardTracklen =  com1[6] + com1[7] + com1[8];
			//随机数长度
			int randomlength = com1[9];
			//终端号长度
			int terlength = com1[10];
			//卡号长度
			int cardlen = com1[11];

			//验证长度
			int len = 6 + cardTracklen + randomlength + terlength + cardlen;
			// datalen must cover the 6 header bytes, all variable fields, the 4 expiry bytes and,
			// with bit 0x02 set, 8 MAC bytes; tracks 16+24+0, random 8, terminal 10, card 16 and
			// bit 0x02 need 6+40+8+10+16+12 = 92.
			if ((byte)(ctrlmode & 0x02) != 0) {
				len += 12;
			} else {
				len += 4;
			}

			// Lengths are signed bytes, so values of 0x80 and above are negative and rejected;
			// commandlen at least datalen + 6 keeps every copy in range, e.g. 98 bytes for the 92
			// above.
			if (com1[6] < 0 || com1[7] < 0 || com1[8] < 0 || randomlength < 0 || terlength < 0 || cardlen < 0
					|| datalen < len || commandlen - datalen < 6) {
				logger.error("parse card length error, commandlength=" + commandlen + "  datalength=" + datalen);
				return null;
			}
			// Track bytes are stored both raw and as a hex string; with zero track length neither
			// is set.
			if (cardTracklen != 0) {
				byte[] enctrack = new byte[cardTracklen];
				System.arraycopy(com1, 12, enctrack, 0, cardTracklen);
				cardBean.setEncTrack(enctrack);
				logger.debug("磁卡密文: " + Util.BinToHex(enctrack, 0, enctrack.length));
				String track = TypeConversion.byte2hex(com1, 12, cardTracklen);
				cardBean.setEncTracks(track);
			}
			//获取随机数
			byte[] cardrandom = new byte[randomlength];
			// The random field is always copied, so a zero length yields an empty array rather
			// than null.
			System.arraycopy(com1, 12 + cardTracklen, cardrandom, 0, randomlength);
			cardBean.setRandom(cardrandom);
			logger.debug("随机数: " + Util.BinToHex(cardrandom, 0, cardrandom.length));
			//获取终端号
			if (terlength != 0) {
				byte[] cardterNo = new byte[terlength];
				System.arraycopy(com1, 12 + cardTracklen + randomlength, cardterNo, 0, terlength);
				cardBean.setCardterNo(cardterNo);
				logger.debug("serial no: " + Util.BinToHex(cardterNo, 0, cardterNo.length));
				try {
					// The terminal number bytes, read as ASCII, become the KSN.
					cardBean.setKsn(TypeConversion.asciiToString(cardterNo, 0, cardterNo.length));
					logger.debug("sserialno: " + TypeConversion.asciiToString(cardterNo, 0, cardterNo.length));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			//获取卡的mac
			if ((byte)(ctrlmode & 0x02) != 0) {
				byte[] mac = new byte[8];
				// The MAC starts 4 bytes past the card number, after the expiry; in the example
				// above it spans offsets 90 to 97.
				System.arraycopy(com1, 12 + cardTracklen + randomlength + terlength + cardlen + 4, mac, 0, 8);
				cardBean.setCardMAC(mac);
				logger.debug("MAC: " + Util.BinToHex(mac, 0, mac.length));
			}
			try {
				//获取卡号
				String cardstr = TypeConversion.asciiToString(com1, 12 + cardTracklen + randomlength + terlength, cardlen);
				// Card number and expiry are ASCII; an encoding failure leaves both fields, and
				// the hex random number, unset but still returns the bean.
				logger.debug("卡号:" + cardstr);
				cardBean.setMaskedPAN(cardstr);
				//获取有效期
				String carddate = TypeConversion.asciiToString(com1, 12 + cardTracklen + randomlength + terlength + cardlen, 4);
				logger.debug("卡有效期:" + carddate);
				cardBean.setExpiryDate(carddate);
				//获取随机数
				String randomNumber = TypeConversion.byte2hex(com1, 12 + cardTracklen, randomlength);
				cardBean.setRandomNumber(randomNumber);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return cardBean;
		} else if (com1[1] == (byte)0x02 && com1[2] == (byte)0x03 && com1[3] == (byte) 0x01) {
        	onTimeout();
			return null;
		}
		return null;
	}
    /**
     * 获取Ksn
     * @return 包含终端号和版本号的cardbean
     */
    private CardBean SearchDevice() {
    	//线路占用时，不进行操作
		if (this.command.GetUsedState()) {
			// Busy or disconnected links end here with null, which getKSN reports as
			// onGetKSN(null, null).
			logger.error("in communication, can not accept another command");
			onusedError();
			return null;
		}
        //验证是否连接成功
        if (!command.isConnect()) {
			return null;
        }
    	byte[] res = null;
    	try {
			// This request waits with 8000 instead of the 5000 used for the other submits.
			res = command.submit(CommandConstant.RRQUEST_GETKSN, 8000);
		} catch (FskInputStream.FskInputStreamUserStop e) {
			logger.error("用户取消操作异常");
			return null;
		} catch (IOException e) {
			// A failed submit counts as a timeout and resets the state to idle.
			onTimeout();
			return null;
		}
    	return parseKsn(res);
    }

    /**
     * 解析KSN
     * @param res 获取的数据
     * @return cardbean
     */
    private CardBean parseKsn(byte[] res) {
    	// Always returns a bean; malformed or unexpected replies leave its fields unset rather
    	// than returning null.
    	CardBean cardBean = new CardBean();
    	if (res != null) {
			byte [] com1 = unwrapFrame(res);
			if (com1 == null || com1.length < 7) {
				return cardBean;
			}
			//xx 02 00 00: 获取KSN成功
			if (com1[1] == (byte)0x02 && com1[2] == (byte)0x00 && com1[3] == (byte) 0x00) {
				// The serial number spans datalen - 7 bytes from offset 6, and the version is
				// always the last 7 bytes of the body; for a 22-byte body with datalen 16 these
				// are bytes 6-14 and 15-21.
				int datalen = TypeConversion.bytesToShortEx(com1, 4);
				if (datalen < 7 || datalen - 1 > com1.length) {
					return cardBean;
				}
				byte[] cardterNo = new byte[datalen - 7];
				//从第6位开始截取，去掉尾部7位版本号
				System.arraycopy(com1, 6, cardterNo, 0, datalen - 7);
				cardBean.setCardterNo(cardterNo);

				logger.debug("serial no: " + Util.BinToHex(cardBean.Card_terserilNo, 0, cardBean.Card_terserilNo.length));
				try {
					cardBean.setKsn(TypeConversion.asciiToString(cardterNo, 0, cardterNo.length));
					logger.debug("sserialno: " + TypeConversion.asciiToString(cardterNo, 0, cardterNo.length));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				byte[] ver = new byte[7];
				System.arraycopy(com1, com1.length - 7, ver, 0, 7);
				cardBean.SetterVersion(ver);
				logger.debug("version: " + Util.BytesToString(ver, 0, ver.length));
			}
		} else {
			// A null reply is reported as error 5, which also resets the state.
			onError(5, "校验和错误");
		}
    	return cardBean;
    }
    /**
     * 解析卡数据
     * @param data 从设备处获取的卡数据
     * @return 卡号
     */
    private String parseCard(byte [] data) {
    	if (data == null) {
			return null;
		}
		byte [] com1 = unwrapFrame(data);
		if (com1 == null) {
			return null;
		}
		//xx 03 00 00: 卡号数据，后跟卡号长度
		if (com1[1] == (byte)0x03 && com1[2] == (byte)0x00 && com1[3] == (byte) 0x00) {
			// Six bytes are needed before the length at offsets 4-5 can be read.
			if (com1.length < 6) {
				return null;
			}
			int datalen = TypeConversion.bytesToShortEx(com1, 4);
			// The declared length must fit after offset 6, e.g. a 20-byte body allows at most 14
			// characters.
			if (datalen < 0 || datalen > com1.length - 6) {
				return null;
			}
			String sttr = null;
			try {
				// An encoding failure leaves sttr null, which the caller treats as a failed read.
				sttr = TypeConversion.asciiToString(com1, 6, datalen);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return sttr;
		} else if (com1[1] == (byte)0x03 && com1[2] == (byte)0x01 && com1[3] == (byte) 0x01) {
			//超时
        	onTimeout();
			// The empty string tells getCardNo that onTimeout has already been sent, so no further
			// error follows.
			return "";
		}
		return null;
    }
    /** 注册service监听 以监听耳机插入拔出事件 */
	public void registerServiceReceiver() {
		// startCSwiper, startCSwiper with arguments and getKSN all call this, and the null check
		// lets only the first registration take effect.
		if (serviceReceiver == null) {
			serviceReceiver = new ServiceReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			//注册耳机插拔监听事件
				context.registerReceiver(serviceReceiver, intentFilter);
			logger.debug("register ServiceReceiver");
		}
	}

	/** 停止service监听事件 */
	public void unregisterServiceReceiver() {
		// Called from deleteCSwiper; safe to repeat because the field is cleared after
		// unregistering.
		if (serviceReceiver != null) {
			context.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
			logger.debug("unregister ServiceReceiver");
		}
	}

    /**
     * 线路状态改变广播类
     */
    private class RouteChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Anything other than a plugged headset with a microphone is reported as unplugged,
            // including a headset without one.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            	int headsetState = intent.getExtras().getInt("state");
				int microphoneState = intent.getExtras().getInt("microphone");
				boolean isDevicePresent =  (headsetState == 1)&& (microphoneState == 1);
                if (isDevicePresent) {
                    stateChangedListener.onDevicePlugged();
                } else {
                    stateChangedListener.onDeviceUnplugged();
                }
            }
        }
    }
    
    /**
	 * 音频service监听
	 * 
	 */
	private class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int headsetState = intent.getExtras().getInt("state");
				int microphoneState = intent.getExtras().getInt("microphone");
				logger.error("----state:"+headsetState + "microphone"+ microphoneState);
				// Detailed plug logging happens only while a card read is in progress.
				if (state == CSwiperController.CSwiperControllerState.STATE_RECORDING) {
					logger.debug("received ACTION_HEADSET_PLUG: "
							+ ((headsetState == 0) ? "Unplugged" : "Plugged")
							+ " "
							+ ((microphoneState == 1) ? "Present" : "NotPresent"));
				}
				// State 0 reports an unplug; state 1 marks the device present but notifies
				// onDevicePlugged only when a microphone is present; other values are ignored.
				if (headsetState == 0) {
					logger.error("耳机拔出");
					//设置设备状态为false
					devicestate = false;
					stateChangedListener.onDeviceUnplugged();
				} else if (headsetState == 1) {
					//设置设备状态为true
					devicestate = true;
					if (microphoneState == 1) {
						logger.error("带麦克风的耳机插入");
						stateChangedListener.onDevicePlugged();
					} else {
						logger.error("无麦克风的耳机插入");
					}
				}

			}
		}
	}

    /*
      * Followings are listener notification cbs in recording mode
      */
    
    private void onusedError() {
    	// Unlike onError, this leaves the state untouched.
    	this.stateChangedListener.onError(9, "线路占用中");
    }

    private void onWaitingForDevice() {
        this.stateChangedListener.onWaitingForDevice();
	}

    private void onWaitingForCardSwipe() {
        this.stateChangedListener.onWaitingForCardSwipe();
    }

    private void onCardSwipeDetected() {
        this.stateChangedListener.onCardSwipeDetected();
    }

    private void onNoDeviceDetected() {
        // Each of these callbacks resets the state before notifying, so a listener that starts a
        // new read from inside the callback finds the state idle.
        this.resetCSwiper();
        this.stateChangedListener.onNoDeviceDetected();
    }

    private void onError(int errcode, String message) {
        // Codes raised in this class: 1 device read error, 5 bad or missing frame, 6 user exit, 7
        // device stopped, 8 no acknowledgement; 9 goes through onusedError.
        this.resetCSwiper();
    	this.stateChangedListener.onError(errcode, message);
    }

    @SuppressWarnings("unused")
	private void onInterrupted() {
        this.resetCSwiper();
        this.stateChangedListener.onInterrupted();
    }

    private void onTimeout() {
        this.resetCSwiper();
        this.stateChangedListener.onTimeout();
    }

    /**
     * 开始解码
     */
    @SuppressWarnings("unused")
	private void onDecodingStart() {
        // Sets STATE_DECODING rather than idle, so startCSwiper refuses to run until something
        // resets the state.
        state = CSwiperController.CSwiperControllerState.STATE_DECODING;
        this.stateChangedListener.onDecodingStart();
    }

    private void onGetKSN(byte[] ksn, byte[] version) {
        this.stateChangedListener.onGetKSN(ksn, version);
    }
    
    private void onDecodeCompleted(CardBean cardBean) {
        this.resetCSwiper();
        // The listener receives the result twice: first as separate fields, then as the whole
        // CardBean.
        this.stateChangedListener.onDecodeCompleted(cardBean.formatID, cardBean.ksn,
                cardBean.encTracks, cardBean.track1Length, cardBean.track2Length,
                cardBean.track3Length, cardBean.randomNumber, cardBean.maskedPAN,
                cardBean.expiryDate, cardBean.cardHolderName);
        this.stateChangedListener.onDecodeCompleted(cardBean);

    }
    private void onDecodeError(CSwiperController.DecodeResult decoderState) {
        this.resetCSwiper();
        this.stateChangedListener.onDecodeError(decoderState);
    }

    private void onGetCardNo(String cardNo) {
        // Resets the state before handing the card number string to the listener.
        this.resetCSwiper();
        this.stateChangedListener.onGetCardNo(cardNo);
    }

}

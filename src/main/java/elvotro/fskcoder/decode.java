/*
 * Demodulates FSK audio into checked data frames. inputsample turns a byte buffer of 16-bit
 * samples into one block and raises InDataPrepare. getsamples places that block after 80 samples
 * kept from the previous block and calls decode for each sample; decode multiplies the sample by a
 * delayed copy, low-pass filters the product and steps a signal-detection state machine, yielding
 * 0 or 1. When the carrier ends, the collected values pass through decodebyte, getrecdata and
 * CheckMAC, and the outcome is queued for GetFskData. setSamplePara must run first because it
 * allocates every buffer, and the state-machine fields are static, so all instances share them.
 */
package elvotro.fskcoder;

import android.util.Log;

import com.a3650.fsk.conversion.FskCodeParams;
import com.a3650.fsk.lib.Logger;
import com.a3650.fsk.lib.TypeConversion;

import java.util.ArrayList;

public class decode {

	Logger logger = new Logger(decode.class);

	/**
	 * Holds one input block; lenth is the number of samples filled by inputsample.
	 */
	public class VolumeBuff {
		public short[] storebuffer;
		public int lenth;
	}

	/**
	 * One queued outcome: the flag is DECODEOK with the frame bytes, or DECODEERR with a null
	 * result.
	 */
	public class DecodeList {
		public byte[] DecodeList_result;
		public int DecodeList_flag;
	}

	static final int Divisor = 1; // 抽样率倍率

	// State define
	static final int IDLE = 0;
	static final int START = 1;
	static final int SINGLE = 2;
	static final int DELAY1 = 3;
	static final int DELAY2 = 4;
	static final int DELAY3 = 5;
	static final int SINGLENONE = 0;
	static final int SINGLESTART = 1;
	static final int SINGLEEND = 2;
	public static final int WAIT = 0;
	public static final int DECODING = 1;
	public static final int DECODEOK = 2;
	public static final int DECODEERR = 3;
	public static String ErrDesc = "";

	public static int STORELENGTH;// 存一帧数据（输入的语音数据长度）

	/**
	 * Indices 0 to 79 hold the tail of the previous block and the new block starts at 80;
	 * multResult, out and filter use the same indexing.
	 */
	private short[] samples;// 实际操作buffer
	private int[] multResult;// 输入信号与延迟信号相乘结果
	private byte[] out; // 解码后的输出值
	private long[] filter;// 解码后滤波处理输出值

	private FskCodeParams.CommType commType;// 模式

	private int lastdeclength; // 上一次处理的语音数据长度
	final static double ThredShould = 500; // 平均电平阀值
	private static int SampleDelay = 4;// 延迟相乘的采样点数
	private static int DataFrequency = 1200;// 数据频率
	private static int SampleFrequency = 8000;// 采样频率
	int pos;// 副循环计数
	static int IdleCount = 0; // 空闲计数
	static int STATUS = IDLE;// 当前状态
	/**
	 * Slicing threshold for filtered values: 0 until DELAY2 measures it, and reset to 0 after each
	 * burst.
	 */
	long average = 0;// 本次平均电平
	long tempaver = 0;// 局部平均电平临时变量
	long totalzero = 0; // 0的总和
	long totalone = 0; // 1的总和
	long squre = 0; // 总和
	/**
	 * Tells getsamples about the current burst: DECODING while bits are collected, DECODEOK once
	 * the carrier has ended.
	 */
	static int startFlag = 0; // 当前次解码状态
	public Boolean InDataPrepare = false;// 输入的数据准备
	int zeroCount = 0;// 0的计数
	int oneCount = 0;// 1的计数
	static int startPoint = 0; // 当前帧起始点

	VolumeBuff inputVolume;

	private ArrayList<DecodeList> DecodeArrayList = new ArrayList<DecodeList>();

	public String DecodeResult = ""; // 读取卡读出的数据
	public int DecodeFlag = WAIT; // 读出数据标识
	private ArrayList<Byte> Decodebit = new ArrayList<Byte>();// 保存用于解码的数据
	public String Decodebuffer = ""; // 本次解码结果

	public short[] DebugTone = new short[480000];// 记录输入的测试语音数据

	public void setSamplePara(FskCodeParams fskCodeParams) {

		SampleFrequency = fskCodeParams.getSampleF();

		// At 16000 Hz the ratio is 2 and the delay is 7 samples; any other rate uses 4.
		if (SampleFrequency / 8000 == 2)
			SampleDelay = 7;
		else
			SampleDelay = 4;
		STORELENGTH = fskCodeParams.getBufferSizeInBytes() / 2 + 100;

		commType = fskCodeParams.getCommType();

		inputVolume = new VolumeBuff();
		inputVolume.storebuffer = new short[STORELENGTH];

		samples = new short[STORELENGTH + 80];
		multResult = new int[STORELENGTH + 80];
		out = new byte[STORELENGTH + 80];
		filter = new long[STORELENGTH + 80];
		DecodeFlag = WAIT;
	}

	/**
	 * 电平判断
	 * 
	 * @param filter
	 *            已被滤波数据
	 * @param multresult
	 *            原始数据乘积
	 * @param indata
	 *            原始数据
	 * @param i
	 *            数据采集流程计数
	 */
	public byte decode(long filter[], int[] multresult, short[] indata, int i) {
		// 根据读取和Delay进行移位相乘
		multresult[i] = indata[i] * indata[i - SampleDelay];
		// 低通滤波处理
		filter[i] = (long) (0.0255299887121979 * multresult[i - SampleDelay]
				+ 0.172189820939763 * multresult[i - SampleDelay + 1]
				+ 0.2999999999 * multresult[i - SampleDelay + 2]
				+ 0.172189820939763 * multresult[i - SampleDelay + 3]
				+ 0.0255299889121979 * multresult[i - SampleDelay + 4]);

		// 平均电平小于阀值的情况
		if (((Math.abs(indata[i - 2]) + Math.abs(indata[i - 1]) + Math
				.abs(indata[i])) / 3) < ThredShould) {
			// This branch runs when the mean magnitude of the last 3 samples is below 500. In
			// START, DELAY1 or DELAY2 nothing happens here, and control falls through to the
			// DELAY2 check and the output comparison.
			if (STATUS == IDLE)
				return 1; // 初始化状态，直接返回
			else {
				if (STATUS == START) { // 检测有无起始位
				} else {
					if (STATUS == SINGLE) { // 检测解码结束
						tempaver = 0;
						// A short dip does not end a burst: only when the last 21 samples also
						// average below 500 does the machine return to IDLE and set startFlag to
						// DECODEOK.
						for (pos = i - 20; pos <= i; pos++) {
							tempaver = tempaver + Math.abs(indata[pos]);
						}
						tempaver = tempaver / 21;
						if (tempaver < ThredShould) {
							STATUS = IDLE;
							IdleCount = 0;
							startFlag = DECODEOK;
						}
						return 1;
					}
				}
			}
		} else {
			// 平均电平大于等于阀值的情况
			if (STATUS == IDLE) {
				tempaver = 0;
				// Skips detection when fewer than 21 samples lie behind i.
				if (i - 20 < 0)
					return 1;
				for (pos = i - 20; pos <= i; pos++) {
					tempaver = tempaver + Math.abs(indata[pos]);
				}
				tempaver = tempaver / 21;
				if (tempaver < ThredShould) {
					return 1;
				} else {
					STATUS = START;
					startPoint = i;
				}
			}
			if (STATUS == START) {
				// START and DELAY1 each wait 70 samples after startPoint, then require the last 20
				// samples to average at least 500. A burst must therefore stay loud for about 140
				// samples before the threshold is measured, and a failed check returns the machine
				// to IDLE.
				if (i < startPoint + 70) {
					return 1;
				}
				tempaver = 0;
				for (pos = i - 19; pos <= i; pos++) {
					tempaver = tempaver + Math.abs(indata[pos]);
				}
				tempaver = tempaver / 20;
				if (tempaver < ThredShould) {
					STATUS = IDLE;
					return 1;
				} else {
					STATUS = DELAY1;
					startPoint = i;
				}
			}
			if (STATUS == DELAY1) {
				if (i < startPoint + 70) {
					return 1;
				}
				tempaver = 0;
				for (pos = i - 19; pos <= i; pos++) {
					tempaver = tempaver + Math.abs(indata[pos]);
				}
				tempaver = tempaver / 20;
				if (tempaver < ThredShould) {
					STATUS = IDLE;
					return 1;
				} else
					STATUS = DELAY2;
				startPoint = i;
			}

		}

		// After 53 more samples, the filtered values since startPoint are split against the
		// current average. If both sides have at least 15 samples, the mean of all of them becomes
		// the new threshold.
		if (STATUS == DELAY2 && i >= startPoint + 53) {
			totalzero = 0;
			totalone = 0;
			squre = 0;
			zeroCount = 0;
			oneCount = 0;
			for (pos = startPoint; pos <= i; pos++) {
				if (filter[pos] > average) {
					totalzero = totalzero + filter[pos];
					squre = squre + filter[pos];
					zeroCount = zeroCount + 1;
				} else {
					totalone = totalone + filter[pos];
					squre = squre + filter[pos];
					oneCount = oneCount + 1;
				}
			}

			if (zeroCount >= 15 && oneCount >= 15) {
				squre = squre / (zeroCount + oneCount);
				average = squre;
				// Decoding starts only when the threshold is positive. Otherwise DELAY2 repeats
				// the measurement on the next sample over a longer window.
				if (average > 0) {
					STATUS = SINGLE;
					startFlag = DECODING; // 0：未解码，1：解码中，2：解码完成且成功，3：解码错误
					logger.error("average=" + average);
				}
			}
		}

		// output filter[i]
		if (filter[i] > average)
			return 0;
		else
			return 1;
	}

	/**
	 * byte to 1 0
	 * 
	 * @param mysbyte
	 *            原始数据
	 * @return 输出数据，byte类型 
	 */
	public byte[] decodebyte(ArrayList<Byte> mysbyte) {
		// Converts per-sample values to bits by run length. A run closes when the opposite value
		// lasts at least SampleDelay/2 samples; shorter opposite runs are absorbed as glitches. A
		// run that never closes emits no bits.
		int count0 = 0;
		int count1 = 0;
		int len = mysbyte.size();
		// Capacity len/6 assumes about six or more samples per bit; bits beyond it are dropped by
		// the bounds checks below.
		byte outbyte[] = new byte[len / 6];
		byte temp0, temp1;
		temp0 = 0;
		temp1 = 1;
		int bytecount = 0;
		// Scanning starts at index 4 with four samples already counted as ones, so the stream is
		// treated as opening inside a run of ones.
		count1 = 4;
		int i;
		for (i = 4; i < len; i++) {
			if (mysbyte.get(i) == 0) {
				if (count1 >= (SampleDelay / 2)) {
					int j2;
					for (j2 = i + 1; j2 < len; j2++) {
						if (mysbyte.get(j2) != 0)
							break;
					}
					if (j2 - i < (SampleDelay / 2))// 连续个数过少，判断为数据错误，不作为0
					{
						count1++;
						continue;
					} else {
						count0++;
					}
					if (count1 != 0) {
						// The run length is rounded to whole bits: at 8000 Hz and 1200 baud, 13
						// samples give (15600 + 4000) / 8000 = 2 ones.
						int t1 = (int) ((count1 * DataFrequency * 1.0 + SampleFrequency
								* 1.0 / 2) / (SampleFrequency));											
						if (t1 != 0)
							for (int p = 0; p < t1; p++) {
								if (bytecount < outbyte.length)
								{
									outbyte[bytecount] = temp1;
									bytecount++;
								}
							}
						count1 = 0;
					}
				} else
					count0++;
			}
			// Mirrors the zero branch with the two values swapped.
			if (mysbyte.get(i) == 1)
			{
				if (count0 >= (SampleDelay / 2)) {
					int j;
					for (j = i + 1; j < len; j++) {
						if (mysbyte.get(j) == 1) {
						} else
							break;
					}
					if (j - i < (SampleDelay / 2))// 连续个数过少，判断为数据错误，不作为1
					{
						count0++;
						continue;
					} else {
						count1++;
					}
					if (count0 != 0) {
						int t0 = (int) ((count0 * DataFrequency * 1.0 + SampleFrequency
								* 1.0 / 2) / (SampleFrequency));											
						if (t0 != 0)
							for (int q = 0; q < t0; q++) {
								if (bytecount < outbyte.length)
								{
									outbyte[bytecount] = temp0;
									bytecount++;
								}
							}
						count0 = 0;
					}
				} else
					count1++;
			}

		}
		byte out[] = new byte[bytecount];
		for (i = 0; i < bytecount; i++)
			out[i] = outbyte[i];
		return out;
	}

	/**
	 * byte(array) to hex
	 * 
	 * @param inbyte
	 *            输入字节数据
	 * @return 转化结果，string类型
	 */
	public String getrecdata(byte[] inbyte) {

		String recv = "";
		String hex = "";
		int len = inbyte.length;
		int CT_count1 = 0;
		int CT_count01 = 0;
		byte onebyte = 0;
		int i = 0;
		// Reads serial frames: a 0 start bit, eight data bits least significant first, then one
		// skipped stop bit. Ones between frames are idle.
		while (i < len) {
			// to get one data frame
			if (inbyte[i] == 0) {
				// get a byte data
				if (CT_count1 >= 20) {
					// Twenty or more ones before a start bit mark a gap, so bytes decoded before
					// it are discarded and only the last burst is returned.
					recv = "";
					onebyte = 0;
				}
				CT_count1 = 0;
				i++;
				for (int k = 0; k < 8; k++) {
					// A frame cut off by the end of input is dropped, and the bytes completed so
					// far are returned.
					if (i < len)
						;
					else
						return recv;
					// Each bit enters at bit 7 while earlier bits shift down, so the first bit
					// ends in bit 0; data bits 1,0,0,0,0,0,1,0 give 0x41.
					onebyte = (byte) ((onebyte >> 1) & 0x7F);
					onebyte = (byte) (onebyte | (byte) ((inbyte[i] << 7) & 0x80));

					if (inbyte[i] == 1)
						CT_count1++;
					else
						CT_count1 = 0;
					i++;
				}
				i++;// 计数到结束符上面
				hex = Util.toHex(onebyte);
				recv = recv + hex;
			} else {
				CT_count1++;
				i++;
			}
		}
		return recv;
	}


	/**
	 * 输入指定长度语音数据
	 * 
	 * @param :samplebuffer,语音数据
	 *            length 数据长度，最大STORELENGTH * 2
	 * @return:boolean
	 */
	public boolean inputsample(byte[] samplebuffer, int length) {

		// Each sample takes two bytes, so an odd count is rejected; more than STORELENGTH*2 bytes
		// would overrun storebuffer.
		if (length%2 != 0) {
			Log.d("elvotro", "input length err");
			return false;
		}
		if (length <= (STORELENGTH * 2)) {
			for (int i = 0; i < length; i = i + 2) {
				inputVolume.storebuffer[i / 2] = TypeConversion.bytesToShort(
						samplebuffer, i);
			}
			inputVolume.lenth = length / 2;
			// Marks the block ready for getsamples; another call before getsamples runs replaces
			// it.
			InDataPrepare = true;
		} else {
			Log.d("elvotro", "input length too long");
			return false;
		}
		return true;
	}

	/**
	 * Removes and returns the oldest queued outcome, or null when the queue is empty.
	 */
	public DecodeList GetFskData() {
		if (this.DecodeArrayList.size() > 0) {
			DecodeList returndecoderesult = this.DecodeArrayList.get(0);
			this.DecodeArrayList.remove(0);
			return returndecoderesult;
		} else
			return null;
	}

	public int getsamples() {	

		// 输入语音的填充 和 数据向前移位
		int length = lastdeclength + 80;// +80使每次循环位置向前移动
		// Spins until inputsample supplies a block; the flag is cleared below, so each block is
		// processed once.
		while (InDataPrepare == false) {
		}

		// The last 80 samples, products and filter outputs move to the front, giving decode the
		// history it reads back across the block boundary.
		System.arraycopy(samples, length - 80, samples, 0, 80);
		System.arraycopy(inputVolume.storebuffer, 0, samples, 80,
				inputVolume.lenth);

		System.arraycopy(multResult, length - 80, multResult, 0, 80);
		System.arraycopy(filter, length - 80, filter, 0, 80);
		// A start point inside the carried tail moves with it: with a previous block of 1000
		// samples, length is 1080, so 1050 becomes 80 - 30 = 50.
		if (startPoint >= length - 80)
			startPoint = 80 - (length - startPoint);
		length = 80 + inputVolume.lenth;
		lastdeclength = inputVolume.lenth;
		InDataPrepare = false;

		// 判断是否解码开始
		for (int j = 80; j < length; j++) {
			// A finished outcome is queued on the next iteration, and that sample is not passed to
			// decode.
			if (DecodeFlag == DECODEOK
					|| DecodeFlag == DECODEERR) {
				DecodeList decodelist = new DecodeList();
				decodelist.DecodeList_flag = DecodeFlag;
				if (DecodeFlag == DECODEOK) {
					decodelist.DecodeList_result = Util
							.HexToBin(DecodeResult);
				} else
					decodelist.DecodeList_result = null;
				DecodeArrayList.add(decodelist);
				DecodeFlag = WAIT;
			} else {

				out[j] = decode(filter, multResult, samples, j);

				// 解码开始
				if (startFlag == DECODING) {
					DecodeFlag = DECODING;
					Decodebit.add(out[j]);
				}

				if (startFlag == DECODEOK) {
					int ti;
					// SampleDelay*2 trailing zeros close the final run of ones, which decodebyte
					// would not emit otherwise.
					for (ti = 0; ti < SampleDelay * 2; ti++)
						Decodebit.add((byte)0);
					Decodebuffer = getrecdata(decodebyte(Decodebit));
					logger.debug("recv fskbuf=" + Decodebuffer);
					// Resetting average and startFlag lets decode measure a fresh threshold for
					// the next burst.
					average = 0;
					Decodebit.clear();
					startFlag = WAIT;

					byte[] FskData = Util.HexToBin(Decodebuffer);
					// Only frames of at least 10 bytes whose first byte is 0x6D are checked;
					// nothing is queued for other frames.
					if ((FskData.length >= 5 + 5)
							&& (FskData[0] == (byte) 0x6D)) {
						if (CheckMAC(FskData) == true)
						{
							Decodebuffer = "";
							DecodeFlag = DECODEOK;
							logger.debug("recv data=" + DecodeResult);
						}
						else {
							Decodebuffer = "";
							DecodeResult = null;
							DecodeFlag = DECODEERR;
						}

					}
				}
			}
		}

		return DecodeFlag;
	}

	private Boolean CheckMAC(byte[] buffer) {
		int i = 0;
		int headaddr = 0;
		byte FskMac = 0;
		int validLength = 0;
		// Bytes 1 and 2 give the payload length, high byte first. A frame is a header byte, two
		// length bytes, the payload and one check byte, so it needs validLength+4 bytes.
		validLength = Util.UnB(buffer[1]) * 256 + Util.UnB(buffer[2]);
		if ((validLength + 4) > buffer.length)
			return false;
		// The check byte is the XOR of every byte before it; with validLength 6, bytes 0 to 8 are
		// XORed and compared with byte 9.
		for (i = 0; i < validLength + 2 + 1; i++) {
			FskMac = (byte) (FskMac ^ buffer[i]);
		}
		if (FskMac == buffer[i]) {
			// DecodeResult receives the whole frame, check byte included, as hex, which getsamples
			// converts back to bytes when queuing.
			DecodeResult = Util.BinToHex(buffer, headaddr, i + 1 - headaddr);
			return true;
		} else
			return false;
	}

}

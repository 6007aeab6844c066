/*
 * Demodulates FSK audio from 16-bit PCM blocks into checked data frames. inputsample and
 * getsamples pass one block at a time through a single slot guarded by InDataPrepare and
 * wait/notifyAll. getsamples runs each sample through the decode state machine, which returns the
 * spacing between zero crossings. When a burst ends, decodebyte turns those spacings into bits,
 * getrecdata frames the bits into bytes, and CheckMAC validates the frame. Each accepted frame is
 * queued for GetFskData. setSamplePara must run first, because it allocates every sample buffer.
 */
package elvotro.ftfcoder;

import android.util.Log;

import com.a3650.fsk.conversion.FskCodeParams;
import com.a3650.fsk.lib.Logger;
import com.a3650.fsk.lib.TypeConversion;

import elvotro.fskcoder.Util;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class decode {
	Logger logger = new Logger(decode.class);

		static final int Divisor = 1;

		/**
		 * States of decode: IDLE waits for signal, START and DELAY1 confirm it and set the
		 * threshold, and SINGLE measures zero crossings.
		 */
		static final int IDLE = 0;	
		static final int START = 1;
		static final int SINGLE = 2;
		static final int DELAY1 = 3;
		static final int DELAY2 = 4;
		static final int DELAY3 = 5;

		/**
		 * Values of flag: SINGLESTART while crossing intervals are being collected, SINGLEEND once
		 * the burst is over.
		 */
		static final int SINGLENONE = 0;
		static final int SINGLESTART = 1;
		static final int SINGLEEND = 2;
		/**
		 * Values of DecodeFlag and DecodeList_flag.
		 */
		public static final int WAIT=0;
		public static final int DECODING=1;
		public static final int DECODEOK=2;
		public static final int DECODEERR=3;
		public static String  ErrDesc ="";
		
		/**
		 * One block of samples written by inputsample; lenth counts samples, not bytes.
		 */
		public class VolumeBuff
		{
			public short  []   storebuffer;
			public int	lenth;
		}
		
		public class DecodeList
		{
			public byte	[]DecodeList_result; 
			public int	DecodeList_flag;
		}       
		/**
		 * Queue of finished frames, appended by getsamples and taken from the front by GetFskData.
		 */
		private ArrayList<DecodeList> DecodeArrayList  = new ArrayList<DecodeList>();  
		
		/**
		 * Capacity of one block in samples, set by setSamplePara.
		 */
		public static int STORELENGTH ;
		VolumeBuff inputVolume;
		public String DecodeResult="";
		public int DecodeFlag=0;
		/**
		 * True while a block written by inputsample waits for getsamples to take it.
		 */
		public Boolean InDataPrepare=false;
		
	    /**
	     * Lowest amplitude threshold allowed; ThredShould starts here and is reset to it after
	     * each burst.
	     */
	    static final double ThredShouldint=500;
		static double ThredShould=ThredShouldint;
		private static int DataFrequency=1000;
		private static int DSampleFrequency=8000; 
		
		private static int F0SamplePoint=2;//compare point 
		private static int F1SamplePoint=4;
		private static int F0SampleMaxPoint=3;
		private static int F0SampleMinPoint=1;
		private static int F1SampleMaxPoint=5;
		private static int F1SampleMinPoint=3;
		private static final int  CriticalPointORG=3;
		/**
		 * A crossing interval longer than this many samples counts as the 1 tone and a shorter one
		 * as the 0 tone; an interval exactly equal is settled by its neighbours.
		 */
		private static int  CriticalPoint=3; 
		/**
		 * Half a period of the F0 tone, in samples.
		 */
		private static int  HighFPoint=2;
		private static final int End_CriticalPointORG=50; 
		/**
		 * An interval at or above this length ends bit conversion in decodebyte.
		 */
		private static int  End_CriticalPoint=50;         
		/**
		 * The state, startPoint, flag and ThredShould are static, so every instance shares them.
		 */
		static int STATUS=IDLE;
		/**
		 * Working buffer: 80 samples carried over from the previous block, followed by the current
		 * block.
		 */
		private short sv[] ;
		static  int startPoint; 
		static int flag = SINGLENONE;
		/**
		 * Crossing intervals collected during one burst.
		 */
		private ArrayList<Byte> Decodebit = new ArrayList<Byte>();	
		private ArrayList<Byte> outbit = new ArrayList<Byte>(); 
		/**
		 * Decoded frame bytes; bufferlength gives how many are valid.
		 */
		public byte[] Decodebuffer=new byte[1024];
		public int bufferlength=0;
		private byte out[] ;
		/**
		 * Sample count of the previous block, used to locate its last 80 samples in sv.
		 */
		private int lastdeclength;
		
	    long average = 0;  
	    double ZeroPositon = 0;
	    long tempaver=0;
	    long totalzero=0;
	    long totalone=0;
	    long squre=0;
	    DataOutputStream osw;
	    FileOutputStream fos;

	    /**
	     * pzc counts consecutive same-sign samples and delaycount counts loud samples seen in
	     * IDLE.
	     */
	    int pzc,tl=0,tk=0,delaycount=0;
	    int p;


	    public synchronized void setSamplePara(FskCodeParams fp)
	    {
	    	
	    	DSampleFrequency = fp.getSampleF();
	    	logger.error( "current decode frequency="+DSampleFrequency);
	    	DataFrequency = fp.getBoundRate();
	 		// Scales the 8000 Hz limits to the sample rate in integer math; for example, at 44100
	 		// Hz CriticalPoint = 3*44100/8000 = 16 and End_CriticalPoint = 275.
	 		CriticalPoint=CriticalPointORG * DSampleFrequency/8000;  
	 		End_CriticalPoint=End_CriticalPointORG *DSampleFrequency/8000;   
	    	HighFPoint = DSampleFrequency/fp.getF0()/2;
	    	// Byte size halved to get 16-bit samples, plus 100 spare; sv and out add room for the
	    	// 80 carried-over samples.
	    	STORELENGTH = fp.getBufferSizeInBytes()/2 + 100;	//max length in word
	    	inputVolume = new VolumeBuff();
	    	inputVolume.storebuffer = new short[STORELENGTH];
	    	sv =  new short[STORELENGTH +80];       
	    	out= new byte[STORELENGTH+80];
	    	lastdeclength = 0;	// the new sv holds no earlier block
	    	DecodeFlag = WAIT;
	    }
	    
	/**
	 * Handles sample i of indata and returns a crossing interval in samples, or 0. It reads back
	 * as far as indata[i-20], and getsamples calls it only from index 80.
	 */
	public byte decode(short []indata,int i)    {
				
		    if(STATUS==IDLE) 
		    {
		    	// A cheap 3-sample average check first; the 21-sample average runs only when this
		    	// one passes.
		    	if((java.lang.Math.abs(indata[i-2])+java.lang.Math.abs(indata[i-1])+java.lang.Math.abs(indata[i]))/3<ThredShould)
		    		return 0;
		    	tempaver=0;
		    	if(i-20 < 0) 
		    		return 0;
		 	  for(p=i-20;p<=i;p++) 
    		  {
    			  tempaver+= java.lang.Math.abs( indata[p]); 
    		  }
		 	  tempaver /= 21;
		 	  if(tempaver <ThredShould)
		 		  	return 0;
			    // Signal must persist for 100 loud samples before START. A run of 30 samples
			    // without a sign change restarts the count, so a steady offset cannot trigger it.
			    if(delaycount< 100)
			    {
			    	// The difference is smaller than the sum of magnitudes only when both samples
			    	// have the same sign, that is, no crossing.
			    	if(java.lang.Math.abs(indata[i]-indata[i-1]) < java.lang.Math.abs(indata[i-1])+java.lang.Math.abs(indata[i]))
			       {
			    		pzc++;
			    		if(pzc>=30)
			    			delaycount=0;
		    			
			    	}
			    	else
			    	{
			    		pzc=0;
			    	}
			    	delaycount++;
			    }
			    else {
			    		STATUS=START; 
			    		startPoint = i; 
			    	 }
			    return 0;
		    }
		   
		   if(STATUS == START)
		   {
	            // Waits 10 samples, then requires the 10-sample average to stay above the
	            // threshold.
	            if(i<startPoint+10)
	            	return 0;
			    tempaver=0; 
	 		  for(p=i-9;p<=i;p++) 
	 		  {
	 			  tempaver+= java.lang.Math.abs( indata[p]); 
	 		  }
		 	  tempaver /= 10;
		 	  if(tempaver <ThredShould) 
		 	  {
		 		  STATUS = IDLE;
		 		  delaycount=0;
		 		  pzc=0;
			 	  return 0; 
		 	  }
	            STATUS = DELAY1;
	            startPoint=i;
	            return 0;
		   }

		   if(STATUS==DELAY1) 
		    {
			   
			    if(i<startPoint+10) 
			    { 
			    	return 0; 
			    }
			    if(i==startPoint+10)
			    {
			    	// derive the threshold from the signal swing just after the start
			    	short  max=0,min=0;
			    	
					// max starts at 0 and min at 0, so the swing always includes zero.
					for(int m=startPoint+2;m<=startPoint+8;m++) 
			  		{
						if(max <=indata[m]) max=indata[m]; 
		    	 		if(min > indata[m]) min=indata[m]; 
			  		}
					 
					// The threshold becomes 2% of the peak-to-peak swing, floored at 500; for
					// example, a swing of -20000 to 20000 gives 800, while ±12000 gives 480, which
					// is raised to 500.
					ThredShould = java.lang.Math.abs(max -min ) *0.02;
					if(ThredShould<ThredShouldint) 
						ThredShould = ThredShouldint;
			    	return 0; 
			    }
			    tempaver=0; 
			  for(p=i-9;p<=i;p++) 
			  {
				  tempaver+= java.lang.Math.abs( indata[p]); 
			  }
	 	  		tempaver /= 10;
	 	  		if(tempaver <ThredShould)
	 	  		{	
	 	  			STATUS = IDLE;
	 	  			delaycount=0;
	 	  			pzc=0;
	 	  			return 0; 
	 	  		}
	 	  		else
	 	  		{
	 	  			// Signal confirmed: crossing measurement starts, and ZeroPositon holds the
	 	  			// reference point for the first interval.
	 	  			STATUS = SINGLE;
	 	  			flag = SINGLESTART;
	 	  			startPoint=i;
	 	  			ZeroPositon = i; 
	 	  			return 0; 
	 	  		}
		    }
		      
		   if(STATUS==SINGLE)  //get single data
		   {
			    // More than 60 samples without a crossing ends the reception. flag = SINGLEEND tells
			    // getsamples to decode the collected intervals.
			    if((i-ZeroPositon )>60) //i-id_start>60 is too long for a bit  
			    {
			    	   	 STATUS = IDLE;
			    		 pzc=0;
			    		 delaycount=0;
			    		 flag=SINGLEEND;
			    		 ThredShould = ThredShouldint;
			    		 Log.d("elvotro", "from SINGLE into IDLE__"+i+"    indata="+indata[i]+"   THreadShould="+ThredShould + 
			    				 "   level average="+tempaver); 
			    	// The final gap is returned while flag is already SINGLEEND, so getsamples
			    	// does not add it to Decodebit.
			    	return (byte)(i-ZeroPositon); 
			    }
			    tempaver=0;
			    // A quiet 3-sample window ends the burst only if the 21-sample average is quiet
			    // too; otherwise the sample is skipped.
			    if((java.lang.Math.abs(indata[i-2])+java.lang.Math.abs(indata[i-1])+java.lang.Math.abs(indata[i]))/3<ThredShould)
	    		{
	    			 	for(p=i-20;p<=i;p++) 
	    		  		{
	    					  tempaver+= java.lang.Math.abs( indata[p]); 
	    		  		}
	    				  tempaver /= 21;
	    				  if(tempaver <ThredShould)
	    				  {	
	    					  STATUS = IDLE;
	    					  delaycount=0;
	    					  pzc=0;
	    					  flag=SINGLEEND;
	  			    		 	ThredShould = ThredShouldint;
	    				  }
	    				  return 0;
	    		}
	    		else {
	                // zero crossing: interpolate its position and return the distance to the previous one
	                if(java.lang.Math.abs(indata[i]-indata[i-1]) >= java.lang.Math.abs(indata[i]+indata[i-1])) {
			    			 // Fractional crossing position; for example, previous 300 and current
			    			 // -100 give i+0.75. If the last crossing was at i-3.5, the gap is
			    			 // 4.25, and adding 0.5 before the byte cast makes it 4.
			    			 double temp = ( i*1.0+java.lang.Math.abs(indata[i-1]*1.0)/java.lang.Math.abs(indata[i-1]-indata[i])  );
				    		 
		                 	temp = temp-ZeroPositon;
    	                	 ZeroPositon =i*1.0+java.lang.Math.abs(indata[i-1])*1.0/java.lang.Math.abs(indata[i-1]-indata[i]);
		                	return  (byte)((temp+0.5 ) );
	                }
				    else
		            	return 0; 
	    		}
		   } 
		   return 0;               
		} 
	
	/**
	 * Turns crossing intervals into a bit sequence. Consecutive intervals of one class add up into
	 * a run of samples, and each run becomes round(samples*DataFrequency/DSampleFrequency) bits.
	 * The list needs at least two entries.
	 */
	public byte[] decodebyte( ArrayList<Byte> mysbyte)
	{
		int count0=0,count1=0,countlen=0,i=0,len=mysbyte.size();
		
		// The first two intervals seed the 1 run.
		count1=mysbyte.get(0).byteValue()+mysbyte.get(1).byteValue();
		
		for(i=2;i < len;i++)
		{
			// A very long interval flushes the current run, chosen by the preceding interval, and
			// stops the loop.
			if(mysbyte.get(i).byteValue()>=End_CriticalPoint)
			{
				if(mysbyte.get(i-1).byteValue()>= CriticalPoint)
				{
					// Example: at 8000 Hz and 1000 baud a bit lasts 8 samples, so a run of 20
					// samples gives 2.5+0.5, which is 3 bits.
					countlen=(int)(count1*1.0*DataFrequency/DSampleFrequency+0.5);
					count1=0;
					for(int j=0;j<countlen;j++)
						outbit.add((byte)1);
				}
				else 
				{
					countlen=(int)(count0*1.0*DataFrequency/DSampleFrequency+0.5);
					count0=0;
					for(int j=0;j<countlen;j++)
						outbit.add((byte)0);
				}
					
		
				i = len;		
			}
			else if(i == (len-1))
			{
				// The last interval joins the run of the class before it, and that run is flushed.
				if(mysbyte.get(i-1).byteValue()>= CriticalPoint)
				{
					count1+=mysbyte.get(i).byteValue();
					countlen=(int)(count1*1.0*DataFrequency/DSampleFrequency+0.5);
					count1=0;
					for(int j=0;j<countlen;j++)
						outbit.add((byte)1);
				}
				else 
				{
					count0+=mysbyte.get(i).byteValue();
					countlen=(int)(count0*1.0*DataFrequency/DSampleFrequency+0.5);
					count0=0;
					for(int j=0;j<countlen;j++)
						outbit.add((byte)0);
				}
			}
			else if(mysbyte.get(i).byteValue()==CriticalPoint)
			{
				// An interval equal to CriticalPoint joins its neighbours' class when both agree.
				if(mysbyte.get(i-1).byteValue()<CriticalPoint && mysbyte.get(i+1).byteValue()<CriticalPoint)
				{
					count0+=mysbyte.get(i).byteValue();
				}
				else if(!(mysbyte.get(i-1).byteValue()<CriticalPoint) && !(mysbyte.get(i+1).byteValue()<CriticalPoint)) 
				{
					count1+=mysbyte.get(i).byteValue();
				}
				else if(mysbyte.get(i-1).byteValue()>=CriticalPoint && mysbyte.get(i+1).byteValue()<CriticalPoint)
				{
					// A 1-to-0 switch inside this interval: HighFPoint samples end the 1 run and
					// the rest start the 0 run.
					count1+=HighFPoint;
					count0 = CriticalPoint -HighFPoint;
					countlen=(int)(count1*1.0*DataFrequency/DSampleFrequency+0.5);
					count1=0;
					for(int j=0;j<countlen;j++)
						outbit.add((byte)1);
				}
				else 
				{
					// A 0-to-1 switch: CriticalPoint-HighFPoint samples end the 0 run and
					// HighFPoint samples start the 1 run.
					count0 += CriticalPoint -HighFPoint;
					count1 = HighFPoint;
					countlen=(int)(count0*1.0*DataFrequency/DSampleFrequency+0.5); 
					count0 = 0;	
					for(int j=0;j<countlen;j++)
						outbit.add((byte)0);
				}
			}
			else if(mysbyte.get(i).byteValue() > CriticalPoint)
			{
				// A long interval after a short one flushes the 0 run.
				if(mysbyte.get(i-1).byteValue()<CriticalPoint)
				{
					countlen=(int)(count0*1.0*DataFrequency/DSampleFrequency+0.5);
					count1+=mysbyte.get(i).byteValue();
					count0=0;
					for(int j=0;j<countlen;j++)
						outbit.add((byte)0);
				}
				else 
					count1+=mysbyte.get(i).byteValue();
			}
			else 
			{
				// A short interval after one longer than CriticalPoint flushes the 1 run; after an
				// interval exactly equal, nothing is flushed.
				if(mysbyte.get(i-1).byteValue()>CriticalPoint)
				{
					countlen=(int)(count1*1.0*DataFrequency/DSampleFrequency+0.5);
					count0+=mysbyte.get(i).byteValue();
					count1=0;
					for(int j=0;j<countlen;j++)
						outbit.add((byte)1);
				}
				else
					count0+=mysbyte.get(i).byteValue();
			}
		}
		// outbit is a field, so it is copied out and cleared for the next burst.
		byte []output= new byte[outbit.size()];

		int bytecount = outbit.size();
		for(i=0;i<bytecount;i++)
			output[i] = outbit.get(i).byteValue();		
		outbit.clear();
		         
		return output;
	}
	
/**
 * Frames bits into bytes, each as one 0 start bit, 8 data bits sent low bit first, and one stop
 * bit. It fills Decodebuffer and bufferlength and returns Decodebuffer itself.
 */
public byte[] getrecdata(byte[] inbyte)
{
    int len = inbyte.length;
    int i,k;
    byte  onebyte =0,pp;
    int    CT_count1=0;
    bufferlength=0;
    for(i=0;i<len;)
    {
    	pp=inbyte[i];
        if( inbyte[i]==0 )
        {
            // A start bit after 20 or more 1s, an idle mark, restarts the frame from byte 0.
            if( CT_count1 >= 20 )
            {
                bufferlength=0;
                onebyte = 0;
            }
            CT_count1 = 0;
            i++;
            for( k=0; k<8 ; k++ )
            {
            	// A byte cut short by the end of input is not stored.
            	if(i>=len)//input ends inside a byte
            		return Decodebuffer;
                // Shifts right with bit 7 masked off so the sign does not spread, then puts the
                // new bit in bit 7; bits 1,0,0,0,0,0,1,0 give 0x41.
                onebyte = (byte)((onebyte >>1) & 0x7f);
                onebyte = (byte)(onebyte | ((inbyte[i] << 7) & 0x80)); 
                if(inbyte[i]==1 )
                    CT_count1++;
                else
                	CT_count1 = 0;
                i++;                
            } 
            // The stop bit only feeds the ones count; its value is not checked.
            if(i<len)
            {
                if(inbyte[i]==1 )
                    CT_count1++;
                else
                	CT_count1 = 0;
            }
            i++;
            // Bytes past 1024 are dropped.
            if(bufferlength < Decodebuffer.length)
            {
                Decodebuffer[bufferlength]= onebyte;
                bufferlength++; 
            }
        }
        else
        {
            CT_count1++;
            i++;
        }   
    }

    return Decodebuffer; 
}

/**
 * Copies an even number of bytes as 16-bit samples into the single slot, waiting while getsamples
 * has not taken the previous block. Returns false on odd or oversized input or on interrupt.
 */
public synchronized boolean inputsample(byte [] samplebuffer,int len)
{
	int i;
	if(len % 2 != 0)//for 16 bit
		return false;
	if(len > (STORELENGTH*2))
		return false;
	// a block that getsamples has not taken yet is not overwritten
	while(InDataPrepare)
		try { wait(); } catch (InterruptedException e) { return false; }
	for(i=0;i<len;i+=2)
	{
		inputVolume.storebuffer[i/2]=TypeConversion.bytesToShort(samplebuffer, i);
	}
	inputVolume.lenth =len/2;
	InDataPrepare = true;
	notifyAll();
	return true;
}

    /**
     * Takes the oldest queued frame, or returns null when none is queued.
     */
    public DecodeList GetFskData()
      {
      	DecodeList returndecoderesult;
      	if(DecodeArrayList.size() > 0)
      	{
      		returndecoderesult = DecodeArrayList.get(0);
      		DecodeArrayList.remove(0);
      		return returndecoderesult;
      	}
      	else
      		return null;
      }
    /**
     * Consumer side: waits for a block, shifts it into sv behind the 80-sample tail, and decodes
     * outside the lock, so inputsample can refill the slot meanwhile.
     */
    public void getsamples( )
    {
    		int length = 0;
			synchronized (this) {
			// Waits until inputsample marks a new block ready.
			while(!InDataPrepare)
				try { wait(); } catch (InterruptedException e) { return; }
			// End of the previous data in sv. On the first call lastdeclength is 0, so sv[0..80)
			// is copied onto itself.
			length = lastdeclength + 80;
			
			// keep the last 80 samples of the previous block in front of the new one
			System.arraycopy(sv, length-80, sv, 0, 80);
			System.arraycopy(inputVolume.storebuffer, 0, sv, 80, inputVolume.lenth); 
			
			// Positions within the carried tail are moved to the front; for example, with length
			// 1080, startPoint 1050 becomes 50.
			if(startPoint>=length-80)
				startPoint=80-(length-startPoint);
			if(ZeroPositon>=length-80)
				ZeroPositon=80-(length-ZeroPositon);
			length = 80 + inputVolume.lenth;
			lastdeclength= inputVolume.lenth;
			InDataPrepare=false;
			notifyAll();
			}
			{
				int j;
				for(j=80;j<length;j++)
				{
					out[j] = decode( sv,j );
					if(flag==SINGLESTART)
					{
							DecodeFlag = DECODING;
							if(out[j]!=0) Decodebit.add(out[j]);
					
					}
					
					if(flag==SINGLEEND) //reception finished
					{
				        // Three or fewer intervals are treated as noise and dropped.
				        if(Decodebit.size() <= 3){
				        	bufferlength=0;
				        	DecodeResult = null;
							average = 0;
							Decodebit.clear();
							flag = SINGLENONE;
							DecodeFlag = WAIT;
							ThredShould = ThredShouldint;
					        }
				        else{
				            
				            // Decodebit is passed to decodebyte and the result to getrecdata,
				            // which returns the same Decodebuffer array.
				            Decodebuffer=getrecdata( decodebyte( Decodebit));
							logger.debug("recv fskbuf="+ Util.BinToHex( Decodebuffer,0,bufferlength) );
							average = 0;
							Decodebit.clear();
							flag = SINGLENONE;
				         
				            // A frame is checked only with at least 10 bytes and 'm' as its first
				            // byte; otherwise nothing is queued.
				            if(bufferlength >= 10)//1+1+1+7=10
				            {
				              if(Decodebuffer[0] == 'm')//start flag
				              {
				                  if(CheckMAC( Decodebuffer))
				                  {
				                	bufferlength = 0;
									DecodeFlag = DECODEOK;
									logger.debug("recv data=" + DecodeResult);
				                  }
				                  else
				                  {
				                      logger.error("校验和错误 ");
				                      bufferlength = 0;
				                      DecodeResult =null;
  									  DecodeFlag=DECODEERR;
				                  }
				                  DecodeList decodelist = new DecodeList();
				                  decodelist.DecodeList_flag = DecodeFlag;
				                  if(DecodeFlag == DECODEOK)
				                	  decodelist.DecodeList_result =  Util.HexToBin(DecodeResult);
				                  else
				                	  decodelist.DecodeList_result = null;
				                  DecodeArrayList.add(decodelist);
				                  DecodeFlag=WAIT;
				              }
				             }
				        }
				   
					}
					
			}
			}
			
    	
    }
    
     /**
      * Validates the frame at buffer[0]. Bytes 1 and 2 form a length L = byte1*256+byte2; bytes
      * 0..L+2 XOR together must equal byte L+3. On success it sets DecodeResult to the hex form of
      * bytes 0..L+3.
      */
     private Boolean CheckMAC(byte[] buffer)
    {
         byte  FskMac=0;
         int  i=0;
         int  headaddr=0;
         int   validLength=0;

         validLength = Util.UnB( buffer[headaddr + 1]) *256 + Util.UnB(buffer[headaddr + 2] );
         // Byte L+3 must lie within both the array and the decoded length; for example, L = 7
         // needs bufferlength of at least 11.
         if(headaddr + validLength + 3 >= buffer.length || headaddr + validLength + 3 >= bufferlength)
             return false;
             
         for (i=0; i<validLength+3; i++ )
         {
             FskMac = (byte)(FskMac ^ buffer[headaddr + i]);
         }
         
         if(FskMac == buffer[headaddr + i])
         {
             // i now equals L+3, so L+4 bytes, checksum included, go into DecodeResult.
             DecodeResult = Util.BinToHex( buffer, headaddr, (i+1-headaddr) );
             return true;
         }
         return false;
     }    

}

/*
 * Writes a video stream and audio to the native recorder behind H264Decoder and repairs gaps in
 * the video timing. init resets the counters and opens the recorder, and it must come before
 * recordVideo or recordAudio; close ends the recording. recordVideo keeps its own clock,
 * currentTs, which moves by 67, 67 and 66 per frame, 200 per three frames. Whenever an incoming
 * timestamp is more than 100 ahead of it, copies of skip_frame are written until the gap closes.
 */
package com.VelreRel;

import com.android.VideoCodec.H264Decoder;

public class Record {
	private int gPIC = 0;
	private int gPOC = 0;
	private long preTs = 0;
	private int totalFrameCount = 0;
	private int parameter = 2;
	private long currentTs = 0;
	private boolean isFirst = true;
	private boolean isAddSkip = false;
	
	 /**
	  * Bytes 6 and 7 are overwritten with the low 8 bits of gPIC and gPOC before each copy is
	  * written.
	  */
	 byte[] skip_frame = new byte[]{0x00,0x00,0x00,0x01,0x01,(byte) 0x9a,
				0x04,0x0b,(byte) 0xaf,0x00,0x00,0x03,0x00,0x00,0x03,0x00,0x00,0x03,0x00,0x00,0x03,0x00,0x00,0x03,0x00,0x00,0x03,0x00,0x00,0x03,
				0x00,0x00,0x03,0x00,0x01,0x03};
	
	public Record(){
		
	}
	public void init(String path,int width,int height,int GOP){
		gPIC = 0;
		gPOC = 0;
		preTs = 0;
		totalFrameCount = 0;
		currentTs = 0;
		isFirst = true;
		isAddSkip = false;
		H264Decoder.initRecoder(path, width, height,GOP);
	}
	
	public void recordVideo(byte[] data,long ts){
		// Frames whose byte 4 is 0x67 restart the counters; other frames are dropped, via isFirst,
		// until the first such frame has arrived.
		if(data[4] == 0x67){
			if(isFirst){
				isFirst = false;
			}
			if(preTs == 0){
				totalFrameCount++;
				currentTs = ts;
				H264Decoder.recordVideo(data,data.length);
			}else{
				boolean isSkipFirst = true;
				// Example with steps 67, 67, 66: currentTs 1000 and ts 1250 leave gaps of 250, 183
				// and 116, so three skip frames move currentTs to 1200 before the real frame takes
				// it to 1267.
				while(ts - currentTs > 100){
					if(isSkipFirst){
						gPIC += parameter;
						skip_frame[6] = (byte) gPIC;
						isSkipFirst = false;
					}else{
						skip_frame[6] = (byte) gPIC;
					}
					gPOC += parameter;
					skip_frame[7] = (byte) gPOC;
					totalFrameCount++;
					if(totalFrameCount%3 == 0){
						currentTs += 66;
					}else{
						currentTs += 67;
					}
					H264Decoder.recordVideo(skip_frame,skip_frame.length );
					preTs = preTs + 66;
				}
				totalFrameCount++;
				if(totalFrameCount%3 == 0){
					currentTs += 66;
				}else{
					currentTs += 67;
				}
				H264Decoder.recordVideo(data,data.length);
			}

			gPIC = 0;
			gPOC = 1;
			preTs = ts;

		}else{
			if(!isFirst){
				if(ts - currentTs > 100){
					boolean isSkipFirst = true;
					while(ts - currentTs > 100){
						if(isSkipFirst){
							gPIC += parameter;
							skip_frame[6] = (byte) gPIC;
							isSkipFirst = false;
						}else{
							skip_frame[6] = (byte) gPIC;
						}
						gPOC += parameter;
						skip_frame[7] = (byte) gPOC;
						totalFrameCount++;
						if(totalFrameCount%3 == 0){
							currentTs += 66;
						}else{
							currentTs += 67;
						}
						isAddSkip = true;
						H264Decoder.recordVideo(skip_frame,skip_frame.length );
						preTs = preTs + 66;
					}
					gPOC = gPOC + parameter;
					// The caller's array is modified in place: bytes 6 and 7 get the low bytes of
					// the counters, which wrap past 255.
					data[6] = (byte) gPIC;
					data[7] = (byte) gPOC;
					totalFrameCount++;
					if(totalFrameCount%3 == 0){
						currentTs += 66;
					}else{
						currentTs += 67;
					}
					isAddSkip = false;
					H264Decoder.recordVideo(data,data.length);
					preTs = ts;
				}else{
					if(!isAddSkip){
						gPIC = gPIC + parameter;
					}
					gPOC = gPOC + parameter;
					data[6] = (byte) gPIC;
					data[7] = (byte) gPOC;
					totalFrameCount++;
					if(totalFrameCount%3 == 0){
						currentTs += 66;
					}else{
						currentTs += 67;
					}
					H264Decoder.recordVideo(data,data.length);
					isAddSkip = false;
					preTs = ts;
				}				
			}
			
		}
		
	}
	public void recordAudio(byte data[]){
		H264Decoder.recordAudio(data,data.length);
	}
	
	public void close(){
		H264Decoder.closeRecoder();
	}
}

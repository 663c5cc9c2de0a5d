/*
 * Finds NAL boundaries in H.264 config bytes by their 00 00 00 01 start codes and builds a
 * two-byte AAC config from an ADTS header. Each finder keeps the last four bytes in stage and
 * tests the low four bits of the following byte.
 */
package com.media.tool;

import android.util.Log;

import java.nio.ByteBuffer;

class utils {
	private static String TAG = "MT_utils";
	
	
	private static final int IDR_TYPE = 5;
	private static final int SLICE_TYPE = 1;
	private static final int SPS_TYPE = 7;
	private static final int PPS_TYPE = 8;
	private static final int SEI_TYPE = 6;
	
	public static int findSPSPPSSize(byte[] csd0){
		int pos = 0;
		int stage = 0;
		for(pos = 0; pos < csd0.length; pos++){
			stage = (stage << 8) | csd0[pos];
			if(stage == 0x01){
				byte nextFrame = csd0[pos+1];
				int type = 0;
				type = nextFrame & 0xF;
				if((type == utils.IDR_TYPE) || (type == utils.SLICE_TYPE)){
					// Steps back to the start code's first byte: a slice start code at index 20
					// matches when pos is 23, so 20 is returned.
					pos -= 3;
					Log.d(TAG, "Find NAL "+ type +" after SPS, Pos = " + pos);
					return pos;
				}
			}
		}
		//if can not find, treat the whole buffer as CSD0 and CSD1(?)
		return csd0.length;
	}
	
	public static ByteBuffer findSPSSize(byte[] csd0){
		int pos = 0;
		int stage = 0;
		for(pos = 0; pos < csd0.length; pos++){
			stage = (stage << 8) | csd0[pos];
			if(stage == 0x01){
				byte nextFrame = csd0[pos+1];
				int type = 0;
				type = nextFrame & 0xF;
				if(type == utils.PPS_TYPE){
					pos -= 3;
					Log.d(TAG, "Find NAL "+ type +" after SPS, Pos = " + pos);
					// The buffer covers bytes 0 to pos-1, the part before the PPS start code.
					return ByteBuffer.wrap(csd0, 0, pos);
				}
			}
		}
		//if can not find, treat the whole buffer as CSD0 and CSD1(?)
		return ByteBuffer.wrap(csd0);
	}
	
	public static ByteBuffer findPPSSize(byte[] csd0){
		int pos = 0;
		int backup = 0;
		int stage = 0;
		for(pos = 0; pos < csd0.length; pos++){
			stage = (stage << 8) | csd0[pos];
			if(stage == 0x01){
				byte nextFrame = csd0[pos+1];
				int type = 0;
				type = nextFrame & 0xF;
				
				if(type == utils.PPS_TYPE){
					backup = pos - 3;
				}
				if((type == utils.IDR_TYPE) || ((type == utils.SLICE_TYPE))){
					pos -= 3;
					// The result shares csd0, with position at the PPS start code and limit at the
					// slice start code; with no PPS seen, backup stays 0.
					return ByteBuffer.wrap(csd0, backup, pos - backup);
				}
			}
		}
		return ByteBuffer.wrap(csd0);
	}
	
	
	/*
	 *     0 Main Profile
	 *      1 Low Complexity Profile(LC)
	 *      2 Scalable Sample Rate Profile(SSR)
	 *      3 (reserved)
	 *      object types greater than 4:
	 *      5 SBR
	 *      29 PS */
	public static ByteBuffer retriveCSDfromAACPacket(byte[] s){
		// 0xFF 0xF1 is the ADTS sync word for MPEG-4 audio without CRC; any other header returns
		// null, which callers must handle.
		if((s[0] == (byte)0xFF) && (s[1] == (byte)0xF1)){
			
			int frequency[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
			int channel[] = {0, 1, 2, 3, 4, 5, 6, 8};
			
			int object = ((s[2] >> 6) & 0x3) + 1;
			int sample_idx = (s[2] >> 2) & 0xF; 
			int channel_idx = ((s[2] & 0x1)<<2) | ((s[3]>>6) & 0x3);
			
			

			byte csd[] = new byte[2];
			// Packs a 5-bit object type, a 4-bit sample index and a 4-bit channel config: LC
			// (profile 1, object 2) at 44100 Hz (index 4) in stereo (2) gives 0x12 0x10.
			csd[0] = (byte)(((object & 0x1F) << 3) + ((sample_idx >> 1) & 0x07));
			csd[1] = (byte)(((sample_idx & 1) << 7) + ((channel_idx & 0x0F) << 3));
			
			Log.d(TAG, "Audio samplerate: "+frequency[sample_idx]+" channel: "+channel[channel_idx]);
			
			return ByteBuffer.wrap(csd);
		}
		else{
			Log.e(TAG, "Only Support ADTS AAC now "+s[0]+" "+s[1]);
			return null;
		}
	}
}

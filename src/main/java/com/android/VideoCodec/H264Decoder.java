package com.android.VideoCodec;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The recorder behind com.VelreRel.Record: writes the live H.264 frames (Annex B, 00 00 00 01
 * start code) and PCM audio into one AVI file, the .avi that PlayerActivity plays later.
 * Stream 00 is video "H264" at 15 frames per second (Record paces frames 67, 67, 66 ms);
 * stream 01 is 16-bit mono PCM at 8000 Hz. The header is written at init with zero counts and
 * rewritten with the final counts, together with the idx1 index, at close.
 */
public class H264Decoder {

	private static final String TAG = "H264Decoder";

	private static final int FRAME_RATE = 15;

	private static final int AUDIO_SAMPLE_RATE = 8000;

	private static final int AUDIO_BLOCK_ALIGN = 2;

	/** Size of everything before the first chunk of the movi list. */
	private static final int HEADER_SIZE = 326;

	/** File offset of the "movi" four-cc, which idx1 offsets count from. */
	private static final int MOVI_OFFSET = 322;

	private static final int AVIIF_KEYFRAME = 0x10;

	private static RandomAccessFile file;

	private static ByteArrayOutputStream index;

	private static int width;

	private static int height;

	private static int videoFrames;

	private static long audioBytes;

	private static int maxVideoChunk;

	private static int maxAudioChunk;

	public static synchronized void initRecoder(String path, int w, int h, int gop) {
		if (file != null) {
			closeRecoder();
		}
		width = w;
		height = h;
		videoFrames = 0;
		audioBytes = 0;
		maxVideoChunk = 0;
		maxAudioChunk = 0;
		index = new ByteArrayOutputStream();
		try {
			file = new RandomAccessFile(path, "rw");
			file.setLength(0);
			file.write(header(0));
		} catch (IOException e) {
			Log.e(TAG, "Failed to open recording: " + path, e);
			abort();
		}
	}

	public static synchronized void recordVideo(byte[] data, int len) {
		if (file == null) {
			return;
		}
		// NAL type after the 4-byte start code: an SPS (7) or IDR slice (5) starts a key frame.
		int type = len > 4 ? data[4] & 0x1f : 0;
		boolean key = type == 7 || type == 5;
		if (writeChunk("00dc", data, len, key)) {
			videoFrames++;
			maxVideoChunk = Math.max(maxVideoChunk, len);
		}
	}

	public static synchronized void recordAudio(byte[] data, int len) {
		if (file == null) {
			return;
		}
		if (writeChunk("01wb", data, len, true)) {
			audioBytes += len;
			maxAudioChunk = Math.max(maxAudioChunk, len);
		}
	}

	public static synchronized void closeRecoder() {
		if (file == null) {
			return;
		}
		try {
			long idx1 = file.length();
			byte[] entries = index.toByteArray();
			file.seek(idx1);
			file.write(fourCC("idx1"));
			file.write(le32(entries.length));
			file.write(entries);
			file.seek(0);
			file.write(header(idx1 - MOVI_OFFSET));
			file.close();
		} catch (IOException e) {
			Log.e(TAG, "Failed to finish recording.", e);
		}
		file = null;
		index = null;
	}

	private static boolean writeChunk(String id, byte[] data, int len, boolean key) {
		try {
			long pos = file.length();
			file.seek(pos);
			file.write(fourCC(id));
			file.write(le32(len));
			file.write(data, 0, len);
			// Chunks are padded to an even length.
			if ((len & 1) != 0) {
				file.write(0);
			}
			index.write(fourCC(id));
			index.write(le32(key ? AVIIF_KEYFRAME : 0));
			index.write(le32((int) (pos - MOVI_OFFSET)));
			index.write(le32(len));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to write recording, stopped.", e);
			abort();
			return false;
		}
	}

	private static void abort() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
			}
		}
		file = null;
		index = null;
	}

	/**
	 * RIFF header, hdrl list (avih, video and audio strl) and the movi list header.
	 * @param moviSize size of the movi list from its "movi" four-cc to the end of its last chunk.
	 */
	private static byte[] header(long moviSize) throws IOException {
		long fileLength = file.length();
		ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		int usPerFrame = 1000000 / FRAME_RATE;
		int audioRate = AUDIO_SAMPLE_RATE * AUDIO_BLOCK_ALIGN;

		b.put(fourCC("RIFF")).putInt((int) Math.max(fileLength - 8, HEADER_SIZE - 8)).put(fourCC("AVI "));
		b.put(fourCC("LIST")).putInt(294).put(fourCC("hdrl"));

		b.put(fourCC("avih")).putInt(56);
		b.putInt(usPerFrame);                        // dwMicroSecPerFrame
		b.putInt(maxVideoChunk * FRAME_RATE + audioRate); // dwMaxBytesPerSec
		b.putInt(0);                                 // dwPaddingGranularity
		b.putInt(0x10);                              // dwFlags: AVIF_HASINDEX
		b.putInt(videoFrames);                       // dwTotalFrames
		b.putInt(0);                                 // dwInitialFrames
		b.putInt(2);                                 // dwStreams
		b.putInt(Math.max(maxVideoChunk, maxAudioChunk)); // dwSuggestedBufferSize
		b.putInt(width).putInt(height);
		b.putInt(0).putInt(0).putInt(0).putInt(0);   // dwReserved

		b.put(fourCC("LIST")).putInt(116).put(fourCC("strl"));
		b.put(fourCC("strh")).putInt(56);
		b.put(fourCC("vids")).put(fourCC("H264"));
		b.putInt(0);                                 // dwFlags
		b.putShort((short) 0).putShort((short) 0);   // wPriority, wLanguage
		b.putInt(0);                                 // dwInitialFrames
		b.putInt(1).putInt(FRAME_RATE);              // dwScale, dwRate
		b.putInt(0);                                 // dwStart
		b.putInt(videoFrames);                       // dwLength
		b.putInt(maxVideoChunk);                     // dwSuggestedBufferSize
		b.putInt(-1);                                // dwQuality
		b.putInt(0);                                 // dwSampleSize
		b.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
		b.put(fourCC("strf")).putInt(40);
		b.putInt(40).putInt(width).putInt(height);   // BITMAPINFOHEADER
		b.putShort((short) 1).putShort((short) 24);
		b.put(fourCC("H264"));
		b.putInt(width * height * 3);
		b.putInt(0).putInt(0).putInt(0).putInt(0);

		b.put(fourCC("LIST")).putInt(94).put(fourCC("strl"));
		b.put(fourCC("strh")).putInt(56);
		b.put(fourCC("auds")).putInt(0);
		b.putInt(0);
		b.putShort((short) 0).putShort((short) 0);
		b.putInt(0);
		b.putInt(AUDIO_BLOCK_ALIGN).putInt(audioRate); // dwScale, dwRate: bytes per second
		b.putInt(0);
		b.putInt((int) (audioBytes / AUDIO_BLOCK_ALIGN)); // dwLength in samples
		b.putInt(maxAudioChunk);
		b.putInt(-1);
		b.putInt(AUDIO_BLOCK_ALIGN);                 // dwSampleSize
		b.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
		b.put(fourCC("strf")).putInt(18);
		b.putShort((short) 1).putShort((short) 1);   // WAVE_FORMAT_PCM, mono
		b.putInt(AUDIO_SAMPLE_RATE).putInt(audioRate);
		b.putShort((short) AUDIO_BLOCK_ALIGN).putShort((short) 16).putShort((short) 0);

		b.put(fourCC("LIST")).putInt((int) Math.max(moviSize, 4)).put(fourCC("movi"));
		return b.array();
	}

	private static byte[] fourCC(String id) {
		return id.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	private static byte[] le32(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

}

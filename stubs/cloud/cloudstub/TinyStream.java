// Stands in for: a camera's sensor and encoders. It "captures" a tiny picture and a tone and encodes them
// as a camera does: H.264 Baseline (SPS, PPS, an IDR picture of I_PCM macroblocks every GOP frames, the
// frames between it skipped P pictures) and G.711 A-law at 8 kHz, 20 ms a frame.
package cloudstub;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The camera's encoded media: H.264 access units as NAL units (without start codes) and A-law frames. */
final class TinyStream {

	static final int WIDTH = 64, HEIGHT = 48, FPS = 10, GOP = 10;
	static final String SIZE = WIDTH + "x" + HEIGHT;
	/** Samples (bytes) of one A-law frame: 20 ms at 8 kHz. */
	static final int AUDIO_FRAME = 160;
	static final int AUDIO_RATE = 8000, TONE_HZ = 440;

	private int frame;
	private long sample;

	/** The next video access unit: SPS, PPS and an IDR picture at each GOP start, else one P picture. */
	synchronized List<byte[]> nextPicture() {
		List<byte[]> au = new ArrayList<byte[]>();
		int n = frame++ % GOP;
		if (n == 0) {
			au.add(sps());
			au.add(pps());
			au.add(idr(frame / GOP));
		} else {
			au.add(pSkip(n));
		}
		return au;
	}

	/** The next 20 ms of the tone, A-law encoded. */
	synchronized byte[] nextAudio() {
		byte[] out = new byte[AUDIO_FRAME];
		for (int i = 0; i < out.length; i++, sample++)
			out[i] = alaw((short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * sample / AUDIO_RATE)));
		return out;
	}

	// ---- H.264

	private static byte[] sps() {
		Bits b = new Bits(0x67); // nal_ref_idc 3, type 7
		b.u(8, 66); // profile_idc: Baseline
		b.u(8, 0xc0); // constraint_set0 and 1
		b.u(8, 10); // level_idc 1.0
		b.ue(0); // seq_parameter_set_id
		b.ue(0); // log2_max_frame_num_minus4: frame_num has 4 bits
		b.ue(2); // pic_order_cnt_type 2: output order is decoding order
		b.ue(1); // max_num_ref_frames
		b.u(1, 0); // gaps_in_frame_num_value_allowed_flag
		b.ue(WIDTH / 16 - 1);
		b.ue(HEIGHT / 16 - 1);
		b.u(1, 1); // frame_mbs_only_flag
		b.u(1, 1); // direct_8x8_inference_flag
		b.u(1, 0); // frame_cropping_flag
		b.u(1, 0); // vui_parameters_present_flag
		return b.trailing();
	}

	private static byte[] pps() {
		Bits b = new Bits(0x68); // nal_ref_idc 3, type 8
		b.ue(0); // pic_parameter_set_id
		b.ue(0); // seq_parameter_set_id
		b.u(1, 0); // entropy_coding_mode_flag: CAVLC
		b.u(1, 0); // bottom_field_pic_order_in_frame_present_flag
		b.ue(0); // num_slice_groups_minus1
		b.ue(0); // num_ref_idx_l0_default_active_minus1
		b.ue(0); // num_ref_idx_l1_default_active_minus1
		b.u(1, 0); // weighted_pred_flag
		b.u(2, 0); // weighted_bipred_idc
		b.se(0); // pic_init_qp_minus26
		b.se(0); // pic_init_qs_minus26
		b.se(0); // chroma_qp_index_offset
		b.u(1, 1); // deblocking_filter_control_present_flag
		b.u(1, 0); // constrained_intra_pred_flag
		b.u(1, 0); // redundant_pic_cnt_present_flag
		return b.trailing();
	}

	/** An IDR picture whose macroblocks are sent as raw samples (I_PCM): a gradient that moves with each GOP. */
	private static byte[] idr(int shift) {
		Bits b = new Bits(0x65); // nal_ref_idc 3, type 5
		b.ue(0); // first_mb_in_slice
		b.ue(7); // slice_type: I, all slices
		b.ue(0); // pic_parameter_set_id
		b.u(4, 0); // frame_num
		b.ue(shift & 0xffff); // idr_pic_id
		b.u(1, 0); // no_output_of_prior_pics_flag
		b.u(1, 0); // long_term_reference_flag
		b.se(0); // slice_qp_delta
		b.ue(1); // disable_deblocking_filter_idc
		for (int my = 0; my < HEIGHT / 16; my++) {
			for (int mx = 0; mx < WIDTH / 16; mx++) {
				b.ue(25); // mb_type I_PCM
				b.align();
				for (int y = 0; y < 16; y++)
					for (int x = 0; x < 16; x++)
						b.u(8, 16 + ((mx * 16 + x + my * 16 + y + shift * 8) % 220)); // luma 16..235
				for (int i = 0; i < 2 * 64; i++)
					b.u(8, 128); // Cb and Cr: grey
			}
		}
		return b.trailing();
	}

	/** A P picture whose macroblocks are all skipped: the same picture again. */
	private static byte[] pSkip(int frameNum) {
		Bits b = new Bits(0x41); // nal_ref_idc 2, type 1
		b.ue(0); // first_mb_in_slice
		b.ue(5); // slice_type: P, all slices
		b.ue(0); // pic_parameter_set_id
		b.u(4, frameNum);
		b.u(1, 0); // num_ref_idx_active_override_flag
		b.u(1, 0); // ref_pic_list_modification_flag_l0
		b.u(1, 0); // adaptive_ref_pic_marking_mode_flag
		b.se(0); // slice_qp_delta
		b.ue(1); // disable_deblocking_filter_idc
		b.ue(WIDTH / 16 * (HEIGHT / 16)); // mb_skip_run: every macroblock
		return b.trailing();
	}

	/** An RBSP writer that ends in a NAL unit with emulation prevention bytes. */
	private static final class Bits {
		private final ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		private final int header;
		private int cur, n;

		Bits(int header) {
			this.header = header;
		}

		void u(int bits, int value) {
			for (int i = bits - 1; i >= 0; i--) {
				cur = cur << 1 | (value >> i & 1);
				if (++n == 8) {
					rbsp.write(cur);
					cur = n = 0;
				}
			}
		}

		void ue(int value) {
			int v = value + 1, len = 32 - Integer.numberOfLeadingZeros(v);
			u(len - 1, 0);
			u(len, v);
		}

		void se(int value) {
			ue(value <= 0 ? -2 * value : 2 * value - 1);
		}

		void align() {
			while (n != 0)
				u(1, 0);
		}

		/** rbsp_trailing_bits, then the NAL unit: header byte and the escaped payload. */
		byte[] trailing() {
			u(1, 1);
			align();
			byte[] raw = rbsp.toByteArray();
			ByteArrayOutputStream nal = new ByteArrayOutputStream();
			nal.write(header);
			int zeros = 0;
			for (byte x : raw) {
				if (zeros == 2 && (x & 0xff) <= 3) {
					nal.write(3);
					zeros = 0;
				}
				nal.write(x);
				zeros = x == 0 ? zeros + 1 : 0;
			}
			return nal.toByteArray();
		}
	}

	// ---- G.711

	static byte alaw(short pcm) {
		int v = pcm >> 3;
		int mask = 0xd5;
		if (v < 0) {
			mask = 0x55;
			v = -v - 1;
		}
		int seg = 0;
		while (seg < 8 && v > (0x20 << seg) - 1)
			seg++;
		if (seg >= 8)
			return (byte) (0x7f ^ mask);
		int a = seg << 4 | ((seg < 2 ? v >> 1 : v >> seg) & 0x0f);
		return (byte) (a ^ mask);
	}

	/** A-law to linear, to tell the loudness of the talk-back the camera hears. */
	static short alawToLinear(int a) {
		a = (a ^ 0x55) & 0xff;
		int t = (a & 0x0f) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0)
			t += 8;
		else
			t = (t + 0x108) << (seg - 1);
		return (short) ((a & 0x80) != 0 ? t : -t);
	}
}

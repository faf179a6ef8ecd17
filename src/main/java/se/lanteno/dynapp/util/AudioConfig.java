package se.lanteno.dynapp.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Recording settings (AAC in MPEG-4) for a quality from 0 to 100, as CellConfig.parseWeight
 * gives it: low 45, medium 67, high 90.
 */
public class AudioConfig {

	/**
	 * Mono below 75, stereo from there (high).
	 */
	public static int channelCountForQuality(int quality) {
		return quality < 75 ? 1 : 2;
	}

	/**
	 * 16 kHz below 50 (low), 22.05 kHz below 75 (medium), else 44.1 kHz.
	 */
	public static int sampleRateForQuality(int quality) {
		if (quality < 50) {
			return 16000;
		}
		if (quality < 75) {
			return 22050;
		}
		return 44100;
	}

	/**
	 * The encoding bit rate in bits per second: up to 2 bits per sample, scaled by the quality.
	 * For example quality 90 at 44.1 kHz gives 79380.
	 */
	public static int getFrameSize(int quality, int sampleRate) {
		return sampleRate * 2 * quality / 100;
	}

	/**
	 * A new empty .m4a file in the app's cache directory.
	 */
	public static File createTempAudioFile(Context context) throws IOException {
		return File.createTempFile("audio", ".m4a", context.getCacheDir());
	}
}

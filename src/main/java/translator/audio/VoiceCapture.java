/*
 * Records speech from a microphone line as 16 kHz, 16-bit mono little-endian PCM until a pause,
 * wraps it in a WAV header and returns it Base64-encoded. It can also play Base64 audio as 24 kHz
 * PCM with a short fade-in. The capture line is kept in a static field, so isRunning and
 * stopCapture can inspect or end a recording that captureMic started. captureMic blocks its
 * calling thread for the whole recording.
 */
package translator.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class VoiceCapture 
{
	private static final int SAMPLE_RATE = 16000;
	/**
	 * 4096 bytes is 2048 samples, about 128 ms of audio at 16 kHz.
	 */
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Compared with the average absolute sample value of a buffer, on the 16-bit scale up to
	 * 32768.
	 */
	private static final int SILENCE_THRESHOLD = 500;
	/**
	 * Milliseconds of continuous quiet that end a recording.
	 */
	private static final int SILENCE_DURATION = 3000;
	/**
	 * Shared by all static methods, so only one capture line is tracked at a time.
	 */
	private static TargetDataLine microphone;

	public static String captureMic() {
		try {
			// 16000 Hz, 16 bits per sample, one channel, signed, little-endian (the last argument
			// is bigEndian = false).
			AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

			if (!AudioSystem.isLineSupported(info)) {
				System.out.println("Microphone not supported!");
				return null;
			}

			microphone = (TargetDataLine) AudioSystem.getLine(info);
			microphone.open(format);
			microphone.start();

			System.out.println("Recording...");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];

			// The timer starts when recording begins, so if nothing loud is heard, capture ends
			// after about 3 s and returns null.
			long lastSoundTime = System.currentTimeMillis();
	        boolean soundDetected = false;
			// record until silence lasts longer than SILENCE_DURATION
			while (true) {

				int bytesRead = microphone.read(buffer, 0, buffer.length);
				// Every buffer is kept, quiet or not, so the trailing pause is part of the
				// returned audio.
				out.write(buffer, 0, bytesRead);
				// Zero any part of the buffer not filled by this read, so stale samples from an
				// earlier read do not count as sound.
				Arrays.fill(buffer, bytesRead, buffer.length, (byte) 0);

				if (isSilent(buffer)) {
					// Each loud buffer resets the timer, so only more than 3000 ms without one
					// ends the loop.
					if (System.currentTimeMillis() - lastSoundTime > SILENCE_DURATION) {

						microphone.stop();
						microphone.close();
						
						System.out.println("Converting wave...");
						byte[] audioData = out.toByteArray();
						

						// Convert PCM to WAV
						byte[] audioWav = convertPcmToWav(audioData, SAMPLE_RATE, 16, 1);
						String base64Wav = Base64.getEncoder().encodeToString(audioWav);

						System.out.println("Done.");

						// If no buffer ever crossed the threshold, the recording is discarded and
						// null is returned.
						if(soundDetected)
						{
							return base64Wav;
						}
						else
						{
							return null;
						}
					}
				} else {
					lastSoundTime = System.currentTimeMillis();
					soundDetected = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public static boolean isRunning()
	{
		if(microphone != null && microphone.isRunning())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Does nothing when no line exists or it is not running.
	 */
	public static void stopCapture()
	{
		if(microphone != null && microphone.isRunning())
		{
			microphone.stop();
			microphone.close();
			System.out.println("Stopped recording");
		}
	}

	private static void saveToWav(byte[] audioData, AudioFormat format, String filename) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(audioData);
		// The frame count is the byte count divided by the frame size, which is 2 bytes for 16-bit
		// mono.
		AudioInputStream audioInputStream = new AudioInputStream(bais, format, audioData.length / format.getFrameSize());
		File wavFile = new File(filename);
		AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, wavFile);
		audioInputStream.close();
		System.out.println("WAV file saved: " + wavFile.getAbsolutePath());
	}

	private static String encodeWavToBase64(String filename) throws IOException, Exception {
		byte[] wavBytes = Files.readAllBytes(Paths.get(filename));
		return Base64.getEncoder().encodeToString(wavBytes);
	}

	/**
	 * Reads byte pairs as little-endian signed samples. The high byte is sign-extended and the low
	 * byte masked, so bytes 0x10, 0xFF give -240, which counts as 240. The buffer length must be
	 * even.
	 */
	private static boolean isSilent(byte[] buffer) {
		int sum = 0;
		for (int i = 0; i < buffer.length; i += 2) {
			int sample = (buffer[i + 1] << 8) | (buffer[i] & 0xFF);
			sum += Math.abs(sample);
		}
		// Divides by the sample count, for example 4096 / 2 = 2048.
		int average = sum / (buffer.length / 2);
		return average < SILENCE_THRESHOLD;
	}


	private static void playWavBytes(byte[] audioBytes) throws Exception 
	{

		// 24 kHz signed 16-bit mono with 2-byte frames; the bytes are played as raw samples in
		// this format.
		AudioFormat format = new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED,
				24000.0F, // sample rate
				16, // bits per sample
				1, // mono
				2, // frame size (bytes per frame)
				24000.0F, // frame rate
				false // little endian
		);

		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
		line.open(format);
		line.start();

		// Modifies the decoded array in place before it is written to the line.
		applyFadeIn(audioBytes, 500); 

		line.write(audioBytes, 0, audioBytes.length);
		// drain blocks until all queued audio has played, so closing the line does not cut off the
		// end.
		line.drain();
		line.stop();
		line.close();
		System.out.println("Playback finished.");
	}

	/**
	 * Linear ramp over the first fadeSamples samples with gain i / fadeSamples: sample 0 is muted
	 * and sample 250 of 500 is halved. The loop stops early if the array is shorter.
	 */
	private static void applyFadeIn(byte[] audio, int fadeSamples) {
		for (int i = 0; i < fadeSamples && (i * 2) < audio.length; i++) {
			float gain = (float) i / fadeSamples;
			int index = i * 2;
			short sample = (short) ((audio[index + 1] << 8) | (audio[index] & 0xFF));
			sample = (short) (sample * gain);
			audio[index] = (byte) (sample & 0xFF);
			audio[index + 1] = (byte) ((sample >> 8) & 0xFF);
		}
	}

	public static void playAIResponse(String base64Audio) throws Exception {
		byte[] audioBytes = Base64.getDecoder().decode(base64Audio.getBytes("UTF-8"));
		playWavBytes(audioBytes);
	}

	public static byte[] convertPcmToWav(byte[] pcmData, int sampleRate, int bitsPerSample, int channels) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        // For example, 16000 * 1 * 2 = 32000 bytes per second.
        int byteRate = sampleRate * channels * (bitsPerSample / 8);
        int subChunk2Size = pcmData.length;
        // 36 is the header length after the RIFF size field up to the data bytes, so the whole
        // file is 44 bytes plus the PCM length.
        int chunkSize = 36 + subChunk2Size;

        // RIFF header
        dataOutputStream.writeBytes("RIFF");
        // DataOutputStream writes big-endian, so reverseBytes produces the little-endian fields
        // that the WAV format requires.
        dataOutputStream.writeInt(Integer.reverseBytes(chunkSize));
        dataOutputStream.writeBytes("WAVE");

        // fmt subchunk
        dataOutputStream.writeBytes("fmt ");
        dataOutputStream.writeInt(Integer.reverseBytes(16)); // Subchunk1Size for PCM
        dataOutputStream.writeShort(Short.reverseBytes((short) 1)); // AudioFormat PCM = 1
        dataOutputStream.writeShort(Short.reverseBytes((short) channels));
        dataOutputStream.writeInt(Integer.reverseBytes(sampleRate));
        dataOutputStream.writeInt(Integer.reverseBytes(byteRate));
        dataOutputStream.writeShort(Short.reverseBytes((short) (channels * (bitsPerSample / 8)))); // BlockAlign
        dataOutputStream.writeShort(Short.reverseBytes((short) bitsPerSample));

        // data subchunk
        dataOutputStream.writeBytes("data");
        dataOutputStream.writeInt(Integer.reverseBytes(subChunk2Size));
        dataOutputStream.write(pcmData);

        dataOutputStream.flush();
        return outputStream.toByteArray();
    }
}

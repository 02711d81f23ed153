/*
 * Stand-in for the native videoRecorder library behind player.VideoRecorder (it can't be had
 * here): a Robolectric shadow of VideoRecorder's native methods. Each VideoRecorder holds its own
 * recording, as its native handle would: one that was never given setRecordInfo records nothing.
 * - setRecordInfo opens the file (false when it can't be created) and writes a header line:
 *   "REC <framerate> fps <width>x<height> codec <codecType>".
 * - recordFrame writes what it is given, no container: per frame a kind byte ('V' video,
 *   'A' audio), a key-frame byte (1/0), a 4-byte big-endian length and the bytes.
 * - endRecording closes the file and says whether a frame was written and every write went well.
 */
package player;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoRecorder.class)
public class ShadowVideoRecorder {

	private DataOutputStream file;
	private int framesWritten;
	private boolean writeFailed;

	@Implementation
	protected boolean setRecordInfo(String recordPath, int framerate, int width, int height, int codecType) {
		close();
		framesWritten = 0;
		writeFailed = false;
		try {
			file = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordPath)));
			file.writeBytes("REC " + framerate + " fps " + width + "x" + height + " codec " + codecType + "\n");
			return true;
		} catch (IOException e) {
			file = null;
			return false;
		}
	}

	@Implementation
	protected void recordFrame(byte[] frame, int frameLen, boolean isKEY_FRAME, byte[] aframe, int frameLen2) {
		if (file == null) {
			return;
		}
		try {
			if (frame != null && frameLen > 0) {
				write('V', isKEY_FRAME, frame, frameLen);
			}
			if (aframe != null && frameLen2 > 0) {
				write('A', isKEY_FRAME, aframe, frameLen2);
			}
		} catch (IOException e) {
			writeFailed = true;
		}
	}

	private void write(char kind, boolean key, byte[] data, int length) throws IOException {
		file.writeByte(kind);
		file.writeByte(key ? 1 : 0);
		file.writeInt(length);
		file.write(data, 0, length);
		framesWritten++;
	}

	@Implementation
	protected boolean endRecording() {
		if (file == null) {
			return false;
		}
		close();
		return framesWritten > 0 && !writeFailed;
	}

	@Implementation
	protected void releaseNatveResource() {
	}

	private void close() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				writeFailed = true;
			}
			file = null;
		}
	}
}

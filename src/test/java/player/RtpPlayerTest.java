package player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The media engine stand-in (ShadowRtpPlayer, ShadowVideoRecorder) driven through RtpPlayer as
 * the app drives it, with RTP sent from here to the player's loopback ports.
 */
@RunWith(RobolectricTestRunner.class)
public class RtpPlayerTest {

	private static final byte[] SPS = { 0x67, 0x42 }, IDR = { 0x65, (byte) 0x88 }, SLICE = { 0x41, (byte) 0x9a };

	private final RtpPlayer player = PlayerAdapter.matchPlayer(RuntimeEnvironment.getApplication());
	private final int videoPort = freePort(), audioPort = freePort();
	private int sequence;
	private volatile boolean controllerTimeout, controllerOverflow;

	@After
	public void release() {
		player.stopPlayVideo();
		player.releaseNativeResource();
	}

	private static int freePort() {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void play() throws PlayerSettingException {
		player.setUIController(new RtpPlayerControllerInterface() {
			public void onReceiveRtpTimeout() {
				controllerTimeout = true;
			}

			public void onReceiveBufferOverflow() {
				controllerOverflow = true;
			}
		});
		player.setLocalVideoIpAndPort("127.0.0.1", videoPort);
		player.setLocalAudioIpAndPort("127.0.0.1", audioPort);
		player.startPlayVideo();
	}

	private void send(int port, int payloadType, boolean marker, long timestamp, byte... payload) throws Exception {
		ByteBuffer packet = ByteBuffer.allocate(12 + payload.length).put((byte) 0x80)
				.put((byte) (payloadType | (marker ? 0x80 : 0))).putShort((short) sequence++).putInt((int) timestamp)
				.putInt(0x1234).put(payload);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getLoopbackAddress(), port));
		}
	}

	private void sendKeyFrame(long timestamp) throws Exception {
		send(videoPort, 96, false, timestamp, SPS);
		send(videoPort, 96, true, timestamp, IDR);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		boolean met = condition.call();
		for (int i = 0; i < 200 && !met; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			met = condition.call();
		}
		assertTrue(met);
	}

	@Test
	public void liveVideoIsDecodedFromTheFirstKeyFrameAndQualityFollowsSequenceGaps() throws Exception {
		play();
		assertFalse(player.rtpReceived());
		send(videoPort, 96, true, 0, SLICE);
		await(() -> player.rtpReceived());
		assertFalse(player.firstFrameDecoded());
		assertEquals(3, player.getNetworkQuality());

		sequence++; // one lost of the nine that follow
		for (int i = 1; i <= 6; i++) {
			send(videoPort, 96, true, i * 3000, SLICE);
		}
		sendKeyFrame(7 * 3000);
		await(() -> player.firstFrameDecoded());
		assertEquals(17, player.getCodecType());
		assertEquals(1, player.getNetworkQuality());
	}

	@Test
	public void snapshotIsABitmapOfThePictureSize() throws Exception {
		player.setDisplayInfo(640, 480, 640, 480);
		byte[] bmp = player.catchBMPScreen();
		Bitmap picture = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
		assertEquals(640, picture.getWidth());
		assertEquals(480, picture.getHeight());
	}

	@Test
	public void recordingWritesTheReceivedFramesAndAudio() throws Exception {
		play();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "REC.mp4");
		assertTrue(player.setVideoRecordingVideo(file.getPath(), 15, 640, 480, 17));
		player.startRecordingVideo();
		await(() -> player.videoIsRecording());
		for (int i = 0; i < 5; i++) {
			sendKeyFrame(i * 6000);
			send(audioPort, 0, false, i * 160, (byte) 0xFF, (byte) 0xFF);
			Thread.sleep(50);
		}
		assertTrue(player.stopRecordingVideo());

		byte[] written = Files.readAllBytes(file.toPath());
		String text = new String(written, "ISO-8859-1");
		assertTrue(text.startsWith("REC 15 fps 640x480 codec 17\n"));
		assertTrue(text.contains("V\1\0\0\0\14\0\0\0\1\u0067\u0042\0\0\0\1\u0065\u0088"));
		assertTrue(text.contains("A\1\0\0\0\2\u00ff\u00ff"));
	}

	@Test
	public void listeningExpandsPcmuAndPcmaToPcm() throws Exception {
		play();
		send(audioPort, 0, false, 0, (byte) 0x80, (byte) 0x00, (byte) 0xFF);
		send(audioPort, 8, false, 160, (byte) 0xD5);
		short[] pcm = new short[4000];
		await(() -> player.fetchAudioData(pcm, pcm.length) == 3);
		assertArrayEquals(new short[] { 32124, -32124, 0 }, Arrays.copyOf(pcm, 3));
		assertEquals(1, player.fetchAudioData(pcm, pcm.length));
		assertEquals(8, pcm[0]);
	}

	@Test
	public void talkingSendsTheMicrophoneAsPcmuToTheCamera() throws Exception {
		try (DatagramSocket camera = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			camera.setSoTimeout(5000);
			ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
				public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
					Arrays.fill(buffer, offset, offset + size, (short) 32124);
					return size;
				}
			});
			play();
			player.setAudioIpAndPort("127.0.0.1", camera.getLocalPort());
			assertTrue(player.startTransferringAudio());
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			camera.receive(packet);
			player.stopTransferringAudio();

			assertEquals(audioPort, packet.getPort());
			assertEquals(12 + 1024, packet.getLength());
			assertEquals((byte) 0x80, packet.getData()[0]);
			assertEquals(0, packet.getData()[1] & 0x7F);
			assertEquals((byte) 0x80, packet.getData()[12]);
		}
	}

	@Test
	public void zoomReachesTheRenderer() {
		RtpPlayer.height = 480;
		ShadowRtpPlayer renderer = Shadow.extract(player);
		player.scaleScreen(100, 80, 2);
		assertArrayEquals(new int[] { -100, -400 }, renderer.getScreenOffset());
		assertEquals(2, renderer.getScreenScale(), 0);
		player.resetScreenScale();
		assertArrayEquals(new int[] { 0, 0 }, renderer.getScreenOffset());
		assertEquals(1, renderer.getScreenScale(), 0);
	}

	@Test
	public void fiveSecondsWithoutRtpReachTheController() throws Exception {
		play();
		await(() -> controllerTimeout);
	}

	@Test
	public void aFullBufferReachesTheController() throws Exception {
		player.setBufferPlayFlag(1);
		play();
		// frames timed a minute ahead wait in the buffer
		sendKeyFrame(0);
		for (int i = 0; i < 100; i++) {
			send(videoPort, 96, true, 90000 * 60, SLICE);
		}
		await(() -> controllerOverflow);
	}

	@Test
	public void badLocalAddressesAreRefused() {
		String[][] bad = { { "camera.local", "5000" }, { "127.0.0.1", "0" }, { "192.0.2.1", "5000" } };
		for (String[] address : bad) {
			try {
				player.setLocalVideoIpAndPort(address[0], Integer.parseInt(address[1]));
				fail(address[0] + ":" + address[1]);
			} catch (PlayerSettingException e) {
				// refused
			}
		}
		try (DatagramSocket taken = new DatagramSocket(audioPort, InetAddress.getLoopbackAddress())) {
			player.setLocalAudioIpAndPort("127.0.0.1", audioPort);
			fail("port taken");
		} catch (Exception e) {
			assertTrue(e instanceof PlayerSettingException);
		}
	}

	@Test
	public void recordingFailsWithoutAFileOrWithoutFrames() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		assertFalse(player.setVideoRecordingVideo(new File(dir, "missing/REC.mp4").getPath(), 15, 640, 480, 17));
		assertTrue(player.setVideoRecordingVideo(new File(dir, "REC.mp4").getPath(), 15, 640, 480, 17));
		player.startRecordingVideo();
		await(() -> player.videoIsRecording());
		assertFalse(player.stopRecordingVideo());
	}
}

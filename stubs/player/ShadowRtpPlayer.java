/*
 * Stand-in for the native media engine behind player.RtpPlayer (the library that receives RTP,
 * decodes, draws with GL and feeds the recorder; it can't be had here): a Robolectric shadow of
 * RtpPlayer's native methods. It does the native side's part from the calls it gets:
 * - setLocalVideoIpAndPort / setLocalAudioIpAndPort bind UDP sockets (numeric IPv4 address, port
 *   1..65535, the address must be this machine's); otherwise throwInvalidAddress. They stay bound
 *   until bound again or releaseNativeResource.
 * - videoStart starts a receive thread per bound socket and calls startMonitoringBuffer; videoStop
 *   stops them and calls stopMonitoringBuffer. rtpReceived, firstFrameDecoded and getCodecType tell
 *   what arrived since videoStart.
 * - Video is RTP payload type 96, H.264 with one NAL unit per packet; a frame ends at the marker
 *   bit and is a key frame when its first NAL is an SPS (7) or IDR slice (5). Frames are only
 *   parsed this far, never decoded: a frame counts as decoded once a key frame has arrived.
 * - getNetworkQuality: 3 with no video sequence gaps since the last call, 2 with up to 5% lost,
 *   1 up to 20%, 0 beyond that or when nothing arrived.
 * - getBufferPacketAmount: packets of frames not yet played. With setBufferPlayFlag(1) a frame is
 *   played when the time its RTP timestamp (90 kHz) names has come, counted from the first frame;
 *   otherwise on arrival.
 * - Audio is PCMU (0) or PCMA (8): fetchAudioData gives its G.711-expanded PCM, waiting up to
 *   20 ms for a packet. transferVoice sends the samples as PCMU RTP from the local audio socket to
 *   the address of setAudioIpAndPort, at the pace of 8000 samples a second, as a microphone gives
 *   them.
 * - Between startRecordingVideoNative and stopRecordingVideoNative, fetchVideo (waiting up to
 *   20 ms) hands out the received frames in Annex B form and sets RtpPlayer's isKeyFrame, and
 *   fetchAudio the received audio payloads.
 * - catchBMPScreen gives a 24-bit BMP of the image size RtpPlayer hands initScreen2 (its
 *   imageWidth/imageHeight, 320x240 while unset, as onSurfaceCreated makes them), read from there
 *   as no GL thread draws under Robolectric: black until a frame is decoded, then a grey that
 *   changes with each frame. The screen calls keep the state a renderer would.
 * The password and encryption settings are kept; payloads are taken as clear.
 */
package player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(RtpPlayer.class)
public class ShadowRtpPlayer {

	// RTP payload types (RFC 3551; 96 is the dynamic type the cameras give H.264)
	private static final int PCMU = 0, PCMA = 8, H264 = 96;
	// the app's number for H.264 (CameraSetting.VIDEO_COMPRESS_FORMAT_H264)
	private static final int CODEC_H264 = 17;
	private static final byte[] START_CODE = { 0, 0, 0, 1 };
	private static final int SAMPLES_PER_MS = 8;

	private static final class Frame {
		final byte[] data;
		final boolean key;

		Frame(byte[] data, boolean key) {
			this.data = data;
			this.key = key;
		}
	}

	@RealObject
	private RtpPlayer player;

	private volatile DatagramSocket videoSocket, audioSocket;
	// the running receive threads loop while this is the object they were started with
	private volatile Object session;

	// the stream since videoStart; guarded by this
	private boolean rtpArrived, keyFrameArrived;
	private int codecType, framesDecoded, lastSequence = -1, arrived, lost;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean frameIsKey;
	private int framePackets;
	private long firstTimestamp = -1, playStart;
	private final ArrayDeque<long[]> unplayed = new ArrayDeque<long[]>(); // {play time, packets}
	private boolean recording;

	private final BlockingQueue<short[]> pcm = new ArrayBlockingQueue<short[]>(50);
	private final BlockingQueue<Frame> recordedVideo = new LinkedBlockingQueue<Frame>();
	private final BlockingQueue<byte[]> recordedAudio = new LinkedBlockingQueue<byte[]>();

	// connection settings
	private volatile InetSocketAddress cameraVideo, cameraAudio;
	private String callId, sessionId;
	private byte[] videoPassword;
	private int encryptType = -1, bufferPlay, retransmission;
	private int voiceSequence, voiceTimestamp;
	private final int voiceSource = (int) System.nanoTime();

	// renderer state
	private int screenWidth, screenHeight, imageWidth, imageHeight, imageTargetWidth, imageTargetHeight;
	private int screenX, screenY, drawnFrames;
	private float screenScale = 1;
	private byte[] background;
	private int backgroundWidth, backgroundHeight;

	// ---- addresses ----

	/** A numeric IPv4 address, or null. */
	private static InetAddress parseAddress(String ip) {
		String[] parts = ip == null ? new String[0] : ip.split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		byte[] address = new byte[4];
		for (int i = 0; i < 4; i++) {
			if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
				return null;
			}
			address[i] = (byte) Integer.parseInt(parts[i]);
		}
		try {
			return InetAddress.getByAddress(address);
		} catch (IOException e) {
			return null;
		}
	}

	private static InetSocketAddress socketAddress(String ip, int port) {
		InetAddress address = parseAddress(ip);
		return address == null || port < 1 || port > 0xFFFF ? null : new InetSocketAddress(address, port);
	}

	private DatagramSocket bind(DatagramSocket old, String ip, int port) throws PlayerSettingException {
		if (old != null) {
			old.close();
		}
		InetSocketAddress address = socketAddress(ip, port);
		if (address != null) {
			try {
				return new DatagramSocket(address);
			} catch (IOException e) {
				// not an address of this machine, or the port is taken
			}
		}
		player.throwInvalidAddress();
		return null;
	}

	@Implementation
	protected void setLocalVideoIpAndPort(String ip, int port) throws PlayerSettingException {
		DatagramSocket old = videoSocket;
		videoSocket = null;
		videoSocket = bind(old, ip, port);
	}

	@Implementation
	protected void setLocalAudioIpAndPort(String ip, int port) throws PlayerSettingException {
		DatagramSocket old = audioSocket;
		audioSocket = null;
		audioSocket = bind(old, ip, port);
	}

	@Implementation
	protected void setVideoIpAndPort(String ip, int port) {
		cameraVideo = socketAddress(ip, port);
	}

	@Implementation
	protected void setAudioIpAndPort(String ip, int port) {
		cameraAudio = socketAddress(ip, port);
	}

	@Implementation
	protected synchronized void resetConnectonInfo() {
		cameraVideo = null;
		cameraAudio = null;
		callId = null;
		sessionId = null;
		videoPassword = null;
		encryptType = -1;
	}

	@Implementation
	protected synchronized void setCallId(String id) {
		callId = id;
	}

	@Implementation
	protected synchronized void setSessionId(String id) {
		sessionId = id;
	}

	@Implementation
	protected synchronized void setVideoPassword(byte[] password, int type) {
		videoPassword = password;
		encryptType = type;
	}

	@Implementation
	protected synchronized void disableVideoEncrypt() {
		videoPassword = null;
		encryptType = -1;
	}

	@Implementation
	protected synchronized void setBufferPlayFlag(int flag) {
		bufferPlay = flag;
	}

	@Implementation
	protected synchronized void setReTransmissionFlag(int flag) {
		retransmission = flag;
	}

	// ---- receiving ----

	private void callPlayer(String method) {
		try {
			Method m = RtpPlayer.class.getDeclaredMethod(method);
			m.setAccessible(true);
			m.invoke(player);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected void videoStart() {
		synchronized (this) {
			rtpArrived = false;
			keyFrameArrived = false;
			codecType = 0;
			framesDecoded = 0;
			lastSequence = -1;
			arrived = 0;
			lost = 0;
			firstTimestamp = -1;
			clearVideoCache();
		}
		Object current = new Object();
		session = current;
		receive(current, true);
		receive(current, false);
		callPlayer("startMonitoringBuffer");
	}

	@Implementation
	protected void videoStop() {
		session = null;
		callPlayer("stopMonitoringBuffer");
	}

	@Implementation
	protected void releaseNativeResource() {
		session = null;
		DatagramSocket video = videoSocket, audio = audioSocket;
		videoSocket = null;
		audioSocket = null;
		if (video != null) {
			video.close();
		}
		if (audio != null) {
			audio.close();
		}
	}

	private void receive(final Object current, final boolean isVideo) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[65536];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				while (session == current) {
					DatagramSocket socket = isVideo ? videoSocket : audioSocket;
					try {
						if (socket == null || socket.isClosed()) {
							Thread.sleep(100);
							continue;
						}
						socket.setSoTimeout(100);
						packet.setLength(buf.length);
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						continue;
					} catch (IOException | InterruptedException e) {
						continue; // closed for a new binding
					}
					if (session == current) {
						onPacket(buf, packet.getLength(), isVideo);
					}
				}
			}
		}, isVideo ? "RtpPlayer video" : "RtpPlayer audio");
		thread.setDaemon(true);
		thread.start();
	}

	/** Parses the RTP header (RFC 3550) and hands the payload on. */
	private void onPacket(byte[] buf, int length, boolean isVideo) {
		if (length < 12 || (buf[0] & 0xC0) != 0x80) {
			return; // not RTP version 2
		}
		int offset = 12 + 4 * (buf[0] & 0x0F);
		if ((buf[0] & 0x10) != 0 && offset + 4 <= length) {
			offset += 4 + 4 * (((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF));
		}
		int end = (buf[0] & 0x20) != 0 ? length - (buf[length - 1] & 0xFF) : length;
		if (offset >= end) {
			return;
		}
		boolean marker = (buf[1] & 0x80) != 0;
		int payloadType = buf[1] & 0x7F;
		int sequence = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
		long timestamp = ByteBuffer.wrap(buf, 4, 4).getInt() & 0xFFFFFFFFL;
		synchronized (this) {
			rtpArrived = true;
			if (isVideo && payloadType == H264) {
				onVideo(buf, offset, end, marker, sequence, timestamp);
			} else if (!isVideo && (payloadType == PCMU || payloadType == PCMA)) {
				short[] samples = new short[end - offset];
				for (int i = 0; i < samples.length; i++) {
					samples[i] = payloadType == PCMU ? ulawToLinear(buf[offset + i]) : alawToLinear(buf[offset + i]);
				}
				pcm.offer(samples); // dropped while the buffer is full
				if (recording) {
					recordedAudio.add(Arrays.copyOfRange(buf, offset, end));
				}
			}
		}
	}

	private void onVideo(byte[] buf, int offset, int end, boolean marker, int sequence, long timestamp) {
		codecType = CODEC_H264;
		if (lastSequence >= 0) {
			int step = (sequence - lastSequence) & 0xFFFF;
			if (step == 0 || step >= 0x8000) {
				return; // a duplicate or a late packet
			}
			lost += step - 1;
		}
		lastSequence = sequence;
		arrived++;
		if (frame.size() == 0) {
			int nalType = buf[offset] & 0x1F;
			frameIsKey = nalType == 5 || nalType == 7;
		}
		frame.write(START_CODE, 0, START_CODE.length);
		frame.write(buf, offset, end - offset);
		framePackets++;
		if (!marker) {
			return;
		}
		if (frameIsKey) {
			keyFrameArrived = true;
		}
		if (keyFrameArrived) {
			framesDecoded++;
		}
		if (bufferPlay != 0) {
			long now = now();
			if (firstTimestamp < 0) {
				firstTimestamp = timestamp;
				playStart = now;
			}
			unplayed.add(new long[] { playStart + ((timestamp - firstTimestamp) & 0xFFFFFFFFL) / 90, framePackets });
		}
		if (recording) {
			recordedVideo.add(new Frame(frame.toByteArray(), frameIsKey));
		}
		frame.reset();
		framePackets = 0;
	}

	/**
	 * The wall clock: this package is instrumented, and System.currentTimeMillis called from here
	 * would read Robolectric's paused clock, under which no buffered frame's time ever comes.
	 */
	private static long now() {
		return new java.util.Date().getTime();
	}

	@Implementation
	protected synchronized boolean rtpReceived() {
		return rtpArrived;
	}

	@Implementation
	protected synchronized boolean firstFrameDecoded() {
		return framesDecoded > 0;
	}

	@Implementation
	protected synchronized int getCodecType() {
		return codecType;
	}

	@Implementation
	protected synchronized int getNetworkQuality() {
		int expected = arrived + lost;
		int quality = expected == 0 ? 0 : lost == 0 ? 3 : lost * 20 <= expected ? 2 : lost * 5 <= expected ? 1 : 0;
		arrived = 0;
		lost = 0;
		return quality;
	}

	@Implementation
	protected synchronized int getBufferPacketAmount() {
		long now = now();
		int amount = framePackets;
		for (Iterator<long[]> i = unplayed.iterator(); i.hasNext();) {
			long[] f = i.next();
			if (f[0] <= now) {
				i.remove();
			} else {
				amount += f[1];
			}
		}
		return amount;
	}

	@Implementation
	protected synchronized void clearVideoCache() {
		frame.reset();
		framePackets = 0;
		unplayed.clear();
		pcm.clear();
	}

	// ---- audio ----

	@Implementation
	protected int fetchAudioData(short[] audioBuf, int audioBufLen) {
		short[] samples;
		try {
			samples = pcm.poll(20, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return 0;
		}
		if (samples == null) {
			return 0;
		}
		int length = Math.min(audioBufLen, samples.length);
		System.arraycopy(samples, 0, audioBuf, 0, length);
		return length;
	}

	@Implementation
	protected void transferVoice(short[] content, int length) {
		DatagramSocket socket = audioSocket;
		InetSocketAddress camera = cameraAudio;
		if (socket == null || camera == null) {
			return;
		}
		ByteBuffer packet = ByteBuffer.allocate(12 + length);
		packet.put((byte) 0x80).put((byte) PCMU).putShort((short) voiceSequence++).putInt(voiceTimestamp)
				.putInt(voiceSource);
		voiceTimestamp += length;
		for (int i = 0; i < length; i++) {
			packet.put(linearToUlaw(content[i]));
		}
		try {
			socket.send(new DatagramPacket(packet.array(), packet.capacity(), camera));
			Thread.sleep(length / SAMPLES_PER_MS);
		} catch (IOException | InterruptedException e) {
			// the voice is lost, as over the network
		}
	}

	/** G.711 mu-law expansion. */
	static short ulawToLinear(byte code) {
		int u = ~code & 0xFF;
		int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	/** G.711 A-law expansion. */
	static short alawToLinear(byte code) {
		int a = (code ^ 0x55) & 0xFF;
		int t = (a & 0x0F) << 4;
		int segment = (a & 0x70) >> 4;
		t += segment == 0 ? 8 : 0x108;
		if (segment > 1) {
			t <<= segment - 1;
		}
		return (short) ((a & 0x80) != 0 ? t : -t);
	}

	/** G.711 mu-law compression. */
	static byte linearToUlaw(short sample) {
		int pcm = sample;
		int sign = pcm < 0 ? 0x80 : 0;
		pcm = Math.min(Math.abs(pcm), 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	// ---- recording ----

	@Implementation
	protected void startRecordingVideoNative() {
		recordedVideo.clear();
		recordedAudio.clear();
		synchronized (this) {
			recording = true;
		}
	}

	@Implementation
	protected void stopRecordingVideoNative() {
		synchronized (this) {
			recording = false;
		}
		recordedVideo.clear();
		recordedAudio.clear();
	}

	@Implementation
	protected int fetchVideo(byte[] videoBuf, int videoBufLen) {
		Frame f;
		try {
			f = recordedVideo.poll(20, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return 0;
		}
		if (f == null) {
			return 0;
		}
		try {
			Field isKeyFrame = RtpPlayer.class.getDeclaredField("isKeyFrame");
			isKeyFrame.setAccessible(true);
			isKeyFrame.setBoolean(player, f.key);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		System.arraycopy(f.data, 0, videoBuf, 0, Math.min(videoBufLen, f.data.length));
		return f.data.length; // a longer frame than the buffer is left out by the caller
	}

	@Implementation
	protected int fetchAudio(byte[] audioBuf, int audioBufLen) {
		byte[] payload = recordedAudio.poll();
		if (payload == null) {
			return 0;
		}
		int length = Math.min(audioBufLen, payload.length);
		System.arraycopy(payload, 0, audioBuf, 0, length);
		return length;
	}

	// ---- screen ----

	private static int imageSize(String name) {
		try {
			Field field = RtpPlayer.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.getInt(null);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected byte[] catchBMPScreen() {
		int width = imageSize("imageWidth"), height = imageSize("imageHeight");
		if (width == 0) {
			width = 320;
			height = 240;
		}
		int grey;
		synchronized (this) {
			grey = framesDecoded == 0 ? 0 : 64 + framesDecoded % 128;
		}
		int rowSize = (width * 3 + 3) & ~3;
		ByteBuffer bmp = ByteBuffer.allocate(54 + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
		// BITMAPINFOHEADER: bottom-up rows, 1 plane, 24 bits, no compression, 72 dpi
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
				.putInt(rowSize * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		Arrays.fill(bmp.array(), 54, bmp.capacity(), (byte) grey);
		return bmp.array();
	}

	@Implementation
	protected synchronized void initScreen(int screenWidth, int screenHeight, int imageWidth, int imageHeight) {
		initScreen2(screenWidth, screenHeight, imageWidth, imageHeight, imageWidth, imageHeight);
	}

	@Implementation
	protected synchronized void initScreen2(int screenWidth, int screenHeight, int imageWidth, int imageHeight,
			int imageTargetWidth, int imageTargetHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.imageTargetWidth = imageTargetWidth;
		this.imageTargetHeight = imageTargetHeight;
	}

	@Implementation
	protected synchronized void adjustScreen(int x, int y, float s) {
		screenX = x;
		screenY = y;
		screenScale = s;
	}

	@Implementation
	protected synchronized void resetScreen() {
		adjustScreen(0, 0, 1);
	}

	@Implementation
	protected synchronized void displayBitMap(byte[] pixels, int w, int h) {
		background = pixels;
		backgroundWidth = w;
		backgroundHeight = h;
	}

	@Implementation
	protected synchronized void displayView() {
		drawnFrames++;
	}

	/** The renderer's zoom as adjustScreen last set it: x offset, y offset. */
	public synchronized int[] getScreenOffset() {
		return new int[] { screenX, screenY };
	}

	public synchronized float getScreenScale() {
		return screenScale;
	}
}

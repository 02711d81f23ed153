/*
 * Stand-in for the media side of one camera call: the camera's RTP sender and receiver on
 * loopback. While the call lasts it sends video (payload type 96, FPS frames a second of 3 packets,
 * single NAL units of type 5 on key frames (the first frame and then one a second) and type 1
 * otherwise, marker bit on the last packet of a frame, 90 kHz timestamps) and audio (PCMU, payload
 * type 0, 160 bytes every 20 ms, a quiet 440 Hz tone) to the app's offered ports, and counts the RTP
 * packets it receives on its own audio and video ports. Without an offered port it sends to where
 * packets to its own port came from. Part of the cameras' loopback stand-in (see CameraServer).
 *
 * Video payload after the one-byte NAL header: frame number (4 bytes), packet index, packet count
 * (1 byte each), picture width and height (2 bytes each), then filler.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.address.Address;
import javax.sip.address.URI;

final class CameraCall {

	static final int VIDEO_PAYLOAD_TYPE = 96;
	static final int AUDIO_PAYLOAD_TYPE = 0;
	static final int PACKETS_PER_FRAME = 3;
	static final int VIDEO_PACKET_SIZE = 400;
	static final int AUDIO_SAMPLES = 160;

	final CameraDevice device;
	final String callId;
	final String localTag;
	final Address localAddress; // the camera (To of the INVITE)
	final Address remoteAddress; // the app (From of the INVITE)
	final String remoteTag;
	volatile URI remoteTarget; // the app's Contact
	final boolean playback;
	final String playbackPath;
	final int lengthSeconds;
	long cseq = 1;
	int sdpVersion = 1;
	volatile boolean acked;

	private final DatagramSocket audioSocket;
	private final DatagramSocket videoSocket;
	private volatile SocketAddress audioDestination;
	private volatile SocketAddress videoDestination;
	private volatile boolean audioLatched, videoLatched;
	private final ScheduledExecutorService executor;
	private ScheduledFuture<?> audioTask, videoTask;
	private volatile boolean running;
	private long startedAt;
	private volatile int rate;

	final AtomicInteger audioReceived = new AtomicInteger();
	final AtomicInteger videoReceived = new AtomicInteger();
	final AtomicInteger audioSent = new AtomicInteger();
	final AtomicInteger videoSent = new AtomicInteger();
	final AtomicInteger framesSent = new AtomicInteger();

	private final Random random = new Random();
	private final int videoSsrc = random.nextInt(), audioSsrc = random.nextInt();
	private int videoSequence = random.nextInt(0x10000), audioSequence = random.nextInt(0x10000);
	private long videoTimestamp = random.nextInt() & 0xffffffffL, audioTimestamp = random.nextInt() & 0xffffffffL;
	private int frameNumber;
	private int framesSinceKey;
	private double phase;
	private final CameraServer.Counter counter;

	CameraCall(CameraDevice device, String callId, String localTag, Address localAddress, Address remoteAddress,
			String remoteTag, URI remoteTarget, String playbackPath, int lengthSeconds, ScheduledExecutorService executor,
			CameraServer.Counter counter) throws IOException {
		this.device = device;
		this.callId = callId;
		this.localTag = localTag;
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
		this.remoteTag = remoteTag;
		this.remoteTarget = remoteTarget;
		this.playbackPath = playbackPath;
		this.playback = playbackPath != null;
		this.lengthSeconds = lengthSeconds;
		this.executor = executor;
		this.counter = counter;
		InetAddress loopback = InetAddress.getByName(CameraServer.HOST);
		audioSocket = new DatagramSocket(0, loopback);
		videoSocket = new DatagramSocket(0, loopback);
		audioSocket.setSoTimeout(200);
		videoSocket.setSoTimeout(200);
	}

	int audioPort() {
		return audioSocket.getLocalPort();
	}

	int videoPort() {
		return videoSocket.getLocalPort();
	}

	/** Where to send: the offered address and port; a port of 0 or less leaves it to latching. */
	void setDestinations(String audioHost, int audioPort, String videoHost, int videoPort) {
		if (audioPort > 0) {
			audioDestination = new InetSocketAddress(audioHost == null ? CameraServer.HOST : audioHost, audioPort);
			audioLatched = false;
		}
		if (videoPort > 0) {
			videoDestination = new InetSocketAddress(videoHost == null ? CameraServer.HOST : videoHost, videoPort);
			videoLatched = false;
		}
	}

	synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		startedAt = System.currentTimeMillis();
		receiver(audioSocket, true).start();
		receiver(videoSocket, false).start();
		audioTask = executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				sendAudio();
			}
		}, 0, 20, TimeUnit.MILLISECONDS);
		scheduleVideo(device.framerate());
	}

	/** Sends video at this many frames a second from now on. */
	synchronized void setFramerate(int fps) {
		if (running) {
			scheduleVideo(fps);
		}
	}

	/** Sends this many frames at once, as a network that held them back hands them on. */
	void burst(final int frames) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < frames; i++) {
					sendFrame(rate);
				}
			}
		});
	}

	private void scheduleVideo(final int fps) {
		if (videoTask != null) {
			videoTask.cancel(false);
		}
		rate = Math.max(1, Math.min(60, fps));
		videoTask = executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				sendFrame(rate);
			}
		}, 0, 1000000L / rate, TimeUnit.MICROSECONDS);
	}

	synchronized void stop() {
		running = false;
		if (audioTask != null) {
			audioTask.cancel(false);
		}
		if (videoTask != null) {
			videoTask.cancel(false);
		}
		audioSocket.close();
		videoSocket.close();
	}

	boolean isRunning() {
		return running;
	}

	private boolean playbackOver() {
		return playback && lengthSeconds >= 0 && System.currentTimeMillis() - startedAt > lengthSeconds * 1000L;
	}

	private Thread receiver(final DatagramSocket socket, final boolean audio) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[2048];
				while (running && !socket.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						continue;
					} catch (IOException e) {
						break;
					}
					boolean rtp = packet.getLength() >= 12 && (buffer[0] & 0xc0) == 0x80;
					if (audio) {
						if (audioDestination == null || audioLatched) {
							audioDestination = packet.getSocketAddress();
							audioLatched = true;
						}
						if (rtp) {
							audioReceived.incrementAndGet();
							counter.audioReceived(device.number);
						}
					} else {
						if (videoDestination == null || videoLatched) {
							videoDestination = packet.getSocketAddress();
							videoLatched = true;
						}
						if (rtp) {
							videoReceived.incrementAndGet();
						}
					}
				}
			}
		}, "camera-rtp-" + device.number + (audio ? "-audio" : "-video"));
		thread.setDaemon(true);
		return thread;
	}

	private synchronized void sendFrame(int fps) {
		SocketAddress destination = videoDestination;
		if (!running || destination == null || playbackOver()) {
			return;
		}
		try {
			boolean key = frameNumber == 0 || framesSinceKey >= fps;
			framesSinceKey = key ? 1 : framesSinceKey + 1;
			int[] size = device.size();
			for (int i = 0; i < PACKETS_PER_FRAME; i++) {
				byte[] packet = new byte[12 + VIDEO_PACKET_SIZE];
				boolean last = i == PACKETS_PER_FRAME - 1;
				header(packet, VIDEO_PAYLOAD_TYPE, last, videoSequence++, videoTimestamp, videoSsrc);
				int p = 12;
				packet[p++] = (byte) (key ? 0x65 : 0x41); // NAL: IDR slice (5) or non-IDR slice (1)
				packet[p++] = (byte) (frameNumber >> 24);
				packet[p++] = (byte) (frameNumber >> 16);
				packet[p++] = (byte) (frameNumber >> 8);
				packet[p++] = (byte) frameNumber;
				packet[p++] = (byte) i;
				packet[p++] = (byte) PACKETS_PER_FRAME;
				packet[p++] = (byte) (size[0] >> 8);
				packet[p++] = (byte) size[0];
				packet[p++] = (byte) (size[1] >> 8);
				packet[p++] = (byte) size[1];
				// The filler stands where a real camera's packets carry coded picture data, so
				// these packets have H.264 slice NAL headers but nothing a decoder can turn into a
				// picture.
				while (p < packet.length) {
					packet[p] = (byte) (p * 7 + frameNumber);
					p++;
				}
				videoSocket.send(new DatagramPacket(packet, packet.length, destination));
				videoSent.incrementAndGet();
			}
			frameNumber++;
			framesSent.incrementAndGet();
			videoTimestamp = (videoTimestamp + 90000 / fps) & 0xffffffffL;
		} catch (IOException e) {
			// the socket is closed when the call ends
		}
	}

	private void sendAudio() {
		SocketAddress destination = audioDestination;
		if (!running || destination == null || playbackOver()) {
			return;
		}
		byte[] packet = new byte[12 + AUDIO_SAMPLES];
		header(packet, AUDIO_PAYLOAD_TYPE, audioSent.get() == 0, audioSequence++, audioTimestamp, audioSsrc);
		for (int i = 0; i < AUDIO_SAMPLES; i++) {
			phase += 2 * Math.PI * 440 / 8000;
			packet[12 + i] = linearToUlaw((int) (Math.sin(phase) * 2000));
		}
		audioTimestamp = (audioTimestamp + AUDIO_SAMPLES) & 0xffffffffL;
		try {
			audioSocket.send(new DatagramPacket(packet, packet.length, destination));
			audioSent.incrementAndGet();
		} catch (IOException e) {
			// the socket is closed when the call ends
		}
	}

	private static void header(byte[] packet, int payloadType, boolean marker, int sequence, long timestamp, int ssrc) {
		packet[0] = (byte) 0x80;
		packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
		packet[2] = (byte) (sequence >> 8);
		packet[3] = (byte) sequence;
		packet[4] = (byte) (timestamp >> 24);
		packet[5] = (byte) (timestamp >> 16);
		packet[6] = (byte) (timestamp >> 8);
		packet[7] = (byte) timestamp;
		packet[8] = (byte) (ssrc >> 24);
		packet[9] = (byte) (ssrc >> 16);
		packet[10] = (byte) (ssrc >> 8);
		packet[11] = (byte) ssrc;
	}

	/** G.711 mu-law of a 16-bit sample. */
	static byte linearToUlaw(int sample) {
		final int bias = 0x84, clip = 32635;
		int sign = (sample >> 8) & 0x80;
		if (sign != 0) {
			sample = -sample;
		}
		if (sample > clip) {
			sample = clip;
		}
		sample += bias;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (sample >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}
}

/*
 * Stand-in for the IP cameras and their SIP server, on loopback and on JAIN-SIP (javax.sip, NIST):
 * a registrar for the app's account and one SIP user agent per camera, addressed by request-URI
 * user = the camera's device number (EquipNo), e.g. sip:FHL0001@127.0.0.1:<getSipPort()>. Accounts,
 * passwords and cameras (online, videokey, platform, firmware) come from standin.properties (the
 * classpath resource /standin/standin.properties, else the file stubs/standin/standin.properties);
 * the platform stand-in keeps its own copy, so a test adds new accounts here with addAccount. Not the
 * real cameras: no real video, just RTP packets shaped like it (see CameraCall).
 *
 * ---- What it answers ----
 * REGISTER  digest auth (realm REALM = "127.0.0.1", MD5, qop="auth", nonces issued here): no or stale
 *           credentials 401 + WWW-Authenticate; unknown user or wrong password 403; else 200 with
 *           Expires = min(requested, 180) (0 unregisters) and the Contact.
 * INVITE    digest auth as above (setAuthRequired can turn it off); unknown camera 404; camera offline
 *           480; playback of a file not on the card 404; else 180 then 200 with the SDP below, and RTP
 *           starts at once to the ports of the offer (or, without one, to where RTP to the camera's
 *           ports comes from), or after a re-INVITE when holdStream is set. A re-INVITE in the call gets
 *           200 with the SDP again (offer re-read).
 *           Offer read from the INVITE body (application/sdp): m=audio PORT ..., m=video PORT ...,
 *           c=IN IP4 ADDR (media-level or session-level).
 *           Playback: header "Subject: playback:<file path>", e.g.
 *           "playback:/MotionFiredEvents/2014-03-05/12H.30M.45S" (a path as listed by MediaStorage).
 * INFO      (in the call) a camera command, body as below: 200, or 404 for GoToPreset of a preset never
 *           set (the app should show PRESET_NOT_EXIST: ConnectionManager maps onCallMessageFail(404) to
 *           onReceiveError(6)); 400 for a body that is no command.
 * MESSAGE   (out of a call, to sip:<EquipNo>@127.0.0.1:port) digest auth as above; a camera command:
 *           200 with the reply body below (empty body for commands with no reply); 404 unknown camera;
 *           480 camera offline.
 * BYE       200, RTP stops (counted by getByeCount). hangUp(device) makes the camera send BYE itself.
 *
 * ---- SDP of the 200 to an INVITE (indexes as SipWrapper.sdp_message_a_att_*_get count them) ----
 *   v=0
 *   o=<EquipNo> <Call-ID of the INVITE> 1 IN IP4 127.0.0.1      session id = the INVITE's Call-ID
 *   s=<EquipNo>
 *   c=IN IP4 127.0.0.1
 *   t=0 0
 *   a=control:*                             session attribute 0
 *   a=devicetype:<platform>                 session attribute 1, e.g. FHL3501
 *   a=firmware:<firmware>                   session attribute 2, e.g. 1.3.2
 *   a=range:npt=0-<seconds>                 session attribute 3: playback file length, e.g. npt=0-30;
 *                                           live calls have a=range:npt=now-
 *   a=encryption:<text>                     session attribute 4: "None" without a video key, else
 *                                           0x1&0x1&<random>&<md5hex(videokey + ":" + random)>
 *   m=audio <port> RTP/AVP 0                media 0 (port: the camera's own audio RTP port)
 *   c=IN IP4 127.0.0.1
 *   a=rtpmap:0 PCMU/8000                    media 0 attribute 0
 *   a=sendrecv                              media 0 attribute 1 (playback: sendonly)
 *   m=video <port> RTP/AVP 96               media 1
 *   c=IN IP4 127.0.0.1
 *   a=rtpmap:96 H264/90000                  media 1 attribute 0
 *   a=framerate:15                          media 1 attribute 1: frames a second (value "15")
 *   a=framesize:96 640-480                  media 1 attribute 2: value "96 <width>-<height>"
 *   a=sendonly                              media 1 attribute 3
 * The picture size follows the last "visual effect" R value (R=0 1280-720, R=1 640-480 (default),
 * R=2 320-240, R=3 160-120); the frame rate the last "framerate" command (default 15). The stream is
 * not actually encrypted.
 *
 * ---- Command bodies (INFO in a call, or MESSAGE out of one), all of the form ----
 *   <?xml version="1.0" encoding="utf-8"?><ipcam><operation><method>set|get</method><name>NAME</name>
 *   <params>PARAMS</params></operation></ipcam>
 * NAME "pan":           PARAMS <command>CMD</command><value>N</value>; CMD left|right|top|bottom (N steps),
 *                       SetAsPreset (N = preset 1..4) or GoToPreset (404 if never set)
 * NAME "framerate":     PARAMS <value>15</value> (a <command> element, if any, is ignored)
 * NAME "visual effect": PARAMS <value>R=1#Q=4#B=0</value>
 * NAME "audio input":   PARAMS <value>1|0</value>
 * (other names are kept in the command log and answered 200)
 * NAME "alarm config":  method get (no PARAMS) or set with PARAMS a list of <value ID="n">v</value>,
 *                       n = 1 alarm, 2 motion, 3 record, 4 overwrite, 5 notification (yes|no),
 *                       6 sensitivity (number); IDs left out keep their value. A set is answered
 *                       with no body; a get with:
 *   <?xml version="1.0" encoding="utf-8"?><ipcam><operation><method>get</method><name>alarm config</name>
 *   <params><entry ID="1">CONFIG_ALARM_ENABLE</entry><value ID="1">yes</value><entry ID="2">
 *   CONFIG_ALARM_BYMOTION</entry><value ID="2">yes</value><entry ID="3">CONFIG_ALARM_RECORD</entry>
 *   <value ID="3">yes</value><entry ID="4">CONFIG_ALARM_OVERWRITE</entry><value ID="4">yes</value>
 *   <entry ID="5">CONFIG_ALARM_NOTIFICATION</entry><value ID="5">yes</value><entry ID="6">
 *   CONFIG_MOTION_SENSITIVITY</entry><value ID="6">5</value></params></operation></ipcam>
 *   (without whitespace between tags)
 * NAME "MediaStorage":  method get, PARAMS <path>/MotionFiredEvents/</path><offset>0</offset>; path is a
 *                       root (/MotionFiredEvents/ or /DIDOFiredEvents/: dated folders) or a dated folder
 *                       (/MotionFiredEvents/2014-03-05/: files); offset = items already held, -1 = from
 *                       the start again. Reply, PAGE_SIZE (5) items a page, newest first:
 *   <?xml version="1.0" encoding="utf-8"?><ipcam><operation><method>get</method><name>MediaStorage</name>
 *   <params><CODE>0</CODE><FLAGS>0x0</FLAGS><ITEM Type="1">2014-03-07</ITEM>...</params></operation></ipcam>
 *   FLAGS 0x1 when no more items follow; Type "1" a folder, "2" a file named like 12H.30M.45S. An unknown
 *   path gives CODE 0, FLAGS 0x1 and no items.
 * NAME "CONFIG_VIDEO_MFLIP" (any name containing "mflip"): get, or set with PARAMS <value>0|1</value>.
 *   Reply: ...<name>config</name><params><entry ID="1">CONFIG_VIDEO_MFLIP</entry><value ID="1">0</value>
 *   </params>...
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import sIP.SipWrapper;

public final class CameraServer {

	public static final String HOST = "127.0.0.1";
	/** Digest realm of the registrar and the cameras (the platform names 127.0.0.1 as SIP domain). */
	public static final String REALM = "127.0.0.1";
	/** Most a registration is granted, in seconds. */
	public static final int MAX_EXPIRES = 180;

	private static final AtomicInteger STACKS = new AtomicInteger();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Pattern VALUE_ID = Pattern.compile("<value ID=\"(\\d+)\">([^<]*)</value>");

	private final SipStack stack;
	private final EventScanner scanner;
	private final ListeningPoint listeningPoint;
	private final SipProvider provider;
	private final AddressFactory addressFactory;
	private final HeaderFactory headerFactory;
	private final MessageFactory messageFactory;
	private final ScheduledExecutorService executor;

	// guarded by this
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, CameraDevice> devices = new HashMap<String, CameraDevice>();
	private final Map<String, CameraCall> calls = new HashMap<String, CameraCall>(); // by Call-ID
	private final Set<String> nonces = new LinkedHashSet<String>();
	private final Map<String, String> bindings = new HashMap<String, String>(); // user -> contact
	private final Map<String, Long> bindingExpiry = new HashMap<String, Long>();
	private final Map<String, Integer> byeCounts = new HashMap<String, Integer>();
	private final Map<String, Integer> audioReceived = new HashMap<String, Integer>();
	private final Map<String, String> lastPlayback = new HashMap<String, String>();
	private final List<String> requestLog = new ArrayList<String>();
	private boolean inviteAuth = true, messageAuth = true;
	private volatile boolean stopped;

	/** Counts RTP packets the calls receive, per camera. */
	final class Counter {
		void audioReceived(String device) {
			synchronized (CameraServer.this) {
				increment(audioReceived, device);
			}
		}
	}

	private final Counter counter = new Counter();

	private CameraServer(int sipPort) throws Exception {
		loadData();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "camera-standin-" + STACKS.incrementAndGet());
		properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		properties.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "false");
		stack = new SipStackImpl(properties);
		scanner = ((SipStackImpl) stack).getEventScanner();
		// made directly, not through SipFactory, so they come from the same class loader as the stack
		addressFactory = new AddressFactoryImpl();
		headerFactory = new HeaderFactoryImpl();
		messageFactory = new MessageFactoryImpl();
		ListeningPoint point = null;
		SipProvider made = null;
		Exception failure = null;
		for (int attempt = 0; attempt < 5 && made == null; attempt++) {
			try {
				point = stack.createListeningPoint(HOST, sipPort == 0 ? freeUdpPort() : sipPort, ListeningPoint.UDP);
				made = stack.createSipProvider(point);
				made.addSipListener(listener);
			} catch (Exception e) {
				failure = e;
				if (point != null) {
					try {
						stack.deleteListeningPoint(point);
					} catch (Exception ignored) {
						// not made
					}
					point = null;
				}
				made = null;
				if (sipPort != 0) {
					break;
				}
			}
		}
		if (made == null) {
			stopStack();
			throw failure;
		}
		listeningPoint = point;
		provider = made;
		executor = Executors.newScheduledThreadPool(2, new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "camera-rtp-sender-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/** Starts the cameras' SIP side on UDP 127.0.0.1:sipPort (0 = any free port). */
	public static CameraServer start(int sipPort) throws IOException {
		try {
			return new CameraServer(sipPort);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("camera stand-in could not start: " + e, e);
		}
	}

	public int getSipPort() {
		return listeningPoint.getPort();
	}

	public String getSipHost() {
		return HOST;
	}

	/** Ends every call (RTP stops, no BYE sent) and the SIP stack. */
	public void stop() {
		synchronized (this) {
			if (stopped) {
				return;
			}
			stopped = true;
			for (CameraCall call : calls.values()) {
				call.stop();
			}
			calls.clear();
		}
		executor.shutdownNow();
		try {
			provider.removeSipListener(listener);
			stack.deleteSipProvider(provider);
			stack.deleteListeningPoint(listeningPoint);
		} catch (Exception e) {
			// stopping anyway
		}
		stopStack();
	}

	private void stopStack() {
		stack.stop();
		// the stack leaves its event thread waiting on an empty queue: wake it so it ends
		if (scanner != null) {
			scanner.forceStop();
			scanner.addEvent(new EventWrapper(new EventObject(this), null));
		}
	}

	private static int freeUdpPort() throws IOException {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(HOST));
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	private void loadData() throws IOException {
		Properties data = new Properties();
		InputStream in = CameraServer.class.getResourceAsStream("/standin/standin.properties");
		if (in == null) {
			try {
				in = new FileInputStream("stubs/standin/standin.properties");
			} catch (IOException e) {
				in = null;
			}
		}
		if (in != null) {
			try {
				data.load(in);
			} finally {
				in.close();
			}
		}
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("account.") && key.endsWith(".password")) {
				accounts.put(key.substring(8, key.length() - 9), data.getProperty(key));
			}
			if (key.startsWith("device.") && key.endsWith(".online")) {
				String number = key.substring(7, key.length() - 7);
				CameraDevice device = new CameraDevice(number, "1".equals(data.getProperty(key).trim()),
						data.getProperty("device." + number + ".videokey", "").trim());
				device.platform = data.getProperty("device." + number + ".platform", "").trim();
				device.firmware = data.getProperty("device." + number + ".firmware", "").trim();
				devices.put(number, device);
			}
		}
	}

	// ---------------------------------------------------------------- set-up and inspection for tests

	/** Adds (or changes) an account the registrar and cameras accept. */
	public synchronized void addAccount(String user, String password) {
		accounts.put(user, password);
	}

	/** Adds (or replaces) a camera. */
	public synchronized void addDevice(String device, boolean online, String videoKey) {
		devices.put(device, new CameraDevice(device, online, videoKey));
	}

	public synchronized void setOnline(String device, boolean online) {
		require(device).online = online;
	}

	/**
	 * Whether the camera's new calls hold their RTP until the app re-INVITEs: the stream is lost on
	 * its way, and a re-INVITE brings it.
	 */
	public synchronized void holdStream(String device, boolean hold) {
		require(device).streamHeld = hold;
	}

	/** Each of the camera's calls sends this many video frames at once, ahead of their time. */
	public synchronized void sendBurst(String device, int frames) {
		for (CameraCall call : calls.values()) {
			if (call.device.number.equals(device)) {
				call.burst(frames);
			}
		}
	}

	/** Whether INVITE and out-of-call MESSAGE need digest credentials (both do by default). */
	public synchronized void setAuthRequired(boolean invite, boolean message) {
		inviteAuth = invite;
		messageAuth = message;
	}

	public synchronized boolean isRegistered(String user) {
		Long until = bindingExpiry.get(user);
		return until != null && until > System.currentTimeMillis();
	}

	/** How many BYEs of the app the camera answered. */
	public synchronized int getByeCount(String device) {
		return count(byeCounts, device);
	}

	/** RTP packets received on the camera's audio ports, all its calls together. */
	public synchronized int getAudioPacketsReceived(String device) {
		return count(audioReceived, device);
	}

	/** Calls of the camera going on now. */
	public synchronized int getActiveCallCount(String device) {
		int n = 0;
		for (CameraCall call : calls.values()) {
			if (call.device.number.equals(device)) {
				n++;
			}
		}
		return n;
	}

	/** The file path of the camera's last playback INVITE, or null. */
	public synchronized String getLastPlayback(String device) {
		return lastPlayback.get(device);
	}

	/** alarm, motion, record, overwrite, notification ("yes"/"no") and sensitivity, as now set. */
	public String[] getAlarmConfig(String device) {
		CameraDevice camera = device(device);
		synchronized (camera) {
			return camera.alarm.clone();
		}
	}

	public void setAlarmConfig(String device, String alarm, String motion, String record, String overwrite,
			String notification, int sensitivity) {
		CameraDevice camera = device(device);
		synchronized (camera) {
			String[] values = { alarm, motion, record, overwrite, notification, String.valueOf(sensitivity) };
			System.arraycopy(values, 0, camera.alarm, 0, 6);
		}
	}

	/** The commands the camera got, oldest first, each "method name command value" (empty parts kept). */
	public List<String> getCommands(String device) {
		CameraDevice camera = device(device);
		synchronized (camera) {
			return new ArrayList<String>(camera.commands);
		}
	}

	/** The last command the camera got, or null. */
	public String getLastCommand(String device) {
		List<String> commands = getCommands(device);
		return commands.isEmpty() ? null : commands.get(commands.size() - 1);
	}

	/** Pan position {x, y}: right and bottom add steps, left and top take them away. */
	public int[] getPanPosition(String device) {
		CameraDevice camera = device(device);
		synchronized (camera) {
			return new int[] { camera.panX, camera.panY };
		}
	}

	/** Whether preset n (1..4) was set. */
	public boolean hasPreset(String device, int n) {
		CameraDevice camera = device(device);
		synchronized (camera) {
			return camera.presets.containsKey(n);
		}
	}

	public int getFramerate(String device) {
		return device(device).framerate();
	}

	public String getVisualEffect(String device) {
		CameraDevice camera = device(device);
		synchronized (camera) {
			return camera.visualEffect;
		}
	}

	public boolean getAudioInput(String device) {
		CameraDevice camera = device(device);
		synchronized (camera) {
			return camera.audioInput;
		}
	}

	/** Removes all recorded events of the camera (the roots stay, empty). */
	public void clearEvents(String device) {
		device(device).clearEvents();
	}

	/** Adds a recorded event file: root e.g. "/MotionFiredEvents/", date "2014-03-05", time "12H.30M.45S". */
	public void addEvent(String device, String root, String date, String time, int lengthSeconds) {
		device(device).addEvent(root, date, time, lengthSeconds);
	}

	/** Every request the server got, oldest first, as "METHOD user" (user of the request URI). */
	public synchronized List<String> getRequestLog() {
		return new ArrayList<String>(requestLog);
	}

	/**
	 * The camera hangs up: it sends BYE in each of its calls and stops their RTP. False when it has no
	 * call.
	 */
	public boolean hangUp(String device) {
		List<CameraCall> ending = new ArrayList<CameraCall>();
		synchronized (this) {
			for (Iterator<CameraCall> it = calls.values().iterator(); it.hasNext();) {
				CameraCall call = it.next();
				if (call.device.number.equals(device)) {
					ending.add(call);
					it.remove();
				}
			}
		}
		boolean sent = false;
		for (CameraCall call : ending) {
			call.stop();
			try {
				Request bye = messageFactory.createRequest((URI) call.remoteTarget.clone(), Request.BYE,
						headerFactory.createCallIdHeader(call.callId),
						headerFactory.createCSeqHeader(++call.cseq, Request.BYE),
						headerFactory.createFromHeader(call.localAddress, call.localTag),
						headerFactory.createToHeader(call.remoteAddress, call.remoteTag), via(),
						headerFactory.createMaxForwardsHeader(70));
				ClientTransaction transaction = provider.getNewClientTransaction(bye);
				transaction.setApplicationData(device);
				transaction.sendRequest();
				sent = true;
			} catch (Exception e) {
				// the call is over on this side anyway
			}
		}
		return sent;
	}

	private CameraDevice require(String device) {
		CameraDevice camera = devices.get(device);
		if (camera == null) {
			throw new IllegalArgumentException("no camera " + device);
		}
		return camera;
	}

	private synchronized CameraDevice device(String device) {
		return require(device);
	}

	private static void increment(Map<String, Integer> counts, String key) {
		Integer n = counts.get(key);
		counts.put(key, n == null ? 1 : n + 1);
	}

	private static int count(Map<String, Integer> counts, String key) {
		Integer n = counts.get(key);
		return n == null ? 0 : n;
	}

	// ---------------------------------------------------------------- SIP

	private final SipListener listener = new SipListener() {
		@Override
		public void processRequest(RequestEvent requestEvent) {
			try {
				onRequest(requestEvent);
			} catch (Exception e) {
				// a request we could not handle gets no answer
			}
		}

		@Override
		public void processResponse(ResponseEvent responseEvent) {
			// the app's answer to a hang-up needs nothing more
		}

		@Override
		public void processTimeout(TimeoutEvent timeoutEvent) {
			// nothing to retry
		}

		@Override
		public void processIOException(IOExceptionEvent exceptionEvent) {
			// loopback
		}

		@Override
		public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
			// nothing kept per transaction
		}

		@Override
		public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
			// no stack dialogs
		}
	};

	private void onRequest(RequestEvent requestEvent) throws Exception {
		Request request = requestEvent.getRequest();
		String method = request.getMethod();
		String user = request.getRequestURI() instanceof SipURI ? ((SipURI) request.getRequestURI()).getUser() : null;
		synchronized (this) {
			if (stopped) {
				return;
			}
			requestLog.add(method + " " + user);
		}
		if (Request.ACK.equals(method)) {
			CameraCall call;
			synchronized (this) {
				call = calls.get(callId(request));
			}
			if (call != null) {
				call.acked = true;
			}
			return;
		}
		ServerTransaction transaction = requestEvent.getServerTransaction();
		if (transaction == null) {
			try {
				transaction = provider.getNewServerTransaction(request);
			} catch (Exception e) {
				return; // a retransmission of a request being answered
			}
		}
		if (Request.REGISTER.equals(method)) {
			onRegister(transaction, request);
		} else if (Request.INVITE.equals(method)) {
			onInvite(transaction, request, user);
		} else if (Request.INFO.equals(method)) {
			onInfo(transaction, request);
		} else if (Request.MESSAGE.equals(method)) {
			onMessage(transaction, request, user);
		} else if (Request.BYE.equals(method)) {
			onBye(transaction, request);
		} else if (Request.CANCEL.equals(method)) {
			answer(transaction, request, 481, null);
		} else if (Request.OPTIONS.equals(method)) {
			answer(transaction, request, 200, null);
		} else {
			answer(transaction, request, 405, null);
		}
	}

	private void onRegister(ServerTransaction transaction, Request request) throws Exception {
		int verdict = authenticate(request);
		if (verdict != 0) {
			answer(transaction, request, verdict, null);
			return;
		}
		FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
		String user = ((SipURI) from.getAddress().getURI()).getUser();
		int requested = MAX_EXPIRES;
		ExpiresHeader expiresHeader = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		if (contact != null && contact.getExpires() >= 0) {
			requested = contact.getExpires();
		} else if (expiresHeader != null) {
			requested = expiresHeader.getExpires();
		}
		int granted = Math.min(requested, MAX_EXPIRES);
		synchronized (this) {
			if (granted > 0 && contact != null) {
				bindings.put(user, contact.getAddress().getURI().toString());
				bindingExpiry.put(user, System.currentTimeMillis() + granted * 1000L);
			} else {
				bindings.remove(user);
				bindingExpiry.remove(user);
			}
		}
		Response response = messageFactory.createResponse(200, request);
		tag(response);
		response.addHeader(headerFactory.createExpiresHeader(granted));
		if (contact != null && granted > 0) {
			ContactHeader answerContact = headerFactory.createContactHeader(contact.getAddress());
			answerContact.setExpires(granted);
			response.addHeader(answerContact);
		}
		transaction.sendResponse(response);
	}

	private void onInvite(ServerTransaction transaction, Request request, String user) throws Exception {
		String callId = callId(request);
		String toTag = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag();
		String body = body(request);
		if (toTag != null) { // re-INVITE
			CameraCall call;
			synchronized (this) {
				call = calls.get(callId);
			}
			if (call == null || !toTag.equals(call.localTag)) {
				answer(transaction, request, 481, null);
				return;
			}
			readOffer(call, body);
			call.start(); // a held stream starts now
			call.sdpVersion++;
			Response response = messageFactory.createResponse(200, request);
			response.addHeader(contact(call.device.number));
			response.setContent(sdp(call), headerFactory.createContentTypeHeader("application", "sdp"));
			transaction.sendResponse(response);
			return;
		}
		boolean needAuth;
		synchronized (this) {
			needAuth = inviteAuth;
		}
		if (needAuth) {
			int verdict = authenticate(request);
			if (verdict != 0) {
				answer(transaction, request, verdict, null);
				return;
			}
		}
		CameraDevice device;
		synchronized (this) {
			device = user == null ? null : devices.get(user);
		}
		if (device == null) {
			answer(transaction, request, 404, null);
			return;
		}
		if (!device.online) {
			answer(transaction, request, 480, null);
			return;
		}
		String playbackPath = null;
		int length = -1;
		Header subject = request.getHeader("Subject");
		String subjectText = subject == null ? null : headerText(subject);
		if (subjectText != null && subjectText.toLowerCase().startsWith("playback:")) {
			playbackPath = subjectText.substring("playback:".length()).trim();
			length = device.recordLength(playbackPath);
			if (length < 0) {
				answer(transaction, request, 404, null);
				return;
			}
		}
		FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
		ToHeader to = (ToHeader) request.getHeader(ToHeader.NAME);
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		URI target = contact != null ? contact.getAddress().getURI() : from.getAddress().getURI();
		String localTag = newTag();
		CameraCall call = new CameraCall(device, callId, localTag, to.getAddress(), from.getAddress(), from.getTag(),
				target, playbackPath, length, executor, counter);
		readOffer(call, body);
		synchronized (this) {
			if (stopped) {
				call.stop();
				return;
			}
			CameraCall old = calls.put(callId, call);
			if (old != null) {
				old.stop();
			}
			if (playbackPath != null) {
				lastPlayback.put(device.number, playbackPath);
			}
		}
		Response ringing = messageFactory.createResponse(180, request);
		((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(localTag);
		ringing.addHeader(contact(device.number));
		transaction.sendResponse(ringing);
		Response ok = messageFactory.createResponse(200, request);
		((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(localTag);
		ok.addHeader(contact(device.number));
		ok.setContent(sdp(call), headerFactory.createContentTypeHeader("application", "sdp"));
		if (!device.streamHeld) {
			call.start();
		}
		transaction.sendResponse(ok);
	}

	/** Takes the audio and video ports and addresses of an SDP offer (ignored when absent). */
	private static void readOffer(CameraCall call, String body) {
		if (body == null) {
			return;
		}
		String sessionAddress = null, mediaAddress = null, kind = null;
		String audioHost = null, videoHost = null;
		int audioPort = -1, videoPort = -1;
		for (String raw : body.split("\r?\n")) {
			String line = raw.trim();
			if (line.startsWith("m=")) {
				String[] parts = line.substring(2).split("\\s+");
				kind = parts[0];
				mediaAddress = null;
				int port = parts.length > 1 ? parseInt(parts[1].split("/")[0], -1) : -1;
				if ("audio".equals(kind)) {
					audioPort = port;
				} else if ("video".equals(kind)) {
					videoPort = port;
				}
			} else if (line.startsWith("c=")) {
				String[] parts = line.substring(2).split("\\s+");
				String address = parts.length > 2 ? parts[2].split("/")[0] : null;
				if (kind == null) {
					sessionAddress = address;
				} else {
					mediaAddress = address;
					if ("audio".equals(kind)) {
						audioHost = address;
					} else if ("video".equals(kind)) {
						videoHost = address;
					}
				}
			}
		}
		if (mediaAddress == null && kind == null) {
			return;
		}
		call.setDestinations(audioHost != null ? audioHost : sessionAddress, audioPort,
				videoHost != null ? videoHost : sessionAddress, videoPort);
	}

	private String sdp(CameraCall call) {
		CameraDevice device = call.device;
		int[] size = device.size();
		String key = device.videoKey;
		String encryption;
		if (key == null || key.length() == 0) {
			encryption = "None";
		} else {
			String random = String.valueOf(100000000 + RANDOM.nextInt(900000000));
			encryption = "0x1&0x1&" + random + "&" + SipWrapper.md5Hex(key + ":" + random);
		}
		String range = call.playback ? "npt=0-" + call.lengthSeconds : "npt=now-";
		StringBuilder sdp = new StringBuilder();
		sdp.append("v=0\r\n");
		sdp.append("o=").append(device.number).append(' ').append(call.callId).append(' ').append(call.sdpVersion)
				.append(" IN IP4 ").append(HOST).append("\r\n");
		sdp.append("s=").append(device.number).append("\r\n");
		sdp.append("c=IN IP4 ").append(HOST).append("\r\n");
		sdp.append("t=0 0\r\n");
		sdp.append("a=control:*\r\n");
		sdp.append("a=devicetype:").append(device.platform).append("\r\n");
		sdp.append("a=firmware:").append(device.firmware).append("\r\n");
		sdp.append("a=range:").append(range).append("\r\n");
		sdp.append("a=encryption:").append(encryption).append("\r\n");
		sdp.append("m=audio ").append(call.audioPort()).append(" RTP/AVP 0\r\n");
		sdp.append("c=IN IP4 ").append(HOST).append("\r\n");
		sdp.append("a=rtpmap:0 PCMU/8000\r\n");
		sdp.append(call.playback ? "a=sendonly\r\n" : "a=sendrecv\r\n");
		sdp.append("m=video ").append(call.videoPort()).append(" RTP/AVP 96\r\n");
		sdp.append("c=IN IP4 ").append(HOST).append("\r\n");
		sdp.append("a=rtpmap:96 H264/90000\r\n");
		sdp.append("a=framerate:").append(device.framerate()).append("\r\n");
		sdp.append("a=framesize:96 ").append(size[0]).append('-').append(size[1]).append("\r\n");
		sdp.append("a=sendonly\r\n");
		return sdp.toString();
	}

	private void onInfo(ServerTransaction transaction, Request request) throws Exception {
		CameraCall call;
		synchronized (this) {
			call = calls.get(callId(request));
		}
		String toTag = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag();
		if (call == null || toTag == null || !toTag.equals(call.localTag)) {
			answer(transaction, request, 481, null);
			return;
		}
		String[] result = command(call.device, body(request));
		answer(transaction, request, Integer.parseInt(result[0]), result[1]);
	}

	private void onMessage(ServerTransaction transaction, Request request, String user) throws Exception {
		String toTag = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag();
		CameraDevice device;
		boolean needAuth;
		synchronized (this) {
			needAuth = messageAuth && toTag == null;
			CameraCall call = toTag == null ? null : calls.get(callId(request));
			device = call != null ? call.device : user == null ? null : devices.get(user);
		}
		if (needAuth) {
			int verdict = authenticate(request);
			if (verdict != 0) {
				answer(transaction, request, verdict, null);
				return;
			}
		}
		if (device == null) {
			answer(transaction, request, 404, null);
			return;
		}
		if (!device.online) {
			answer(transaction, request, 480, null);
			return;
		}
		String[] result = command(device, body(request));
		answer(transaction, request, Integer.parseInt(result[0]), result[1]);
	}

	private void onBye(ServerTransaction transaction, Request request) throws Exception {
		CameraCall call;
		String toTag = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag();
		synchronized (this) {
			call = calls.get(callId(request));
			if (call != null && toTag != null && toTag.equals(call.localTag)) {
				calls.remove(call.callId);
				increment(byeCounts, call.device.number);
			} else {
				call = null;
			}
		}
		if (call == null) {
			answer(transaction, request, 481, null);
			return;
		}
		call.stop();
		answer(transaction, request, 200, null);
	}

	// ---------------------------------------------------------------- camera commands

	/** Carries out a command body; gives {status, reply body or null}. */
	private String[] command(CameraDevice device, String body) {
		if (body == null || body.indexOf("<operation>") < 0) {
			return new String[] { "400", null };
		}
		String method = element(body, "method", "").trim();
		String name = element(body, "name", "").trim();
		String params = element(body, "params", "");
		String command = element(params, "command", "").trim();
		String value = firstPlainValue(params);
		synchronized (device) {
			device.commands.add(method + " " + name + " " + command + " " + value);
		}
		String lowerName = name.toLowerCase();
		if (lowerName.equals("pan")) {
			return pan(device, command, value);
		}
		if (lowerName.equals("framerate")) {
			int fps = parseInt(value, -1);
			if ("set".equalsIgnoreCase(method) && fps > 0) {
				synchronized (device) {
					device.framerate = fps;
				}
				List<CameraCall> ofDevice = callsOf(device);
				for (CameraCall call : ofDevice) {
					call.setFramerate(fps);
				}
			}
			return new String[] { "200", null };
		}
		if (lowerName.equals("visual effect")) {
			if ("set".equalsIgnoreCase(method) && value.length() > 0) {
				device.setVisualEffect(value);
			}
			return new String[] { "200", null };
		}
		if (lowerName.equals("audio input")) {
			if ("set".equalsIgnoreCase(method)) {
				synchronized (device) {
					device.audioInput = "1".equals(value) || "yes".equalsIgnoreCase(value);
				}
			}
			return new String[] { "200", null };
		}
		if (lowerName.contains("alarm")) {
			return new String[] { "200", alarmConfig(device, "set".equalsIgnoreCase(method) ? params : null) };
		}
		if (lowerName.contains("mediastorage")) {
			return new String[] { "200", mediaStorage(device, params) };
		}
		if (lowerName.contains("mflip")) {
			synchronized (device) {
				if ("set".equalsIgnoreCase(method) && value.length() > 0) {
					device.mflip = value;
				} else {
					Matcher matcher = VALUE_ID.matcher(params);
					if ("set".equalsIgnoreCase(method) && matcher.find()) {
						device.mflip = matcher.group(2);
					}
				}
				return new String[] { "200", reply("config", "<entry ID=\"1\">CONFIG_VIDEO_MFLIP</entry><value ID=\"1\">"
						+ device.mflip + "</value>") };
			}
		}
		return new String[] { "200", null };
	}

	private String[] pan(CameraDevice device, String command, String value) {
		int n = parseInt(value, 1);
		synchronized (device) {
			if (command.equalsIgnoreCase("left")) {
				device.panX -= n;
			} else if (command.equalsIgnoreCase("right")) {
				device.panX += n;
			} else if (command.equalsIgnoreCase("top") || command.equalsIgnoreCase("up")) {
				device.panY -= n;
			} else if (command.equalsIgnoreCase("bottom") || command.equalsIgnoreCase("down")) {
				device.panY += n;
			} else if (command.equalsIgnoreCase("SetAsPreset")) {
				device.presets.put(n, new int[] { device.panX, device.panY });
			} else if (command.equalsIgnoreCase("GoToPreset")) {
				int[] position = device.presets.get(n);
				if (position == null) {
					return new String[] { "404", null };
				}
				device.panX = position[0];
				device.panY = position[1];
			}
		}
		return new String[] { "200", null };
	}

	private static final String[] ALARM_ENTRIES = { "CONFIG_ALARM_ENABLE", "CONFIG_ALARM_BYMOTION",
			"CONFIG_ALARM_RECORD", "CONFIG_ALARM_OVERWRITE", "CONFIG_ALARM_NOTIFICATION", "CONFIG_MOTION_SENSITIVITY" };

	private static String alarmConfig(CameraDevice device, String setParams) {
		StringBuilder params = new StringBuilder();
		synchronized (device) {
			if (setParams != null) {
				Matcher matcher = VALUE_ID.matcher(setParams);
				while (matcher.find()) {
					int id = parseInt(matcher.group(1), 0);
					String value = matcher.group(2).trim();
					if (id >= 1 && id <= 6 && value.length() > 0) {
						device.alarm[id - 1] = value;
					}
				}
				// a set is answered with an empty body; a get reads the settings back
				return null;
			}
			for (int i = 0; i < 6; i++) {
				params.append("<entry ID=\"").append(i + 1).append("\">").append(ALARM_ENTRIES[i]).append("</entry>")
						.append("<value ID=\"").append(i + 1).append("\">").append(device.alarm[i]).append("</value>");
			}
		}
		return reply("alarm config", params.toString());
	}

	private static String mediaStorage(CameraDevice device, String params) {
		String path = element(params, "path", "").trim();
		int offset = parseInt(element(params, "offset", "0").trim(), 0);
		if (offset < 0) {
			offset = 0;
		}
		List<String[]> items = device.list(path);
		if (items == null) {
			items = Collections.emptyList();
		}
		int end = Math.min(items.size(), offset + CameraDevice.PAGE_SIZE);
		StringBuilder reply = new StringBuilder("<CODE>0</CODE><FLAGS>").append(end >= items.size() ? "0x1" : "0x0")
				.append("</FLAGS>");
		for (int i = offset; i < end; i++) {
			reply.append("<ITEM Type=\"").append(items.get(i)[0]).append("\">").append(items.get(i)[1]).append("</ITEM>");
		}
		return reply("MediaStorage", reply.toString());
	}

	private static String reply(String name, String params) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ipcam><operation><method>get</method><name>" + name
				+ "</name><params>" + params + "</params></operation></ipcam>";
	}

	private synchronized List<CameraCall> callsOf(CameraDevice device) {
		List<CameraCall> result = new ArrayList<CameraCall>();
		for (CameraCall call : calls.values()) {
			if (call.device == device) {
				result.add(call);
			}
		}
		return result;
	}

	/** The text of the first <tag>...</tag>, or the default. */
	private static String element(String text, String tag, String otherwise) {
		int start = text.indexOf("<" + tag + ">");
		if (start < 0) {
			return otherwise;
		}
		start += tag.length() + 2;
		int end = text.indexOf("</" + tag + ">", start);
		return end < 0 ? otherwise : text.substring(start, end);
	}

	/** The text of the first <value> without an ID, or "". */
	private static String firstPlainValue(String params) {
		return element(params, "value", "").trim();
	}

	// ---------------------------------------------------------------- digest authentication

	/** 0 when the request carries right credentials; else the status to answer (401 or 403). */
	private int authenticate(Request request) throws Exception {
		Header authorization = request.getHeader("Authorization");
		if (authorization == null) {
			authorization = request.getHeader("Proxy-Authorization");
		}
		if (authorization == null) {
			return 401;
		}
		Map<String, String> digest = SipWrapper.parseDigest(headerText(authorization));
		String user = digest.get("username");
		String password;
		boolean knownNonce;
		synchronized (this) {
			password = user == null ? null : accounts.get(user);
			knownNonce = nonces.contains(digest.get("nonce"));
		}
		if (password == null || !REALM.equals(digest.get("realm"))) {
			return 403;
		}
		String ha1 = SipWrapper.md5Hex(user + ":" + REALM + ":" + password);
		String ha2 = SipWrapper.md5Hex(request.getMethod() + ":" + digest.get("uri"));
		String expected;
		if (digest.get("qop") != null) {
			expected = SipWrapper.md5Hex(ha1 + ":" + digest.get("nonce") + ":" + digest.get("nc") + ":" + digest.get("cnonce") + ":"
					+ digest.get("qop") + ":" + ha2);
		} else {
			expected = SipWrapper.md5Hex(ha1 + ":" + digest.get("nonce") + ":" + ha2);
		}
		if (!expected.equalsIgnoreCase(digest.get("response"))) {
			return 403;
		}
		return knownNonce ? 0 : 401;
	}

	private void answer(ServerTransaction transaction, Request request, int status, String body) throws Exception {
		Response response = messageFactory.createResponse(status, request);
		tag(response);
		if (status == 401) {
			String nonce = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
			synchronized (this) {
				nonces.add(nonce);
				if (nonces.size() > 1000) {
					Iterator<String> oldest = nonces.iterator();
					oldest.next();
					oldest.remove();
				}
			}
			boolean stale = request.getHeader("Authorization") != null;
			response.addHeader(headerFactory.createHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\""
					+ nonce + "\", algorithm=MD5, qop=\"auth\"" + (stale ? ", stale=TRUE" : "")));
		}
		if (body != null) {
			response.setContent(body.getBytes(StandardCharsets.UTF_8), headerFactory.createContentTypeHeader("text",
					"xml"));
		}
		transaction.sendResponse(response);
	}

	// ---------------------------------------------------------------- helpers

	private void tag(Response response) throws Exception {
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		if (to.getTag() == null && response.getStatusCode() > 100) {
			to.setTag(newTag());
		}
	}

	private ContactHeader contact(String user) throws Exception {
		SipURI uri = addressFactory.createSipURI(user, HOST);
		uri.setPort(getSipPort());
		return headerFactory.createContactHeader(addressFactory.createAddress(uri));
	}

	private List<ViaHeader> via() throws Exception {
		List<ViaHeader> vias = new ArrayList<ViaHeader>();
		vias.add(headerFactory.createViaHeader(HOST, getSipPort(), ListeningPoint.UDP,
				"z9hG4bK" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE)));
		return vias;
	}

	private static String callId(Request request) {
		return ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
	}

	private static String body(Request request) {
		byte[] raw = request.getRawContent();
		return raw == null || raw.length == 0 ? null : new String(raw, StandardCharsets.UTF_8);
	}

	private static String headerText(Header header) {
		String text = header.toString();
		int colon = text.indexOf(':');
		return (colon < 0 ? text : text.substring(colon + 1)).trim();
	}

	private static String newTag() {
		return Integer.toHexString(RANDOM.nextInt() & 0x7fffffff);
	}

	private static int parseInt(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}
}

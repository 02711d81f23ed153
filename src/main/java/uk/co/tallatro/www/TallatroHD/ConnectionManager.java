/*
 * Holds the session with the camera platform and with the cameras. The platform half wraps each
 * request in a SOAP envelope, posts it over a pooled HTTP client and keeps the device list of the
 * last login or refresh in loginParser, which every per-camera lookup and SIP address reads. The
 * SIP half starts on the first openCamera: it asks that list for the camera's SIP server,
 * registers, and only once registration succeeds sends the INVITE for the camera in
 * pendingCameraIndex. Answers arrive through the SipInterface callbacks, which clear the matching
 * busy flag in ConnectionState, update the active camera and pass the outcome to the controller
 * when one is set.
 */
package uk.co.tallatro.www.TallatroHD;

import globalconfig.GlobalConfig;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

import sIP.SipInterface;
import sIP.SipOperation;
import sIP.SipRunningException;
import sIP.SipSettingException;
import sOAP.SoapException;
import sOAP.SoapParseException;
import sOAP.SoapParser;
import sOAP.SoapRegisterParser;

/**
 * The hub every screen calls: the camera platform over SOAP/HTTP (account, device list) and the
 * camera sessions over SIP. Results of SIP operations reach the controller that was set last.
 */
public class ConnectionManager implements SipInterface {

	/**
	 * The envelope is split in two so post can put the operation element between the halves; only
	 * a Body is sent, no Header.
	 */
	private static final String SOAP_ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>";
	private static final String SOAP_ENVELOPE_END = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	/**
	 * The ErrorInfo code the platform returns for success; any other value, null included, counts
	 * as failure in postForResult and fetchDeviceList.
	 */
	private static final String CODE_SUCCESS = "0";

	// plain HTTP only: the platform is reached over http
	private final CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(
			new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	/**
	 * May be null; every callback checks for that before calling it.
	 */
	private UIControllerInterface controller;
	/**
	 * Device list of the last login or refresh; the device getters and the SIP address builders
	 * read it, so they need a successful login first.
	 */
	private SoapParser loginParser;
	private String sessionId;
	private String userName;
	private String userPassword;
	/**
	 * Index into loginParser's list of the camera whose call was answered, or -1 when none; only
	 * onCallAnswered and refreshDeviceList's remapping set a real index.
	 */
	private int activeCameraIndex = -1;

	public ConnectionManager() {
	}

	public void setController(UIControllerInterface aController) {
		controller = aController;
	}

	public UIControllerInterface getController() {
		return controller;
	}

	// ---- platform side ----

	private static String escape(String value) {
		// Null becomes an empty element. The ampersand is replaced first, since otherwise the
		// ampersands of the entities added after it would be escaped again: "a<b" would end as
		// a&amp;lt;b instead of a&lt;b.
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/** Sends one SOAP request; names and values alternate after the operation name. */
	private String post(String operation, String... fields) throws ClientProtocolException, IOException {
		StringBuilder body = new StringBuilder(SOAP_ENVELOPE_START).append('<').append(operation).append('>');
		// The i + 1 < length test stops at the last full pair, so an odd trailing name is dropped.
		// Example: post("Logout", "SessionID", "s1") puts
		// <Logout><SessionID>s1</SessionID></Logout> in the Body.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append('<').append(fields[i]).append('>').append(escape(fields[i + 1]))
					.append("</").append(fields[i]).append('>');
		}
		body.append("</").append(operation).append('>').append(SOAP_ENVELOPE_END);
		// The address is read on every request, so a change to GlobalConfig.platformUrl applies
		// from the next call on.
		HttpPost request = new HttpPost(GlobalConfig.platformUrl);
		request.setHeader("SOAPAction", operation);
		request.setEntity(new StringEntity(body.toString(), ContentType.create("text/xml", "UTF-8")));
		HttpResponse response = httpClient.execute(request);
		// Reading the body before the status check consumes the entity, so the pooled connection
		// is released even when a non-200 status then throws.
		String reply = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new ClientProtocolException("HTTP " + response.getStatusLine().getStatusCode());
		}
		return reply;
	}

	/** Sends a request whose reply is register-style and tells whether its ErrorInfo code is success. */
	private boolean postForResult(String operation, String... fields) throws ClientProtocolException,
			IOException, SAXException, ParserConfigurationException, SoapParseException {
		SoapRegisterParser parser = new SoapRegisterParser();
		parser.parse(post(operation, fields));
		return CODE_SUCCESS.equals(parser.getErrorCode());
	}

	private SoapParser fetchDeviceList(String operation, String... fields) throws ClientProtocolException,
			IOException, SAXException, ParserConfigurationException, SoapException {
		SoapParser parser = new SoapParser();
		parser.parse(post(operation, fields));
		// A refused account or session becomes a SAXException carrying the code, so callers handle
		// it among their parse failures.
		if (!CODE_SUCCESS.equals(parser.getErrorCode())) {
			// the platform refused the account or the session
			throw new SAXException("platform error " + parser.getErrorCode());
		}
		return parser;
	}

	public void login(String aUserName, String aPassword) throws ClientProtocolException, IOException,
			InterruptedException, SAXException, ParserConfigurationException, SoapException {
		// The reply is fetched before any field changes, so a failed login leaves the previous
		// session, list and credentials in place.
		SoapParser parser = fetchDeviceList("Login", "UserName", aUserName, "Password", aPassword);
		loginParser = parser;
		sessionId = parser.getSessionId();
		userName = aUserName;
		userPassword = aPassword;
		// The new list may order cameras differently, so no old index is kept.
		activeCameraIndex = -1;
		GlobalConfig.curUserName = aUserName;
	}

	public void logout() throws ClientProtocolException, IOException {
		if (sessionId != null) {
			String oldSession = sessionId;
			// Cleared before posting, so a repeated call sends nothing even if this post throws.
			sessionId = null;
			post("Logout", "SessionID", oldSession);
		}
	}

	public boolean registerCamera(String deviceNumber, String verificationCode, String aUserName,
			String aPassword, String eMail) throws ClientProtocolException, IOException, SAXException,
			ParserConfigurationException, SoapParseException {
		return postForResult("RegisterUser", "DeviceNumber", deviceNumber, "VerificationCode",
				verificationCode, "UserName", aUserName, "Password", aPassword, "Email", eMail);
	}

	public boolean fetchCameraPassword(String aUserName) throws ClientProtocolException, IOException,
			SAXException, ParserConfigurationException, SoapException, SoapParseException {
		return postForResult("FetchPassword", "UserName", aUserName);
	}

	public boolean addDevice(String serialNo, String verifyNo) throws ClientProtocolException, IOException,
			SAXException, ParserConfigurationException, SoapParseException {
		// Uses the login session; before login it is null, which escape sends as an empty
		// SessionID.
		return postForResult("AddDevice", "SessionID", sessionId, "DeviceNumber", serialNo,
				"VerificationCode", verifyNo);
	}

	public boolean removeDevice(String serialNo) throws ClientProtocolException, IOException, SAXException,
			ParserConfigurationException, SoapParseException {
		return postForResult("RemoveDevice", "SessionID", sessionId, "DeviceNumber", serialNo);
	}

	/** Reads the account's cameras again; the active camera keeps its index by its number. */
	public void refreshDeviceList() throws ClientProtocolException, IOException, SAXException,
			ParserConfigurationException, SoapException {
		// The active camera's number is kept because indexes can shift. Example: active index 2
		// with number N; if the new list has N at 0 the index becomes 0, and if N is gone it stays
		// -1.
		String activeNumber = activeCameraIndex >= 0 ? loginParser.getDeviceNumber(activeCameraIndex) : null;
		loginParser = fetchDeviceList("GetDeviceList", "SessionID", sessionId);
		activeCameraIndex = -1;
		// Runs only when a camera was active and does not break, so with repeated numbers the last
		// match wins.
		for (int i = 0; activeNumber != null && i < loginParser.getDeviceAmount(); i++) {
			if (activeNumber.equals(loginParser.getDeviceNumber(i))) {
				activeCameraIndex = i;
			}
		}
	}

	/** Tells the platform that this account receives alarm pushes. */
	public void relateJPushApp() {
		// The session is captured now, while userName is read when the thread runs; the post
		// blocks on the network, hence the thread.
		final String session = sessionId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					postForResult("RelateJPushApp", "SessionID", session, "UserName", userName);
				} catch (Exception e) {
					// pushes stay unrelated until the next login
				}
			}
		}).start();
	}

	/** One attribute of each camera of the account, in list order. */
	private String[] deviceValues(String attribute) {
		// One entry per device, so index i here is index i for deviceIsOnline, deviceOEMIsOK and
		// openCamera.
		String[] values = new String[loginParser.getDeviceAmount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = loginParser.getDeviceAttributeValue(i, attribute);
		}
		return values;
	}

	public String[] getDeviceNames() {
		return deviceValues("Name");
	}

	public String[] getDeviceNumbers() {
		return deviceValues("EquipNo");
	}

	public String[] getDevicePlatforms() {
		return deviceValues("Platform");
	}

	public String[] getDeviceFirmwares() {
		return deviceValues("CurrentFirmwareVersion");
	}

	public boolean deviceIsOnline(int index) {
		return loginParser.deviceIsOnline(index);
	}

	/** The camera's OEM id must be this app's; "0" on either side matches any. */
	public boolean deviceOEMIsOK(int index) {
		// A null id fails. Example: with the app's id "12", camera ids "12" and "0" pass and "7"
		// fails; with the app's id "0" any non-null camera id passes.
		String oemId = loginParser.getOEMID(index);
		return oemId != null && (oemId.equals(GlobalConfig.clientOEMID) || oemId.equals("0")
				|| GlobalConfig.clientOEMID.equals("0"));
	}

	public int getActiveCameraIndex() {
		return activeCameraIndex;
	}

	// ---- SIP side ----

	private static final int EXPIRES = 180;
	/**
	 * Passed to SipOperation.setMessageType before each MESSAGE: getMediaStorageList uses the
	 * alarm-event type, getAlarmConfig the alarm-config type, every other message the other type.
	 */
	private static final int MESSAGE_OTHER = 0;
	private static final int MESSAGE_ALARM_EVENT = 2;
	private static final int MESSAGE_ALARM_CONFIG = 3;
	// the INFO answer for a preset the camera doesn't have
	private static final int STATUS_NOT_FOUND = 404;
	// the error code that tells the screen a preset doesn't exist
	static final int ERROR_PRESET_NOT_EXIST = 6;
	private static final int ERROR_SIP = 1;

	private final SipOperation sipOperation = new SipOperation();
	/**
	 * Busy flags set as each request is sent and cleared by the callback for its answer or by
	 * reportError.
	 */
	private final ConnectionState state = new ConnectionState();
	/**
	 * True from just before the event loop starts until unInit; openCamera uses it to start SIP
	 * only once.
	 */
	private boolean sipStarted = false;
	private boolean registered = false;
	private String sipServerIp;
	private int sipServerPort;
	private String sipDomain;
	private String localIp;
	private int localAudioPort;
	private int localVideoPort;
	/**
	 * Camera of the INVITE in flight or of an open waiting for registration; onCallAnswered copies
	 * it to activeCameraIndex and inviteRecord reuses it.
	 */
	private int pendingCameraIndex = -1;
	private CameraSetting currentSetting;
	private int framerate;

	/**
	 * params go in as given, unescaped, so callers pass ready-made XML fragments.
	 */
	private static String commandBody(String method, String name, String params) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ipcam><operation><method>" + method
				+ "</method><name>" + name + "</name><params>" + params + "</params></operation></ipcam>";
	}

	private static int freePort() {
		// Binding port 0 lets the OS pick a free UDP port; the socket is closed on return and only
		// the number is kept, with 0 when binding fails.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			return 0;
		}
	}

	private String userUri() {
		return "sip:" + userName + "@" + sipDomain;
	}

	/**
	 * Gives sip:<device number>@<server ip>:<server port>, using the server values startSip
	 * stored.
	 */
	private String cameraUri(int index) {
		return "sip:" + loginParser.getDeviceNumber(index) + "@" + sipServerIp + ":" + sipServerPort;
	}

	/** Starts SIP with the server the platform named for this camera and registers the account. */
	private void startSip(int index) throws SipSettingException, SipRunningException, SoapException {
		String number = loginParser.getDeviceNumber(index);
		String ip = loginParser.getSipServerIp(number);
		String port = loginParser.getSipServerPort(number);
		// No SIP server listed for this camera is reported as a bad platform reply.
		if (ip == null || port == null) {
			throw new SoapException();
		}
		sipServerIp = ip;
		sipServerPort = Integer.parseInt(port);
		// Without a domain the server's IP serves for the user URI and authentication.
		sipDomain = loginParser.getSipServerDomain(number) != null ? loginParser.getSipServerDomain(number) : ip;
		// the address the camera's server reaches this device at
		try (DatagramSocket probe = new DatagramSocket()) {
			// Connecting a UDP socket sends nothing but makes the OS choose a route, so its local
			// address is the interface facing the SIP server; any failure, an unknown host
			// included, ends the start before SipOperation is touched.
			probe.connect(InetAddress.getByName(sipServerIp), sipServerPort);
			localIp = probe.getLocalAddress().getHostAddress();
		} catch (IOException e) {
			throw new SipSettingException(0);
		}
		int sipPort = freePort();
		// The handler is set first so events from the steps below reach this class.
		sipOperation.setEvnethandler(this);
		sipOperation.initSip();
		sipOperation.listenToProxy(sipServerIp, sipPort);
		sipOperation.setAuthenticationInfo(userName, userName, userPassword, null, sipDomain);
		// The contact names localIp and the port picked above; the registration asks for EXPIRES,
		// 180 seconds.
		sipOperation.initRegisterInfo(userUri(), "sip:" + sipServerIp + ":" + sipServerPort,
				"sip:" + userName + "@" + localIp + ":" + sipPort, EXPIRES);
		sipOperation.setRegisterCallId(String.valueOf(System.nanoTime()));
		// Set before the event loop and the send, so even if sending fails SIP counts as started
		// and unInit will stop it.
		sipStarted = true;
		sipOperation.startEventLoop();
		// Marked before sending so the answer, handled in onRegisterSuccess, finds it set.
		state.setRegisterInProgress(true);
		sipOperation.sendRegisterRequest();
	}

	/** The SDP offer: where this device receives the camera's audio and video. */
	private String offer() {
		// Lines end in CRLF as SDP requires. Audio is offered as PCMU on payload 0 and video as
		// H264 on payload 96, each at the local port invite picked, so this must be built after
		// those ports are set.
		return "v=0\r\no=" + userName + " 0 0 IN IP4 " + localIp + "\r\ns=" + userName
				+ "\r\nc=IN IP4 " + localIp + "\r\nt=0 0\r\nm=audio " + localAudioPort
				+ " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\nm=video " + localVideoPort
				+ " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
	}

	private void invite(int index, String subject) throws SipSettingException, SipRunningException {
		// Every INVITE gets freshly picked ports, and offer below names them.
		localAudioPort = freePort();
		localVideoPort = freePort();
		// Recorded before sending so onCallAnswered knows which camera answered.
		pendingCameraIndex = index;
		state.setInviteInProgress(true);
		sipOperation.initInviteInfo(cameraUri(index), userUri(), null, subject);
		sipOperation.setInviteContentTypeAndBody("application/sdp", offer());
		sipOperation.setSessionCallId(String.valueOf(System.currentTimeMillis()));
		sipOperation.sendInviteRequest();
	}

	/** Opens the camera at this index of the device list, registering first if needed. */
	public void openCamera(int index) throws SipSettingException, SipRunningException, SoapException {
		// Three cases: SIP not started, so it starts and the invite waits for onRegisterSuccess;
		// started but not yet registered, so only the index is recorded for that same callback;
		// registered, so the INVITE goes now.
		state.setOpenInProgress(true);
		if (!sipStarted) {
			pendingCameraIndex = index;
			startSip(index);
		} else if (!registered) {
			pendingCameraIndex = index;
		} else {
			invite(index, "live");
		}
	}

	/**
	 * Unlike openCamera it neither marks an open in progress nor checks registration.
	 */
	public void inviteCamera(int index) throws SipSettingException, SipRunningException {
		invite(index, "live");
	}

	/** Plays a recorded file of the camera called last (the screen closes its live call first). */
	public void inviteRecord(String file) throws SipSettingException, SipRunningException {
		// The subject carries the file name; the camera is the one of the last INVITE.
		invite(pendingCameraIndex, "playback:" + file);
	}

	public void closeCurrentCamera() throws SipSettingException, SipRunningException {
		// With no active call nothing is sent, so no BYE answer will follow.
		if (activeCameraIndex >= 0) {
			state.setCloseInProgress(true);
			sipOperation.terminateSession();
		}
	}

	/** Asks the active camera for its stream again. */
	public void reConnect() throws SipSettingException, SipRunningException {
		// A new offer for the current ports; the answer comes through onCallAnswered, which clears
		// this flag.
		state.setReConnectInProgress(true);
		sipOperation.buildReInviteRequest();
		sipOperation.setReInviteContentTypeAndBody("application/sdp", offer());
		sipOperation.sendReInviteRequest();
	}

	/** Sends a command to the active camera outside the call. */
	public void sendMessage(String contentType, String body) throws SipRunningException {
		sendMessage(activeCameraIndex, MESSAGE_OTHER, contentType, body);
	}

	private void sendMessage(int index, int type, String contentType, String body) throws SipRunningException {
		// Checked before any flag is set, so a refusal leaves ConnectionState unchanged.
		if (index < 0 || !registered) {
			throw new SipRunningException(0);
		}
		state.setMessageInProgress(true);
		sipOperation.setMessageType(type);
		sipOperation.sendRequest("MESSAGE", cameraUri(index), userUri(), null, contentType, body);
	}

	private void sendQuietly(int type, String body) {
		try {
			// A send that cannot start is reported like a failed answer, ERROR_SIP to the
			// controller, instead of being thrown.
			sendMessage(activeCameraIndex, type, "text/xml", body);
		} catch (SipRunningException e) {
			onMessageFail();
		}
	}

	/** Sends a camera command in the call; false when it could not be sent. */
	public boolean changeCameraParameter(String method, String name, String command, String value) {
		try {
			// Set before sending and cleared on failure, so a refused send never leaves an INFO
			// marked busy; a sent one is cleared by onCallMessageAnswered or onCallMessageFail.
			state.setInfoInProgress(true);
			sipOperation.sendInfo("text/xml", commandBody(method, name,
					"<command>" + command + "</command><value>" + value + "</value>"));
			return true;
		} catch (SipRunningException e) {
			state.setInfoInProgress(false);
			return false;
		}
	}

	public void getAlarmConfig() {
		sendQuietly(MESSAGE_ALARM_CONFIG, commandBody("get", "alarm config", ""));
	}

	/** Sets the alarm switches, then the sensitivity: the camera answers each. */
	public void setAlarmConfig(String alarmSwitch, String motionSwitch, int sensitivity) {
		String values = "";
		// IDs 1 to 4 are filled, ID 2 from motionSwitch and the rest from alarmSwitch, leaving out
		// nulls. Example: alarmSwitch "no", motionSwitch "yes" gives ID 1 no, 2 yes, 3 no, 4 no.
		for (int id = 1; id <= 4; id++) {
			String value = id == 2 ? motionSwitch : alarmSwitch;
			if (value != null) {
				values += "<value ID=\"" + id + "\">" + value + "</value>";
			}
		}
		sendQuietly(MESSAGE_OTHER, commandBody("set", "alarm config", values));
		// The sensitivity goes alone as ID 6 in a second MESSAGE, so one call brings the
		// controller two outcomes.
		sendQuietly(MESSAGE_OTHER, commandBody("set", "alarm config", "<value ID=\"6\">" + sensitivity + "</value>"));
	}

	public void getMediaStorageList(String path, int offset) {
		sendQuietly(MESSAGE_ALARM_EVENT, commandBody("get", "MediaStorage",
				"<path>" + path + "</path><offset>" + offset + "</offset>"));
	}

	public void getVideoMflipConfig() {
		sendQuietly(MESSAGE_OTHER, commandBody("get", "CONFIG_VIDEO_MFLIP", ""));
	}

	public CameraSetting getCurrentSetting() {
		return currentSetting;
	}

	public int getFramerate() {
		return framerate;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null too, so a missing port and a
	 * malformed one both become InvalidNetArgumentException.
	 */
	private int port(String value) throws InvalidNetArgumentException {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new InvalidNetArgumentException();
		}
	}

	private static String address(String value) throws InvalidNetArgumentException {
		if (value == null) {
			throw new InvalidNetArgumentException();
		}
		return value;
	}

	public String getDstRtpVideoIp() throws InvalidNetArgumentException {
		return address(sipOperation.getVideoIp());
	}

	public int getDstRtpVideoPort() throws InvalidNetArgumentException {
		return port(sipOperation.getVideoPort());
	}

	public String getDstRtpAudioIp() throws InvalidNetArgumentException {
		return address(sipOperation.getAudioIp());
	}

	public int getDstRtpAudioPort() throws InvalidNetArgumentException {
		return port(sipOperation.getAudioPort());
	}

	public String getLocalIp() {
		return localIp;
	}

	public int getLocalAudioPort() {
		return localAudioPort;
	}

	public int getLocalVideoPort() {
		return localVideoPort;
	}

	public String getSessionCallId() {
		return sipOperation.getSessionCallId();
	}

	public String getSessionId() {
		return sipOperation.getSessionId();
	}

	public boolean videoIsEncrypted() {
		return sipOperation.streamIsEncrypted();
	}

	/** The stream key for this password, or null when the password is wrong. */
	public byte[] authenVideoPassword(String password) {
		return sipOperation.authenStreamPassword(password);
	}

	public int getVideoEncryptType() {
		return sipOperation.getVideoEncryptType();
	}

	/** Reads the stream's picture size, frame rate and length from the camera's answer. */
	private CameraSetting readSetting() {
		CameraSetting setting = new CameraSetting();
		// The size is the text after the first space, split at '-'. Example: "x 640-480" gives 640
		// by 480 for the actual, target and origin sizes alike.
		String size = sipOperation.getAttributeValue(1, 2);
		if (size != null && size.indexOf(' ') > 0 && size.indexOf('-') > 0) {
			String[] dimensions = size.substring(size.indexOf(' ') + 1).split("-");
			int width = Integer.parseInt(dimensions[0].trim());
			int height = Integer.parseInt(dimensions[1].trim());
			setting.setVideoWidth(width);
			setting.setVideoHeight(height);
			setting.setVideoTargetWidth(width);
			setting.setVideoTargetHeight(height);
			setting.setVideoOriginWidth(width);
			setting.setVideoOriginHeight(height);
		}
		String rate = sipOperation.getAttributeValue(1, 1);
		framerate = rate == null ? 0 : Integer.parseInt(rate.trim());
		String range = sipOperation.getAttributeValue(-1, 3);
		// Only a range of two whole numbers counts, and its end becomes pTime. Example: "npt=0-2"
		// gives 2; otherwise pTime keeps CameraSetting's default.
		if (range != null && range.matches("npt=\\d+-\\d+")) {
			setting.setPTime(Integer.parseInt(range.substring(range.indexOf('-') + 1)));
		}
		return setting;
	}

	/** Ends the SIP session and the registration; the next open starts them again. */
	public void unInit() {
		// The event loop stops before the registration is cleared and SIP exits; the flags are
		// reset in every case, so the next openCamera starts SIP again.
		if (sipStarted) {
			sipOperation.stopEventLoop();
			sipOperation.clearRegister();
			sipOperation.exitSip();
		}
		sipStarted = false;
		registered = false;
		activeCameraIndex = -1;
		pendingCameraIndex = -1;
	}

	private void reportError(int errorCode) {
		// Clears the open and invite flags so a failed open does not block the next one.
		state.setOpenInProgress(false);
		state.setInviteInProgress(false);
		if (controller != null) {
			controller.onReceiveError(errorCode);
		}
	}

	@Override
	public void onRegisterSuccess(String expires) {
		// Only the first success sends the waiting INVITE; later successes just update the flags.
		boolean first = !registered;
		registered = true;
		state.setRegisterInProgress(false);
		if (first && pendingCameraIndex >= 0) {
			try {
				invite(pendingCameraIndex, "live");
			} catch (SipSettingException e) {
				reportError(ERROR_SIP);
			} catch (SipRunningException e) {
				reportError(ERROR_SIP);
			}
		}
	}

	@Override
	public void onError(int errorCode) {
		reportError(errorCode);
	}

	@Override
	public void onCallAnswered() {
		// The settings are read before onCameraOpened so the controller finds them through
		// getCurrentSetting.
		activeCameraIndex = pendingCameraIndex;
		currentSetting = readSetting();
		state.setOpenInProgress(false);
		state.setInviteInProgress(false);
		state.setReConnectInProgress(false);
		if (controller != null) {
			controller.onCameraOpened();
		}
	}

	@Override
	public void onCallFail() {
		reportError(ERROR_SIP);
	}

	@Override
	public void onCallMessageAnswered(String method) {
		// A BYE answer ends the call closeCurrentCamera started; any other method is taken as the
		// answer to an INFO from changeCameraParameter.
		if ("BYE".equals(method)) {
			state.setCloseInProgress(false);
			activeCameraIndex = -1;
			sipOperation.clearInvite();
			if (controller != null) {
				controller.onCameraClosed();
			}
		} else {
			state.setInfoInProgress(false);
			if (controller != null) {
				controller.onCameraParameterChanged();
			}
		}
	}

	@Override
	public void onCallMessageFail(int statusCode) {
		state.setInfoInProgress(false);
		// 404 becomes ERROR_PRESET_NOT_EXIST (6); any other status, and 0 from the overload below,
		// becomes ERROR_SIP (1).
		reportError(statusCode == STATUS_NOT_FOUND ? ERROR_PRESET_NOT_EXIST : ERROR_SIP);
	}

	@Override
	public void onCallMessageFail() {
		onCallMessageFail(0);
	}

	@Override
	public void onCallTerminatedUnexpectedly() {
		// Same cleanup as a BYE answer, but the close flag is left untouched.
		activeCameraIndex = -1;
		sipOperation.clearInvite();
		if (controller != null) {
			controller.onCameraClosed();
		}
	}

	@Override
	public void onMessageAnswered() {
		// Each MESSAGE outcome clears the flag before the controller is told.
		state.setMessageInProgress(false);
		if (controller != null) {
			controller.onMessageSuccess();
		}
	}

	@Override
	public void onMessageAlarmEvent() {
		state.setMessageInProgress(false);
		if (controller != null) {
			controller.onGetAlarmEvent();
		}
	}

	@Override
	public void onMessageGetAlarmConfig() {
		state.setMessageInProgress(false);
		if (controller != null) {
			controller.onGetAlarmConfig();
		}
	}

	@Override
	public void onMessageFail() {
		state.setMessageInProgress(false);
		reportError(ERROR_SIP);
	}
}

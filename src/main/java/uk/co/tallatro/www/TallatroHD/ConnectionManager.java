package uk.co.tallatro.www.TallatroHD;

import globalconfig.GlobalConfig;

import java.io.IOException;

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

	private static final String SOAP_ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>";
	private static final String SOAP_ENVELOPE_END = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	private static final String CODE_SUCCESS = "0";

	// plain HTTP only: the platform is reached over http
	private final CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(
			new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	private UIControllerInterface controller;
	private SoapParser loginParser;
	private String sessionId;
	private String userName;
	private String userPassword;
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
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/** Sends one SOAP request; names and values alternate after the operation name. */
	private String post(String operation, String... fields) throws ClientProtocolException, IOException {
		StringBuilder body = new StringBuilder(SOAP_ENVELOPE_START).append('<').append(operation).append('>');
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append('<').append(fields[i]).append('>').append(escape(fields[i + 1]))
					.append("</").append(fields[i]).append('>');
		}
		body.append("</").append(operation).append('>').append(SOAP_ENVELOPE_END);
		HttpPost request = new HttpPost(GlobalConfig.platformUrl);
		request.setHeader("SOAPAction", operation);
		request.setEntity(new StringEntity(body.toString(), ContentType.create("text/xml", "UTF-8")));
		HttpResponse response = httpClient.execute(request);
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
		if (!CODE_SUCCESS.equals(parser.getErrorCode())) {
			// the platform refused the account or the session
			throw new SAXException("platform error " + parser.getErrorCode());
		}
		return parser;
	}

	public void login(String aUserName, String aPassword) throws ClientProtocolException, IOException,
			InterruptedException, SAXException, ParserConfigurationException, SoapException {
		SoapParser parser = fetchDeviceList("Login", "UserName", aUserName, "Password", aPassword);
		loginParser = parser;
		sessionId = parser.getSessionId();
		userName = aUserName;
		userPassword = aPassword;
		activeCameraIndex = -1;
		GlobalConfig.curUserName = aUserName;
	}

	public void logout() throws ClientProtocolException, IOException {
		if (sessionId != null) {
			String oldSession = sessionId;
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
		String activeNumber = activeCameraIndex >= 0 ? loginParser.getDeviceNumber(activeCameraIndex) : null;
		loginParser = fetchDeviceList("GetDeviceList", "SessionID", sessionId);
		activeCameraIndex = -1;
		for (int i = 0; activeNumber != null && i < loginParser.getDeviceAmount(); i++) {
			if (activeNumber.equals(loginParser.getDeviceNumber(i))) {
				activeCameraIndex = i;
			}
		}
	}

	/** Tells the platform that this account receives alarm pushes. */
	public void relateJPushApp() {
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

	public String[] getDeviceNames() {
		String[] names = new String[loginParser.getDeviceAmount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = loginParser.getDeviceName(i);
		}
		return names;
	}

	public String[] getDeviceNumbers() {
		String[] numbers = new String[loginParser.getDeviceAmount()];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = loginParser.getDeviceNumber(i);
		}
		return numbers;
	}

	public String[] getDevicePlatforms() {
		String[] platforms = new String[loginParser.getDeviceAmount()];
		for (int i = 0; i < platforms.length; i++) {
			platforms[i] = loginParser.getDevicePlatform(i);
		}
		return platforms;
	}

	public String[] getDeviceFirmwares() {
		String[] firmwares = new String[loginParser.getDeviceAmount()];
		for (int i = 0; i < firmwares.length; i++) {
			firmwares[i] = loginParser.getDeviceFirmwareVersion(i);
		}
		return firmwares;
	}

	public boolean deviceIsOnline(int index) {
		return loginParser.deviceIsOnline(index);
	}

	/** The camera's OEM id must be this app's; "0" on either side matches any. */
	public boolean deviceOEMIsOK(int index) {
		String oemId = loginParser.getOEMID(index);
		return oemId != null && (oemId.equals(GlobalConfig.clientOEMID) || oemId.equals("0")
				|| GlobalConfig.clientOEMID.equals("0"));
	}

	public int getActiveCameraIndex() {
		return activeCameraIndex;
	}

	public void unInit() {
		activeCameraIndex = -1;
	}

	// ---- SIP side ----

	public void openCamera(int index) throws SipSettingException, SipRunningException, SoapException {
	}

	public void inviteCamera(int index) throws SipSettingException, SipRunningException {
	}

	public void inviteRecord(String file) throws SipSettingException, SipRunningException {
	}

	public void closeCurrentCamera() throws SipSettingException, SipRunningException {
	}

	public void reConnect() throws SipSettingException, SipRunningException {
	}

	public void sendMessage(String contentType, String body) throws SipRunningException {
	}

	public boolean changeCameraParameter(String method, String name, String command, String value) {
		return false;
	}

	public void getAlarmConfig() {
	}

	public void setAlarmConfig(String alarmSwitch, String motionSwitch, int sensitivity) {
	}

	public void getMediaStorageList(String path, int offset) {
	}

	public void getVideoMflipConfig() {
	}

	public CameraSetting getCurrentSetting() {
		return null;
	}

	public int getFramerate() {
		return 0;
	}

	public String getDstRtpVideoIp() throws InvalidNetArgumentException {
		return null;
	}

	public int getDstRtpVideoPort() throws InvalidNetArgumentException {
		return 0;
	}

	public String getDstRtpAudioIp() throws InvalidNetArgumentException {
		return null;
	}

	public int getDstRtpAudioPort() throws InvalidNetArgumentException {
		return 0;
	}

	public String getLocalIp() {
		return null;
	}

	public int getLocalAudioPort() {
		return 0;
	}

	public int getLocalVideoPort() {
		return 0;
	}

	public String getSessionCallId() {
		return null;
	}

	public String getSessionId() {
		return null;
	}

	public boolean videoIsEncrypted() {
		return false;
	}

	public byte[] authenVideoPassword(String password) {
		return null;
	}

	public int getVideoEncryptType() {
		return -1;
	}

	@Override
	public void onRegisterSuccess(String expires) {
	}

	@Override
	public void onError(int errorCode) {
	}

	@Override
	public void onCallAnswered() {
	}

	@Override
	public void onCallFail() {
	}

	@Override
	public void onCallMessageAnswered(String method) {
	}

	@Override
	public void onCallMessageFail(int statusCode) {
	}

	@Override
	public void onCallMessageFail() {
	}

	@Override
	public void onCallTerminatedUnexpectedly() {
	}

	@Override
	public void onMessageAnswered() {
	}

	@Override
	public void onMessageAlarmEvent() {
	}

	@Override
	public void onMessageGetAlarmConfig() {
	}

	@Override
	public void onMessageFail() {
	}
}

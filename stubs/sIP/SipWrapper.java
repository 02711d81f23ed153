/*
 * Stand-in for the eXosip SIP binding (the JNI wrapper of libeXosip2 3.x that SipOperation calls):
 * the native library can't be had here, so this class keeps the binding's members and hands on to
 * JAIN-SIP (javax.sip, the NIST reference implementation gov.nist) over UDP on 127.0.0.1.
 *
 * What it keeps of eXosip:
 * - requests are built, changed by the osip_message_* setters, then sent; the message being built
 *   is the calling thread's last built one (or, if that thread built none, the last one built);
 * - answers and stack happenings become eXosip2 3.x events (numbers as in eXosip2's eXosip_event_type:
 *   1/2 registration success/failure, 8 call proceeding, 9 ringing, 10 answered, 11-14 call
 *   redirected/request/server/global failure, 17 call timeout, 18 request in call, 19-24 answers to
 *   requests in call, 25 call closed by a BYE, 27 out-of-call MESSAGE received, 28-33 answers to
 *   out-of-call requests), queued and read one at a time: eXosip_event_wait makes the next one current;
 * - dialogs (did), registrations (rid) and transactions (tid) are small positive numbers;
 * - eXosip_default_action answers a 401/407 with a digest (MD5, RFC 2617, qop none or auth) from the
 *   credentials given to eXosip_add_authentication_info, at most MAX_AUTH_TRIES times in a row;
 * - eXosip_automatic_refresh re-registers once half of the granted expiry has passed.
 * Timeouts without any answer: REGISTER gives 2, INVITE 17, a request in a call 24, MESSAGE 33
 * (each without a response: eventIsResponse() is false).
 * A BYE from the peer (event 25) waits for eXosip_call_send_answer; if the application gives none in
 * BYE_ANSWER_GRACE_MS it is answered 200 here, as eXosip would. Other requests in a call (INFO...) are
 * answered 200 here (event 18); an out-of-call MESSAGE is answered 200 (event 27); new INVITEs 486.
 * All members are safe to call from several threads; eXosip_lock/eXosip_unlock is a reentrant lock
 * for the caller's own use.
 */
package sIP;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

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
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipWrapper {

	/** The only address this stand-in listens on. */
	public static final String LOCAL_IP = "127.0.0.1";
	/** How many digest answers default_action sends in a row before giving up. */
	static final int MAX_AUTH_TRIES = 3;
	/** How long a BYE from the peer waits for the application's answer. */
	static final long BYE_ANSWER_GRACE_MS = 5000;

	private static final AtomicInteger STACKS = new AtomicInteger();
	private static final SecureRandom RANDOM = new SecureRandom();

	// kinds of requests this side sends
	private static final int KIND_REGISTER = 1, KIND_INVITE = 2, KIND_IN_CALL = 3, KIND_MESSAGE = 4;

	private final ReentrantLock exosipLock = new ReentrantLock();
	private final Object state = new Object();
	private final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
	private volatile Event current;

	// everything below is guarded by state
	private SipStack stack;
	private EventScanner scanner;
	private SipProvider provider;
	private ListeningPoint listeningPoint;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private Timer timer;
	private int nextId = 1;
	private final Map<Integer, Registration> registrations = new HashMap<Integer, Registration>();
	private final Map<Integer, Call> calls = new HashMap<Integer, Call>();
	private final Map<Integer, DialogState> dialogs = new LinkedHashMap<Integer, DialogState>();
	private final Map<ClientTransaction, Pending> pendings = new HashMap<ClientTransaction, Pending>();
	private final Map<Integer, Incoming> incomings = new HashMap<Integer, Incoming>();
	private final List<Credential> credentials = new ArrayList<Credential>();
	private Built lastBuilt;
	private final ThreadLocal<Built> threadBuilt = new ThreadLocal<Built>();
	private final ThreadLocal<Sdp> threadSdp = new ThreadLocal<Sdp>();

	// ---------------------------------------------------------------- state kept per thing

	private static final class Event {
		final int type;
		int rid = -1, cid = -1, did = -1, tid = -1;
		Request request;
		Response response;
		Pending pending;

		Event(int type) {
			this.type = type;
		}
	}

	/** A request this side has sent and whose answer is awaited. */
	private static final class Pending {
		int kind;
		int tid;
		Request request;
		Registration registration;
		Call call;
		DialogState dialog;
		int authTries;
	}

	private static final class Registration {
		int rid;
		Request template;
		long cseq = 1;
		int expires;
		String callId;
		boolean busy;
		boolean registered;
		long refreshAt;
		Map<String, String> challenge;
		boolean proxyChallenge;
		int nonceCount;
		Built pending;
	}

	private static final class Call {
		int cid;
		String callId;
		long cseq;
		Request invite;
	}

	private static final class DialogState {
		int did;
		Call call;
		String callId;
		String localTag, remoteTag;
		Address localAddress, remoteAddress;
		URI remoteTarget;
		List<String> routeSet = new ArrayList<String>();
		long localCseq;
		long inviteCseq;
		String remoteSdp;
		Request ack;
		boolean confirmed, closed;
	}

	private static final class Incoming {
		int tid;
		ServerTransaction transaction;
		Request request;
		Response answer;
		boolean answered;
	}

	private static final class Credential {
		String username, userid, password, ha1, realm;
	}

	/** A message being built: what it is for and where its body stands. */
	private static final class Built {
		final int kind;
		int rid = -1, did = -1;
		final Request request;
		ContentTypeHeader contentType;
		byte[] body;
		boolean sent;

		Built(int kind, Request request) {
			this.kind = kind;
			this.request = request;
		}
	}

	/** A parsed SDP: session part and media. */
	private static final class Sdp {
		String sessionId;
		String sessionAddress;
		List<String[]> attributes = new ArrayList<String[]>();
		List<Media> media = new ArrayList<Media>();
	}

	private static final class Media {
		String type, port, address;
		List<String[]> attributes = new ArrayList<String[]>();
	}

	// ---------------------------------------------------------------- life cycle

	public void eXosip_init() {
		synchronized (state) {
			if (stack != null) {
				return;
			}
			try {
				Properties properties = new Properties();
				properties.setProperty("javax.sip.STACK_NAME", "exosip-standin-" + STACKS.incrementAndGet());
				properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
				properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
				properties.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "false");
				stack = new SipStackImpl(properties);
				scanner = ((SipStackImpl) stack).getEventScanner();
				// made directly, not through SipFactory, so they come from the same class loader as the stack
				addressFactory = new AddressFactoryImpl();
				headerFactory = new HeaderFactoryImpl();
				messageFactory = new MessageFactoryImpl();
				timer = new Timer("exosip-standin-timer", true);
			} catch (Exception e) {
				stack = null;
			}
		}
	}

	public void eXosip_quit() {
		synchronized (state) {
			if (stack == null) {
				return;
			}
			try {
				if (provider != null) {
					provider.removeSipListener(listener);
					stack.deleteSipProvider(provider);
				}
				if (listeningPoint != null) {
					stack.deleteListeningPoint(listeningPoint);
				}
			} catch (Exception e) {
				// stopping anyway
			}
			stack.stop();
			// the stack leaves its event thread waiting on an empty queue: wake it so it ends
			if (scanner != null) {
				scanner.forceStop();
				scanner.addEvent(new EventWrapper(new EventObject(this), null));
			}
			timer.cancel();
			stack = null;
			scanner = null;
			provider = null;
			listeningPoint = null;
			registrations.clear();
			calls.clear();
			dialogs.clear();
			pendings.clear();
			incomings.clear();
			lastBuilt = null;
			events.clear();
			current = null;
		}
	}

	/** Listens on UDP 127.0.0.1:port; port 0 picks a free port (see getLocalPort). */
	public boolean eXosip_listen_addr(int port) {
		synchronized (state) {
			if (stack == null) {
				eXosip_init();
				if (stack == null) {
					return false;
				}
			}
			if (provider != null) {
				return port == 0 || port == listeningPoint.getPort();
			}
			for (int attempt = 0; attempt < 5; attempt++) {
				int usedPort = port;
				try {
					if (usedPort == 0) {
						usedPort = freeUdpPort();
					}
					listeningPoint = stack.createListeningPoint(LOCAL_IP, usedPort, ListeningPoint.UDP);
					provider = stack.createSipProvider(listeningPoint);
					provider.addSipListener(listener);
					return true;
				} catch (Exception e) {
					if (listeningPoint != null) {
						try {
							stack.deleteListeningPoint(listeningPoint);
						} catch (Exception ignored) {
							// not made
						}
						listeningPoint = null;
					}
					provider = null;
					if (port != 0) {
						return false;
					}
				}
			}
			return false;
		}
	}

	/** The port eXosip_listen_addr listens on, -1 before it. */
	public int getLocalPort() {
		synchronized (state) {
			return listeningPoint == null ? -1 : listeningPoint.getPort();
		}
	}

	/** The address eXosip_listen_addr listens on. */
	public String getLocalIp() {
		return LOCAL_IP;
	}

	private static int freeUdpPort() throws Exception {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(LOCAL_IP));
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	public void eXosip_lock() {
		exosipLock.lock();
	}

	public void eXosip_unlock() {
		if (exosipLock.isHeldByCurrentThread()) {
			exosipLock.unlock();
		}
	}

	// ---------------------------------------------------------------- events

	public boolean eXosip_event_wait(int seconds, int milliseconds) {
		long wait = Math.max(0, seconds * 1000L + milliseconds);
		Event next;
		try {
			next = wait == 0 ? events.poll() : events.poll(wait, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			next = null;
		}
		current = next;
		return next != null;
	}

	public int getEventType() {
		Event event = current;
		return event == null ? -1 : event.type;
	}

	public void eXosip_event_free() {
		current = null;
	}

	public int getEventRid() {
		Event event = current;
		return event == null ? -1 : event.rid;
	}

	public int getEventDid() {
		Event event = current;
		return event == null ? -1 : event.did;
	}

	public int getEventTid() {
		Event event = current;
		return event == null ? -1 : event.tid;
	}

	public boolean eventIsResponse() {
		Event event = current;
		return event != null && event.response != null;
	}

	public int getResponseStatuscode() {
		Event event = current;
		return event == null || event.response == null ? 0 : event.response.getStatusCode();
	}

	/** Copies the current event's response body (at most buf.length bytes); gives the count. */
	public int getResponseBody(byte[] buf) {
		Event event = current;
		if (event == null || event.response == null || buf == null) {
			return 0;
		}
		byte[] body = event.response.getRawContent();
		if (body == null) {
			return 0;
		}
		int length = Math.min(body.length, buf.length);
		System.arraycopy(body, 0, buf, 0, length);
		return length;
	}

	/**
	 * The value of the index-th header of that name in the current event's response (or, without
	 * one, its request). For a registration success, Expires falls back to the Contact's expires and
	 * then to the request's Expires.
	 */
	public String getHeaderValue(String name, int index) {
		Event event = current;
		if (event == null || name == null) {
			return null;
		}
		Message message = event.response != null ? event.response : event.request;
		String value = headerValue(message, name, index);
		if (value == null && event.type == 1 && "Expires".equalsIgnoreCase(name) && index == 0) {
			ContactHeader contact = (ContactHeader) event.response.getHeader(ContactHeader.NAME);
			if (contact != null && contact.getExpires() >= 0) {
				value = String.valueOf(contact.getExpires());
			} else {
				value = headerValue(event.request, name, 0);
			}
		}
		return value;
	}

	/** The method of the request the current event is about (CSeq's method). */
	public String getHeaderMethod() {
		Event event = current;
		if (event == null) {
			return null;
		}
		Message message = event.response != null ? event.response : event.request;
		if (message == null) {
			return null;
		}
		CSeqHeader cseq = (CSeqHeader) message.getHeader(CSeqHeader.NAME);
		return cseq == null ? null : cseq.getMethod();
	}

	/** The Call-ID of the current event's message. */
	public String getCurrentCallId() {
		Event event = current;
		if (event == null) {
			return null;
		}
		Message message = event.response != null ? event.response : event.request;
		if (message == null) {
			return null;
		}
		CallIdHeader callId = (CallIdHeader) message.getHeader(CallIdHeader.NAME);
		return callId == null ? null : callId.getCallId();
	}

	private static String headerValue(Message message, String name, int index) {
		if (message == null) {
			return null;
		}
		ListIterator<?> headers = message.getHeaders(name);
		int i = 0;
		while (headers != null && headers.hasNext()) {
			Header header = (Header) headers.next();
			if (i++ == index) {
				String text = header.toString();
				int colon = text.indexOf(':');
				return (colon < 0 ? text : text.substring(colon + 1)).trim();
			}
		}
		return null;
	}

	private void post(Event event) {
		events.offer(event);
	}

	// ---------------------------------------------------------------- authentication

	public boolean eXosip_add_authentication_info(String username, String userid, String password, String ha1,
			String realm) {
		if (username == null || (password == null && ha1 == null)) {
			return false;
		}
		Credential credential = new Credential();
		credential.username = username;
		credential.userid = userid == null || userid.length() == 0 ? username : userid;
		credential.password = password == null ? "" : password;
		credential.ha1 = ha1 == null || ha1.length() == 0 ? null : ha1;
		credential.realm = realm == null ? "" : realm;
		synchronized (state) {
			for (Iterator<Credential> it = credentials.iterator(); it.hasNext();) {
				Credential old = it.next();
				if (old.username.equals(credential.username) && old.realm.equals(credential.realm)) {
					it.remove();
				}
			}
			credentials.add(credential);
		}
		return true;
	}

	/** For the current event: a 401/407 answer is sent again with credentials. */
	public void eXosip_default_action() {
		Event event = current;
		if (event == null || event.response == null || event.pending == null) {
			return;
		}
		int status = event.response.getStatusCode();
		// Only a 401 or 407 is acted on here, and any other status returns without sending.
		// eXosip_default_action also retries a request after a 3xx answer, using the Contact that
		// the answer names.
		if (status != 401 && status != 407) {
			return;
		}
		ClientTransaction transaction = null;
		synchronized (state) {
			if (provider == null) {
				return;
			}
			Pending old = event.pending;
			if (old.authTries >= MAX_AUTH_TRIES) {
				return;
			}
			String challengeName = status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
			String challengeText = headerValue(event.response, challengeName, 0);
			if (challengeText == null) {
				return;
			}
			Map<String, String> challenge = parseDigest(challengeText);
			Request request = (Request) old.request.clone();
			long cseq;
			switch (old.kind) {
			case KIND_REGISTER:
				cseq = ++old.registration.cseq;
				break;
			case KIND_INVITE:
				cseq = ++old.call.cseq;
				break;
			case KIND_IN_CALL:
				cseq = ++old.dialog.localCseq;
				break;
			default:
				cseq = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber() + 1;
				break;
			}
			try {
				String fromUser = userOf(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI());
				String authorization = authorization(request.getMethod(), request.getRequestURI().toString(), challenge,
						fromUser, 1);
				if (authorization == null) {
					return;
				}
				((CSeqHeader) request.getHeader(CSeqHeader.NAME)).setSeqNumber(cseq);
				request.removeHeader("Authorization");
				request.removeHeader("Proxy-Authorization");
				request.addHeader(headerFactory.createHeader(status == 401 ? "Authorization" : "Proxy-Authorization",
						authorization));
				newVia(request);
				if (old.kind == KIND_REGISTER) {
					old.registration.challenge = challenge;
					old.registration.proxyChallenge = status == 407;
					old.registration.nonceCount = 1;
					old.registration.template = request;
				}
				if (old.kind == KIND_INVITE) {
					old.call.invite = request;
				}
				Pending pending = new Pending();
				pending.kind = old.kind;
				pending.registration = old.registration;
				pending.call = old.call;
				pending.dialog = old.dialog;
				pending.request = request;
				pending.authTries = old.authTries + 1;
				pending.tid = nextId++;
				transaction = provider.getNewClientTransaction(request);
				pendings.put(transaction, pending);
				if (old.registration != null) {
					old.registration.busy = true;
				}
			} catch (Exception e) {
				return;
			}
		}
		send(transaction);
	}

	/** A digest Authorization value answering the challenge, or null without credentials. */
	private String authorization(String method, String uri, Map<String, String> challenge, String fromUser,
			int nonceCount) {
		String realm = challenge.get("realm") == null ? "" : challenge.get("realm");
		Credential credential = findCredential(fromUser, realm);
		if (credential == null) {
			return null;
		}
		String nonce = challenge.get("nonce") == null ? "" : challenge.get("nonce");
		String ha1 = credential.ha1 != null ? credential.ha1
				: md5Hex(credential.userid + ":" + realm + ":" + credential.password);
		String ha2 = md5Hex(method + ":" + uri);
		String qop = null;
		String qopOffered = challenge.get("qop");
		if (qopOffered != null) {
			for (String option : qopOffered.split(",")) {
				if (option.trim().equalsIgnoreCase("auth")) {
					qop = "auth";
				}
			}
		}
		StringBuilder value = new StringBuilder("Digest username=\"").append(credential.userid).append("\", realm=\"")
				.append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri)
				.append("\", algorithm=MD5");
		String response;
		if (qop != null) {
			String nc = String.format("%08x", nonceCount);
			String cnonce = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
			response = md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
			value.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		} else {
			response = md5Hex(ha1 + ":" + nonce + ":" + ha2);
		}
		value.append(", response=\"").append(response).append('"');
		if (challenge.get("opaque") != null) {
			value.append(", opaque=\"").append(challenge.get("opaque")).append('"');
		}
		return value.toString();
	}

	private Credential findCredential(String user, String realm) {
		Credential any = null, sameUser = null, sameRealm = null;
		for (Credential credential : credentials) {
			boolean userMatches = user != null && (credential.username.equals(user) || credential.userid.equals(user));
			boolean realmMatches = credential.realm.length() == 0 || credential.realm.equals(realm);
			if (userMatches && realmMatches) {
				return credential;
			}
			if (userMatches && sameUser == null) {
				sameUser = credential;
			}
			if (realmMatches && sameRealm == null) {
				sameRealm = credential;
			}
			if (any == null) {
				any = credential;
			}
		}
		return sameUser != null ? sameUser : sameRealm != null ? sameRealm : any;
	}

	/** The parameters of a "Digest a=b, c="d"" header value (names in lower case). */
	public static Map<String, String> parseDigest(String text) {
		Map<String, String> result = new HashMap<String, String>();
		String rest = text.trim();
		if (rest.regionMatches(true, 0, "Digest", 0, 6)) {
			rest = rest.substring(6);
		}
		int i = 0;
		while (i < rest.length()) {
			while (i < rest.length() && (rest.charAt(i) == ',' || Character.isWhitespace(rest.charAt(i)))) {
				i++;
			}
			int eq = rest.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String name = rest.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			String value;
			if (i < rest.length() && rest.charAt(i) == '"') {
				int end = rest.indexOf('"', i + 1);
				if (end < 0) {
					end = rest.length();
				}
				value = rest.substring(i + 1, end);
				i = end + 1;
			} else {
				int end = rest.indexOf(',', i);
				if (end < 0) {
					end = rest.length();
				}
				value = rest.substring(i, end).trim();
				i = end;
			}
			result.put(name, value);
		}
		return result;
	}

	/** Lower-case hex MD5 of the text; the camera stand-in uses it and parseDigest too. */
	public static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String userOf(URI uri) {
		return uri instanceof SipURI ? ((SipURI) uri).getUser() : null;
	}

	// ---------------------------------------------------------------- registrations

	public int eXosip_register_build_initial_register(String from, String proxy, String contact, int expires) {
		synchronized (state) {
			if (provider == null || from == null || proxy == null) {
				return -1;
			}
			try {
				Address fromAddress = addressFactory.createAddress(from);
				URI requestUri = addressFactory.createURI(proxy);
				Registration registration = new Registration();
				registration.rid = nextId++;
				registration.expires = expires;
				registration.callId = provider.getNewCallId().getCallId();
				Request request = newRequest(Request.REGISTER, requestUri, fromAddress, fromAddress, newTag(), null,
						registration.callId, registration.cseq);
				Address contactAddress;
				if (contact == null || contact.length() == 0) {
					contactAddress = localContact(fromAddress);
				} else {
					contactAddress = addressFactory.createAddress(contact);
				}
				request.addHeader(headerFactory.createContactHeader(contactAddress));
				request.addHeader(headerFactory.createExpiresHeader(Math.max(0, expires)));
				registration.template = request;
				registrations.put(registration.rid, registration);
				Built built = new Built(KIND_REGISTER, (Request) request.clone());
				built.rid = registration.rid;
				registration.pending = built;
				setBuilt(built);
				return registration.rid;
			} catch (Exception e) {
				return -1;
			}
		}
	}

	/** Builds the next REGISTER of rid with this expiry (0 takes the registration off). */
	public boolean eXosip_register_build_register(int rid, int expires) {
		synchronized (state) {
			Registration registration = registrations.get(rid);
			if (registration == null || provider == null) {
				return false;
			}
			try {
				Built built = new Built(KIND_REGISTER, refreshRequest(registration, expires));
				built.rid = rid;
				registration.expires = expires;
				registration.pending = built;
				setBuilt(built);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public boolean eXosip_register_send_register(int rid) {
		ClientTransaction transaction;
		synchronized (state) {
			Registration registration = registrations.get(rid);
			if (registration == null || provider == null) {
				return false;
			}
			try {
				Built built = registration.pending;
				Request request;
				if (built == null) {
					request = refreshRequest(registration, registration.expires);
				} else {
					request = finish(built);
					registration.pending = null;
				}
				CallIdHeader callId = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
				registration.callId = callId.getCallId();
				registration.cseq = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
				registration.template = request;
				transaction = startClient(request, KIND_REGISTER, registration, null, null);
				registration.busy = true;
			} catch (Exception e) {
				return false;
			}
		}
		return send(transaction);
	}

	public boolean eXosip_register_remove(int rid) {
		synchronized (state) {
			return registrations.remove(rid) != null;
		}
	}

	/** Re-registers each registration whose granted expiry is half gone. */
	public void eXosip_automatic_refresh() {
		List<ClientTransaction> toSend = new ArrayList<ClientTransaction>();
		synchronized (state) {
			if (provider == null) {
				return;
			}
			long now = System.currentTimeMillis();
			for (Registration registration : registrations.values()) {
				if (registration.registered && !registration.busy && registration.expires > 0
						&& now >= registration.refreshAt) {
					try {
						Request request = refreshRequest(registration, registration.expires);
						registration.template = request;
						toSend.add(startClient(request, KIND_REGISTER, registration, null, null));
						registration.busy = true;
					} catch (Exception e) {
						// tried again at the next refresh
					}
				}
			}
		}
		for (ClientTransaction transaction : toSend) {
			send(transaction);
		}
	}

	/** A new REGISTER of the registration: next CSeq, same Call-ID and tag, credentials if known. */
	private Request refreshRequest(Registration registration, int expires) throws Exception {
		Request request = (Request) registration.template.clone();
		((CSeqHeader) request.getHeader(CSeqHeader.NAME)).setSeqNumber(++registration.cseq);
		request.setHeader(headerFactory.createExpiresHeader(Math.max(0, expires)));
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		if (contact != null && contact.getExpires() >= 0) {
			contact.setExpires(Math.max(0, expires));
		}
		request.removeHeader("Authorization");
		request.removeHeader("Proxy-Authorization");
		request.removeContent();
		request.removeHeader(ContentTypeHeader.NAME);
		if (registration.challenge != null) {
			String fromUser = userOf(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI());
			String value = authorization(Request.REGISTER, request.getRequestURI().toString(), registration.challenge,
					fromUser, ++registration.nonceCount);
			if (value != null) {
				request.addHeader(headerFactory.createHeader(
						registration.proxyChallenge ? "Proxy-Authorization" : "Authorization", value));
			}
		}
		newVia(request);
		return request;
	}

	/** A request that starts a transaction of its own: a new Call-ID and From tag. */
	private Request newOutOfDialogRequest(String method, String to, String from, String route) throws Exception {
		Address toAddress = addressFactory.createAddress(to);
		Address fromAddress = addressFactory.createAddress(from);
		Request request = newRequest(method, toAddress.getURI(), fromAddress, toAddress, newTag(), null,
				provider.getNewCallId().getCallId(), 20);
		addRoute(request, route);
		return request;
	}

	// ---------------------------------------------------------------- calls

	public boolean eXosip_call_build_initial_invite(String to, String from, String route, String subject) {
		synchronized (state) {
			if (provider == null || to == null || from == null) {
				return false;
			}
			try {
				Request request = newOutOfDialogRequest(Request.INVITE, to, from, route);
				request.addHeader(headerFactory.createContactHeader(localContact(
						addressFactory.createAddress(from))));
				if (subject != null && subject.length() > 0) {
					request.addHeader(headerFactory.createHeader("Subject", subject));
				}
				setBuilt(new Built(KIND_INVITE, request));
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public boolean eXosip_call_send_initial_invite() {
		ClientTransaction transaction;
		synchronized (state) {
			Built built = built();
			if (built == null || built.kind != KIND_INVITE || provider == null) {
				return false;
			}
			try {
				Request request = finish(built);
				Call call = new Call();
				call.cid = nextId++;
				call.callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
				call.cseq = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
				call.invite = request;
				calls.put(call.cid, call);
				transaction = startClient(request, KIND_INVITE, null, call, null);
			} catch (Exception e) {
				return false;
			}
		}
		return send(transaction);
	}

	/** Builds a request in the dialog did (BYE, INFO, INVITE, ...). */
	public boolean eXosip_call_build_request(int did, String method) {
		synchronized (state) {
			DialogState dialog = dialogs.get(did);
			if (dialog == null || provider == null || method == null || dialog.closed) {
				return false;
			}
			try {
				Request request = newRequest(method, dialog.remoteTarget, dialog.localAddress, dialog.remoteAddress,
						dialog.localTag, dialog.remoteTag, dialog.callId, ++dialog.localCseq);
				for (String route : dialog.routeSet) {
					request.addHeader(headerFactory.createHeader("Route", route));
				}
				if (Request.INVITE.equals(method)) {
					request.addHeader(headerFactory.createContactHeader(localContact(dialog.localAddress)));
				}
				Built built = new Built(KIND_IN_CALL, request);
				built.did = did;
				setBuilt(built);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public boolean eXosip_call_build_info(int did) {
		return eXosip_call_build_request(did, Request.INFO);
	}

	public boolean eXosip_call_send_request(int did) {
		ClientTransaction transaction;
		synchronized (state) {
			Built built = built();
			DialogState dialog = dialogs.get(did);
			if (built == null || built.kind != KIND_IN_CALL || built.did != did || dialog == null || provider == null) {
				return false;
			}
			try {
				Request request = finish(built);
				if (Request.INVITE.equals(request.getMethod())) {
					dialog.call.invite = request;
				}
				transaction = startClient(request, KIND_IN_CALL, null, dialog.call, dialog);
			} catch (Exception e) {
				return false;
			}
		}
		return send(transaction);
	}

	public boolean eXosip_call_build_ack(int did) {
		synchronized (state) {
			DialogState dialog = dialogs.get(did);
			if (dialog == null || provider == null || !dialog.confirmed) {
				return false;
			}
			try {
				Request ack = newRequest(Request.ACK, dialog.remoteTarget, dialog.localAddress, dialog.remoteAddress,
						dialog.localTag, dialog.remoteTag, dialog.callId, dialog.inviteCseq);
				for (String route : dialog.routeSet) {
					ack.addHeader(headerFactory.createHeader("Route", route));
				}
				newVia(ack);
				dialog.ack = ack;
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public boolean eXosip_call_send_ack(int did) {
		Request ack;
		SipProvider sender;
		synchronized (state) {
			DialogState dialog = dialogs.get(did);
			if (dialog == null || provider == null) {
				return false;
			}
			if (dialog.ack == null && !eXosip_call_build_ack(did)) {
				return false;
			}
			ack = dialog.ack;
			sender = provider;
		}
		try {
			sender.sendRequest(ack);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Builds the answer to the request of server transaction tid (e.g. a BYE of event 25). */
	public boolean eXosip_call_build_answer(int tid, int status) {
		synchronized (state) {
			Incoming incoming = incomings.get(tid);
			if (incoming == null || incoming.answered || messageFactory == null) {
				return false;
			}
			try {
				incoming.answer = messageFactory.createResponse(status, incoming.request);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/** Sends the answer built for tid, or one with this status when none was built. */
	public boolean eXosip_call_send_answer(int tid, int status) {
		Incoming incoming;
		Response answer;
		synchronized (state) {
			incoming = incomings.get(tid);
			if (incoming == null || incoming.answered || messageFactory == null) {
				return false;
			}
			try {
				answer = incoming.answer != null ? incoming.answer : messageFactory.createResponse(status, incoming.request);
			} catch (Exception e) {
				return false;
			}
			incoming.answered = true;
			incomings.remove(tid);
		}
		try {
			incoming.transaction.sendResponse(answer);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- out-of-call requests

	public boolean eXosip_message_build_request(String method, String to, String from, String route) {
		synchronized (state) {
			if (provider == null || method == null || to == null || from == null) {
				return false;
			}
			try {
				setBuilt(new Built(KIND_MESSAGE, newOutOfDialogRequest(method, to, from, route)));
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public boolean eXosip_message_send_request() {
		ClientTransaction transaction;
		synchronized (state) {
			Built built = built();
			if (built == null || built.kind != KIND_MESSAGE || provider == null) {
				return false;
			}
			try {
				transaction = startClient(finish(built), KIND_MESSAGE, null, null, null);
			} catch (Exception e) {
				return false;
			}
		}
		return send(transaction);
	}

	// ---------------------------------------------------------------- the message being built

	public boolean osip_message_replace_header(String name, String value) {
		if (name == null || value == null) {
			return false;
		}
		synchronized (state) {
			Built built = built();
			if (built == null) {
				return false;
			}
			try {
				Header header = headerFactory.createHeader(name, value);
				built.request.removeHeader(header.getName());
				built.request.addHeader(header);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public boolean osip_message_set_content_type(byte[] contentType) {
		if (contentType == null || contentType.length == 0) {
			return false;
		}
		synchronized (state) {
			Built built = built();
			if (built == null) {
				return false;
			}
			try {
				built.contentType = (ContentTypeHeader) headerFactory.createHeader(ContentTypeHeader.NAME,
						new String(contentType, StandardCharsets.UTF_8).trim());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public boolean osip_message_set_body(byte[] body) {
		if (body == null) {
			return false;
		}
		synchronized (state) {
			Built built = built();
			if (built == null) {
				return false;
			}
			// The new body replaces any body set earlier on the same message. libosip2's
			// osip_message_set_body instead adds each body to the message's list of bodies.
			built.body = body.clone();
			return true;
		}
	}

	/** Sets the Call-ID of the message being built (an empty id is refused). */
	public boolean osip_message_set_call_id(String callId) {
		if (callId == null || callId.trim().length() == 0) {
			return false;
		}
		synchronized (state) {
			Built built = built();
			if (built == null || built.kind == KIND_IN_CALL) {
				return false;
			}
			try {
				((CallIdHeader) built.request.getHeader(CallIdHeader.NAME)).setCallId(callId.trim());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	private void setBuilt(Built built) {
		threadBuilt.set(built);
		lastBuilt = built;
	}

	private Built built() {
		Built built = threadBuilt.get();
		if (built == null || built.sent) {
			built = lastBuilt;
		}
		return built == null || built.sent ? null : built;
	}

	/** The request of a built message with its body, marked sent. */
	private Request finish(Built built) throws Exception {
		Request request = built.request;
		if (built.body != null) {
			// When no content type was set, this stub sends the body as text/plain. osip itself
			// adds no Content-Type header that the caller did not set.
			ContentTypeHeader type = built.contentType != null ? built.contentType
					: headerFactory.createContentTypeHeader("text", "plain");
			request.setContent(built.body, type);
		} else if (built.contentType != null) {
			request.setHeader(built.contentType);
		}
		built.sent = true;
		if (threadBuilt.get() == built) {
			threadBuilt.remove();
		}
		if (lastBuilt == built) {
			lastBuilt = null;
		}
		newVia(request);
		return request;
	}

	// ---------------------------------------------------------------- SDP of a dialog

	/** Reads the dialog's remote SDP (of the last 2xx to its INVITE); the sdp_* getters read it. */
	public boolean eXosip_get_remote_sdp(int did) {
		String text;
		synchronized (state) {
			DialogState dialog = dialogs.get(did);
			text = dialog == null ? null : dialog.remoteSdp;
		}
		Sdp sdp = text == null ? null : parseSdp(text);
		threadSdp.set(sdp);
		return sdp != null;
	}

	public String sdp_message_m_port_get(int mediaPos) {
		Media media = media(mediaPos);
		return media == null ? null : media.port;
	}

	/** The c= address of the media (its own, else the session's); -1 gives the session's. */
	public String sdp_message_c_addr_get(int mediaPos, int addrPos) {
		Sdp sdp = threadSdp.get();
		// Any addrPos other than 0 gives null here, because parseSdp keeps a single c= address per
		// media (a later c= line overwrites an earlier one). osip keeps every c= line of a media
		// in a list that addrPos indexes.
		if (sdp == null || addrPos != 0) {
			return null;
		}
		if (mediaPos < 0) {
			return sdp.sessionAddress;
		}
		Media media = media(mediaPos);
		if (media == null) {
			return null;
		}
		return media.address != null ? media.address : sdp.sessionAddress;
	}

	public String sdp_message_o_sess_id_get() {
		Sdp sdp = threadSdp.get();
		return sdp == null ? null : sdp.sessionId;
	}

	/** The attribute name of a= line attrPos of the media (mediaPos -1: of the session). */
	public String sdp_message_a_att_field_get(int mediaPos, int attrPos) {
		String[] attribute = attribute(mediaPos, attrPos);
		return attribute == null ? null : attribute[0];
	}

	/** The attribute value (after the colon) of a= line attrPos; null for a flag attribute. */
	public String sdp_message_a_att_value_get(int mediaPos, int attrPos) {
		String[] attribute = attribute(mediaPos, attrPos);
		return attribute == null ? null : attribute[1];
	}

	private Media media(int mediaPos) {
		Sdp sdp = threadSdp.get();
		if (sdp == null || mediaPos < 0 || mediaPos >= sdp.media.size()) {
			return null;
		}
		return sdp.media.get(mediaPos);
	}

	private String[] attribute(int mediaPos, int attrPos) {
		Sdp sdp = threadSdp.get();
		if (sdp == null || attrPos < 0) {
			return null;
		}
		List<String[]> attributes;
		if (mediaPos == -1) {
			attributes = sdp.attributes;
		} else {
			Media media = media(mediaPos);
			if (media == null) {
				return null;
			}
			attributes = media.attributes;
		}
		return attrPos < attributes.size() ? attributes.get(attrPos) : null;
	}

	private static Sdp parseSdp(String text) {
		Sdp sdp = new Sdp();
		Media media = null;
		boolean any = false;
		for (String raw : text.split("\r?\n")) {
			String line = raw.trim();
			if (line.length() < 2 || line.charAt(1) != '=') {
				continue;
			}
			String value = line.substring(2);
			switch (line.charAt(0)) {
			case 'v':
				any = true;
				break;
			case 'o': {
				String[] parts = value.split("\\s+");
				if (parts.length > 1) {
					sdp.sessionId = parts[1];
				}
				any = true;
				break;
			}
			case 'c': {
				String[] parts = value.split("\\s+");
				String address = parts.length > 2 ? parts[2] : null;
				if (address != null && address.indexOf('/') > 0) {
					address = address.substring(0, address.indexOf('/'));
				}
				if (media == null) {
					sdp.sessionAddress = address;
				} else {
					media.address = address;
				}
				break;
			}
			case 'm': {
				String[] parts = value.split("\\s+");
				media = new Media();
				media.type = parts[0];
				media.port = parts.length > 1 ? parts[1] : null;
				if (media.port != null && media.port.indexOf('/') > 0) {
					media.port = media.port.substring(0, media.port.indexOf('/'));
				}
				sdp.media.add(media);
				break;
			}
			case 'a': {
				int colon = value.indexOf(':');
				String[] attribute = colon < 0 ? new String[] { value, null }
						: new String[] { value.substring(0, colon), value.substring(colon + 1) };
				(media == null ? sdp.attributes : media.attributes).add(attribute);
				break;
			}
			default:
				break;
			}
		}
		return any || !sdp.media.isEmpty() ? sdp : null;
	}

	// ---------------------------------------------------------------- making and sending

	private Request newRequest(String method, URI requestUri, Address from, Address to, String fromTag, String toTag,
			String callId, long cseq) throws Exception {
		FromHeader fromHeader = headerFactory.createFromHeader(from, fromTag);
		ToHeader toHeader = headerFactory.createToHeader(to, toTag);
		CallIdHeader callIdHeader = headerFactory.createCallIdHeader(callId);
		CSeqHeader cseqHeader = headerFactory.createCSeqHeader(cseq, method);
		List<ViaHeader> vias = new ArrayList<ViaHeader>();
		vias.add(headerFactory.createViaHeader(LOCAL_IP, listeningPoint.getPort(), ListeningPoint.UDP, newBranch()));
		Request request = messageFactory.createRequest((URI) requestUri.clone(), method, callIdHeader, cseqHeader,
				fromHeader, toHeader, vias, headerFactory.createMaxForwardsHeader(70));
		request.addHeader(headerFactory.createHeader("User-Agent", "eXosip stand-in (JAIN-SIP)"));
		return request;
	}

	private void newVia(Request request) throws Exception {
		request.removeHeader(ViaHeader.NAME);
		request.addHeader(headerFactory.createViaHeader(LOCAL_IP, listeningPoint.getPort(), ListeningPoint.UDP,
				newBranch()));
	}

	private Address localContact(Address from) throws Exception {
		String user = userOf(from.getURI());
		SipURI uri = addressFactory.createSipURI(user, LOCAL_IP);
		uri.setPort(listeningPoint.getPort());
		return addressFactory.createAddress(uri);
	}

	private void addRoute(Request request, String route) throws Exception {
		if (route != null && route.trim().length() > 0) {
			String value = route.trim();
			if (!value.startsWith("<")) {
				value = "<" + value + ">";
			}
			request.addHeader(headerFactory.createHeader("Route", value));
		}
	}

	private ClientTransaction startClient(Request request, int kind, Registration registration, Call call,
			DialogState dialog) throws Exception {
		Pending pending = new Pending();
		pending.kind = kind;
		pending.request = request;
		pending.registration = registration;
		pending.call = call;
		pending.dialog = dialog;
		pending.tid = nextId++;
		ClientTransaction transaction = provider.getNewClientTransaction(request);
		pendings.put(transaction, pending);
		return transaction;
	}

	/** Sends outside the state lock; a failure to send becomes the kind's failure event. */
	private boolean send(ClientTransaction transaction) {
		if (transaction == null) {
			return false;
		}
		try {
			transaction.sendRequest();
			return true;
		} catch (Exception e) {
			synchronized (state) {
				Pending pending = pendings.remove(transaction);
				if (pending != null && pending.registration != null) {
					pending.registration.busy = false;
				}
			}
			return false;
		}
	}

	private static String newTag() {
		return Integer.toHexString(RANDOM.nextInt() & 0x7fffffff);
	}

	private static String newBranch() {
		return "z9hG4bK" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	// ---------------------------------------------------------------- what the stack reports

	private final SipListener listener = new SipListener() {
		@Override
		public void processResponse(ResponseEvent responseEvent) {
			onResponse(responseEvent);
		}

		@Override
		public void processRequest(RequestEvent requestEvent) {
			onRequest(requestEvent);
		}

		@Override
		public void processTimeout(TimeoutEvent timeoutEvent) {
			onTimeout(timeoutEvent);
		}

		@Override
		public void processIOException(IOExceptionEvent exceptionEvent) {
			// UDP on loopback: nothing to do
		}

		@Override
		public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
			// pendings are dropped on their final answer or timeout
		}

		@Override
		public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
			// dialogs are kept here, not by the stack
		}
	};

	private void onResponse(ResponseEvent responseEvent) {
		ClientTransaction transaction = responseEvent.getClientTransaction();
		Response response = responseEvent.getResponse();
		if (transaction == null) {
			return; // a retransmission after the transaction ended
		}
		int status = response.getStatusCode();
		synchronized (state) {
			Pending pending = status >= 200 ? pendings.remove(transaction) : pendings.get(transaction);
			if (pending == null) {
				return;
			}
			int family = status / 100;
			Event event;
			switch (pending.kind) {
			case KIND_REGISTER: {
				Registration registration = pending.registration;
				if (family == 1) {
					return;
				}
				registration.busy = false;
				if (family == 2) {
					int granted = grantedExpiry(response, pending.request);
					registration.registered = granted > 0;
					registration.refreshAt = System.currentTimeMillis() + Math.max(1, granted) * 500L;
					event = new Event(1);
				} else {
					registration.registered = false;
					event = new Event(2);
				}
				event.rid = registration.rid;
				break;
			}
			case KIND_INVITE:
			case KIND_IN_CALL:
				if (Request.INVITE.equals(pending.request.getMethod())) {
					event = inviteAnswer(pending, response, family);
				} else {
					event = new Event(family == 1 ? 19 : family == 2 ? 20 : family == 3 ? 21 : family == 4 ? 22
							: family == 5 ? 23 : 24);
					event.did = pending.dialog.did;
					event.cid = pending.dialog.call.cid;
					if (family == 2 && Request.BYE.equals(pending.request.getMethod())) {
						pending.dialog.closed = true;
					}
				}
				if (event == null) {
					return;
				}
				break;
			default:
				event = new Event(family == 1 ? 28 : family == 2 ? 29 : family == 3 ? 30 : family == 4 ? 31
						: family == 5 ? 32 : 33);
				break;
			}
			event.tid = pending.tid;
			event.request = pending.request;
			event.response = response;
			event.pending = pending;
			post(event);
		}
	}

	/** An answer to an INVITE: the dialog it makes or confirms, and the event (null: none). */
	private Event inviteAnswer(Pending pending, Response response, int family) {
		Call call = pending.call;
		DialogState dialog = pending.dialog;
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		String remoteTag = to == null ? null : to.getTag();
		if (dialog == null && remoteTag != null && (family == 1 || family == 2) && response.getStatusCode() != 100) {
			for (DialogState known : dialogs.values()) {
				if (known.call == call && remoteTag.equals(known.remoteTag)) {
					dialog = known;
				}
			}
			if (dialog == null) {
				dialog = new DialogState();
				dialog.did = nextId++;
				dialog.call = call;
				dialog.callId = call.callId;
				FromHeader from = (FromHeader) pending.request.getHeader(FromHeader.NAME);
				dialog.localTag = from.getTag();
				dialog.localAddress = from.getAddress();
				dialog.remoteAddress = to.getAddress();
				dialog.remoteTag = remoteTag;
				dialog.remoteTarget = pending.request.getRequestURI();
				dialog.localCseq = call.cseq;
				ListIterator<?> recordRoutes = response.getHeaders(RecordRouteHeader.NAME);
				List<String> routes = new ArrayList<String>();
				while (recordRoutes != null && recordRoutes.hasNext()) {
					RecordRouteHeader recordRoute = (RecordRouteHeader) recordRoutes.next();
					routes.add(0, recordRoute.getAddress().toString());
				}
				dialog.routeSet = routes;
				dialogs.put(dialog.did, dialog);
			}
		}
		if (dialog != null && (family == 1 || family == 2)) {
			ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
			if (contact != null) {
				dialog.remoteTarget = contact.getAddress().getURI();
			}
			if (family == 2) {
				dialog.confirmed = true;
				dialog.ack = null;
				dialog.inviteCseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
				dialog.localCseq = Math.max(dialog.localCseq, dialog.inviteCseq);
				byte[] body = response.getRawContent();
				if (body != null && body.length > 0) {
					dialog.remoteSdp = new String(body, StandardCharsets.UTF_8);
				}
			}
		}
		int type;
		switch (family) {
		case 1:
			type = response.getStatusCode() == 100 ? 8 : 9;
			break;
		case 2:
			type = 10;
			break;
		case 3:
			type = 11;
			break;
		case 4:
			type = 12;
			break;
		case 5:
			type = 13;
			break;
		default:
			type = 14;
			break;
		}
		Event event = new Event(type);
		event.cid = call.cid;
		event.did = dialog == null ? -1 : dialog.did;
		return event;
	}

	private static int grantedExpiry(Response response, Request request) {
		ExpiresHeader expires = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
		if (expires != null) {
			return expires.getExpires();
		}
		ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
		if (contact != null && contact.getExpires() >= 0) {
			return contact.getExpires();
		}
		expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
		return expires == null ? 3600 : expires.getExpires();
	}

	private void onTimeout(TimeoutEvent timeoutEvent) {
		if (timeoutEvent.isServerTransaction()) {
			return;
		}
		synchronized (state) {
			Pending pending = pendings.remove(timeoutEvent.getClientTransaction());
			if (pending == null) {
				return;
			}
			Event event;
			switch (pending.kind) {
			case KIND_REGISTER:
				pending.registration.busy = false;
				pending.registration.registered = false;
				event = new Event(2);
				event.rid = pending.registration.rid;
				break;
			case KIND_INVITE:
				event = new Event(17);
				event.cid = pending.call.cid;
				break;
			case KIND_IN_CALL:
				event = new Event(Request.INVITE.equals(pending.request.getMethod()) ? 17 : 24);
				event.cid = pending.dialog.call.cid;
				event.did = pending.dialog.did;
				break;
			default:
				event = new Event(33);
				break;
			}
			event.tid = pending.tid;
			event.request = pending.request;
			event.pending = pending;
			post(event);
		}
	}

	private void onRequest(RequestEvent requestEvent) {
		Request request = requestEvent.getRequest();
		String method = request.getMethod();
		if (Request.ACK.equals(method)) {
			return;
		}
		SipProvider sender;
		ServerTransaction transaction = requestEvent.getServerTransaction();
		int answerNow = 0;
		final Incoming incoming = new Incoming();
		synchronized (state) {
			sender = provider;
			if (sender == null) {
				return;
			}
			try {
				if (transaction == null) {
					transaction = sender.getNewServerTransaction(request);
				}
			} catch (Exception e) {
				return; // a retransmission of a request being answered
			}
			incoming.tid = nextId++;
			incoming.transaction = transaction;
			incoming.request = request;
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			String fromTag = ((FromHeader) request.getHeader(FromHeader.NAME)).getTag();
			String toTag = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag();
			DialogState dialog = null;
			if (toTag != null) {
				for (DialogState known : dialogs.values()) {
					if (known.callId.equals(callId) && toTag.equals(known.localTag)
							&& (fromTag == null || fromTag.equals(known.remoteTag))) {
						dialog = known;
					}
				}
			}
			if (toTag != null && dialog == null) {
				answerNow = 481;
			} else if (dialog != null && Request.BYE.equals(method)) {
				dialog.closed = true;
				incomings.put(incoming.tid, incoming);
				Event event = new Event(25);
				event.did = dialog.did;
				event.cid = dialog.call.cid;
				event.tid = incoming.tid;
				event.request = request;
				post(event);
				try {
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							eXosip_call_send_answer(incoming.tid, 200);
						}
					}, BYE_ANSWER_GRACE_MS);
				} catch (IllegalStateException e) {
					// quitting
				}
			} else if (dialog != null) {
				// A re-INVITE inside a known dialog is refused with 488 at once, and event 6 is
				// only a notice of it. eXosip hands that request to the application, which chooses
				// the answer itself.
				answerNow = Request.INVITE.equals(method) ? 488 : 200;
				Event event = new Event(Request.INVITE.equals(method) ? 6 : 18);
				event.did = dialog.did;
				event.cid = dialog.call.cid;
				event.tid = incoming.tid;
				event.request = request;
				post(event);
			} else if (Request.MESSAGE.equals(method)) {
				answerNow = 200;
				Event event = new Event(27);
				event.tid = incoming.tid;
				event.request = request;
				post(event);
			} else if (Request.INVITE.equals(method)) {
				answerNow = 486;
			} else if (Request.OPTIONS.equals(method)) {
				answerNow = 200;
			} else {
				answerNow = 501;
			}
		}
		if (answerNow != 0) {
			try {
				Response response = messageFactory.createResponse(answerNow, request);
				ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
				if (to.getTag() == null) {
					to.setTag(newTag());
				}
				transaction.sendResponse(response);
			} catch (Exception e) {
				// nothing more to do for it
			}
		}
	}
}

/*
 * Drives a native SIP stack through SipWrapper to register with a proxy, place and end a call,
 * send in-dialog and out-of-dialog requests, and read the peer's SDP. Callers first build a
 * message (initRegisterInfo, initInviteInfo, buildReInviteRequest or a request builder), then set
 * headers and body on it, then send it. Each send wraps the native call in the stack lock, and
 * most also hold this object's monitor. A background EventThread polls the stack and records
 * registration and dialog ids in rid and did. It answers or acknowledges calls where needed and
 * posts selected events to sipMessageHandler, whose second handleEvent calls SipInterface. Message
 * responses are parsed into static fields for alarm events, alarm configuration and a video flip
 * value.
 */
package sIP;

import android.os.Handler;
import android.os.Message;

import globalconfig.GlobalConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import uk.co.tallatro.www.TallatroHD.AlarmConfigStruct;
import uk.co.tallatro.www.TallatroHD.AlarmEventListStruct;

public class SipOperation
{
	/**
	 * Codes carried in msg.arg2 for a registration event; the second handleEvent turns 0 and 1
	 * back into the Expires strings.
	 */
	private static final int REGISTER_EXPIRE_180 = 0;
	private static final int REGISTER_EXPIRE_30 = 1;
	private static final int REGISTER_EXPIRE_NULL = 3;
	
	/**
	 * Request methods seen in a call message event, carried in msg.arg2 and mapped back to "INFO"
	 * or "BYE".
	 */
	private static final int CALL_MESSAGE_INFO = 4;
	private static final int CALL_MESSAGE_BYE = 5;
	/**
	 * Values for messageType; parseResponse sets them from the response body, and case 29 of the
	 * second handleEvent picks the callback from them.
	 */
	private static int MESSAGE_MFLIP = 1;
	private static int MESSAGE_ALARM_EVENT = 2;
	private static int MESSAGE_ALARM_GONFIG = 3;
	private SipInterface sipHandler;
	/**
	 * Set from the first field of the stream key attribute by authenStreamPassword; stays -1 until
	 * a well-formed attribute has been parsed.
	 */
	private int encryptType = -1;
	/**
	 * The current loop thread; a loop keeps running only while it is still this thread and
	 * eventLoopShouldRun is true.
	 */
	private volatile Thread eventThread;
	volatile boolean eventLoopShouldRun = false;
	volatile boolean eventLoopIsRunning = false;
	
	/**
	 * Registration id from initRegisterInfo or from a registration event; every register send and
	 * clearRegister use it.
	 */
	private volatile int rid = -1;
	/**
	 * Dialog id taken from call events (codes 9 and 10); in-dialog requests and all SDP getters
	 * use it.
	 */
	private volatile int did = -1;
	private int nAuth = 0;
	private int reqType;
	private int reqResult;
	private int registerAuthCount = 0;
	private int callAuthCount = 0;
	private int callMessageAuthCount = 0;
	private int messageAuthCount = 0;
	
	/**
	 * When set, these Call-IDs are stamped on the next register or invite, and sessionCallId
	 * decides which call events reach the listener.
	 */
	private String regCallId; 
	private String sessionCallId;
	
	/**
	 * Set by the caller through setMessageType before a request, then overwritten by parseResponse
	 * according to the body received.
	 */
	private int messageType;
	/**
	 * Static, so each parsed response replaces these values for every instance.
	 */
	public static String videoMfilp = "";
	public static AlarmEventListStruct alarmEventList;
	public static AlarmConfigStruct alarmConfig;

	
	
	/**
	 * A flag for callers only; nothing in this class waits on it or checks it.
	 */
	volatile boolean locked = false;
	public void lockOperation()
	{
		synchronized(this)
		{
			locked = true;
		}
	}
	public void unlockOperation()
	{
		synchronized(this)
		{
			locked = false;
		}
	}
	public boolean isLocked()
	{
		return locked;
	}
	
	
	/**
	 * Built with the default constructor, so it delivers on the looper of the thread that creates
	 * this object, and the listener callbacks run there.
	 */
	private Handler sipMessageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			handleEvent(msg.arg1, msg.arg2);
		}
	};

	private SipWrapper wrappedOp= new SipWrapper();
	
	public void setEvnethandler(SipInterface eh)
	{
		this.sipHandler = eh;
	}

	private void throwSettingException(int errCode)
	throws SipSettingException
	{
		throw new SipSettingException(errCode);
	}
	
	private void throwRunningException(int errCode)
	throws SipRunningException
	{
		throw new SipRunningException(errCode);
	}
	
	public void initSip()
	{
		wrappedOp.eXosip_init();
	}
	public void exitSip()
	{
		wrappedOp.eXosip_quit();
	}
	
	class EventThread implements Runnable
	{

		public void run() 
		{
			eventLoopIsRunning = true;
			while(eventLoopShouldRun && eventThread == Thread.currentThread())
			{			
				int eventCode;
				
				synchronized(SipOperation.this)
				{
					// The monitor is held while waiting for a native event, so sends guarded by
					// synchronized(this) are held off for the length of that wait.
					boolean existEvent = wrappedOp.eXosip_event_wait(0, 250);
					try
					{
						// waits without holding the lock, so the operation's methods can run meanwhile
						SipOperation.this.wait(250);
					}
					catch (InterruptedException e)
					{
					
					}
					if(existEvent == true)
					{
						eventCode = wrappedOp.getEventType();
					}
					else
					{
						// With no event pending, the stack still gets its automatic refresh before
						// the next poll.
						wrappedOp.eXosip_lock();
						wrappedOp.eXosip_automatic_refresh();
						wrappedOp.eXosip_unlock();
						continue;
					}
				}
				
				// Dispatched after leaving the synchronized block, so handling an event does not
				// hold this object's monitor.
				handleEvent(eventCode);
			}
			// Only the thread that is still current clears the flag, so an old loop replaced by
			// startEventLoop cannot mark the new one as stopped.
			if(eventThread == Thread.currentThread())
			{
				eventLoopIsRunning = false;
			}
		}
		
	}
	
	// A loop still winding down after stopEventLoop is replaced by a new one, which it leaves to run.
	public synchronized void startEventLoop()
	{
		if(eventLoopShouldRun == false)
		{
			eventLoopShouldRun = true;
			eventThread = new Thread(new EventThread());
			eventThread.start();
		}
	}
	/**
	 * Only clears the flag; the thread notices at its next loop check, and eventLoopIsRunning
	 * turns false once it has left.
	 */
	public void stopEventLoop()
	{
		eventLoopShouldRun = false;
	}
	public boolean eventLoopIsRunning()
	{
		return eventLoopIsRunning;
	}
	
	public void setRegisterCallId(String callId)
	{
		regCallId = callId;
	}
	
	public void setSessionCallId(String callId)
	{
		sessionCallId = callId;
	}
	
	public String getRegisterCallId()
	{
		return regCallId;
	}
	
	public String getSessionCallId()
	{
		return sessionCallId;
	}
	
	public void initRegisterInfo(String from, String proxy, String contact, int expires)
	throws SipSettingException
	{
		synchronized(this)
		{
			// A negative id means the stack refused to build the registration; the field keeps
			// that negative value after the exception.
			this.rid = wrappedOp.eXosip_register_build_initial_register(from, proxy, contact, expires);		
			if( this.rid < 0)
			{
				throwSettingException(0);
			}
		}
	}
	/**
	 * Removes the registration held in rid; regCallId is left as it is.
	 */
	public void clearRegister()
	{
		wrappedOp.eXosip_register_remove(this.rid);
	}
	/**
	 * Only forgets the Call-ID; did is untouched, but call events no longer match a session.
	 */
	public void clearInvite()
	{
		this.sessionCallId="";
	}
	public void initInviteInfo(String to, String from, String route, String subject)
	throws SipSettingException
	{
		this.wrappedOp.eXosip_call_build_initial_invite(to, from, route, subject);
	}
	
	public void setInviteHeadValue(String headName, String headValue)
	throws SipSettingException
	{
		wrappedOp.osip_message_replace_header(headName, headValue);
	}
	
	public void setInviteContentTypeAndBody(String contentType, String body)
	throws SipSettingException
	{
		// Acts on the message most recently built in the stack, so it must follow initInviteInfo
		// (or buildReInviteRequest) and precede the send.
		this.wrappedOp.osip_message_set_content_type(contentType.getBytes());
		wrappedOp.osip_message_set_body(body.getBytes());
	}
	public void sendInviteRequest()
	throws SipRunningException
	{
		boolean isSuccess;
		// A caller-chosen Call-ID replaces the generated one, so later call events can be matched
		// against sessionCallId.
		if(sessionCallId!=null)
		{
			wrappedOp.osip_message_set_call_id(sessionCallId);
		}
		synchronized(this)
		{
			// The stack lock is taken inside this object's monitor, so this send cannot interleave
			// with the event thread's polling, which holds the same monitor.
			wrappedOp.eXosip_lock();
			isSuccess = this.wrappedOp.eXosip_call_send_initial_invite();
			wrappedOp.eXosip_unlock();
		}
		if(isSuccess == false)
		{
			throwRunningException(0);
		}
	}
	
	public void setRegisterContentTypeAndBody(String contentType, String body)
	throws SipSettingException
	{
		boolean isSuccess;
		// The body is set only when the content type succeeded; either failure becomes one setting
		// exception with code 0.
		isSuccess = this.wrappedOp.osip_message_set_content_type(contentType.getBytes());
		if(isSuccess)
		{
			isSuccess = wrappedOp.osip_message_set_body(body.getBytes());
		}
		if(isSuccess == false)
		{
			this.throwSettingException(0);
		}
	}
	
	
	
	public void listenToProxy(String host, int port)
	throws SipRunningException
	{
		boolean isSuccess;
		isSuccess = this.wrappedOp.eXosip_listen_addr(port);
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
	}
	
	public void setAuthenticationInfo(String username, String authenname, String password, String ha1, String realm)
	throws SipSettingException
	{
		this.wrappedOp.eXosip_add_authentication_info(username, authenname, password, ha1, realm);
	}
	
	/**
	 * Sends the register prepared for rid, under the same monitor and stack lock as the invite
	 * send.
	 */
	public void sendRegisterRequest()
	throws SipRunningException
	{
		if(this.regCallId!=null)
		{
			this.wrappedOp.osip_message_set_call_id(this.regCallId);
		}
		boolean isSuccess;
		synchronized(this)
		{
			this.wrappedOp.eXosip_lock();
			isSuccess = this.wrappedOp.eXosip_register_send_register(this.rid);
			this.wrappedOp.eXosip_unlock();
		}
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
	}
	
	public void sendCurrentRegister(int expirestime)
	throws SipRunningException, SipSettingException
	{
		boolean isSuccess;
		// Builds a fresh register for rid carrying expirestime; a build failure is reported as a
		// setting error and a send failure as a running error.
		isSuccess = wrappedOp.eXosip_register_build_register(this.rid, expirestime);
		if(isSuccess == false)
		{
			this.throwSettingException(0);
		}
		synchronized(this)
		{
			this.wrappedOp.eXosip_lock();
			isSuccess = this.wrappedOp.eXosip_register_send_register(this.rid);
			this.wrappedOp.eXosip_unlock();
		}
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		} 
	}
	
	public void terminateSession()
	throws SipRunningException, SipSettingException
	{
		boolean isSuccess;
		// Builds a BYE in dialog did; like the register refresh, a build failure is a setting
		// error and a send failure a running error.
		isSuccess = this.wrappedOp.eXosip_call_build_request(this.did, "BYE");
		if(isSuccess == false)
		{
			this.throwSettingException(0);
		}
		synchronized(this)
		{
			wrappedOp.eXosip_lock();
			isSuccess = this.wrappedOp.eXosip_call_send_request(this.did);
			wrappedOp.eXosip_unlock();
		}
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
	}
	
	public void reInvite()
	throws SipRunningException
	{
		
	}
	
	public void sendInfo(String contentType, String body)
	throws SipRunningException
	{
		boolean isSuccess;
		// Each step throws a running exception with code 0, so a failure stops before the later
		// steps and the send.
		isSuccess = this.wrappedOp.eXosip_call_build_info(this.did);
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
		isSuccess = this.wrappedOp.osip_message_set_content_type(contentType.getBytes());
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
		isSuccess = this.wrappedOp.osip_message_set_body(body.getBytes());
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
		this.wrappedOp.eXosip_lock();
		isSuccess = this.wrappedOp.eXosip_call_send_request(this.did);
		this.wrappedOp.eXosip_unlock();
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
	}
	
	public void sendRequest(String method, String to, String from, String subject, 
							String contentType, String body) 
	throws SipRunningException
	{
		boolean isSuccess;
		// Builds a request outside any dialog from the given method, target and sender, then sets
		// type and body and sends it like sendInfo.
		isSuccess = this.wrappedOp.eXosip_message_build_request(method, to, from, null);
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
		isSuccess = this.wrappedOp.osip_message_set_content_type(contentType.getBytes());
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
		isSuccess = this.wrappedOp.osip_message_set_body(body.getBytes());
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
		this.wrappedOp.eXosip_lock();
		isSuccess = this.wrappedOp.eXosip_message_send_request();
		this.wrappedOp.eXosip_unlock();
		if(isSuccess == false)
		{
			this.throwRunningException(0);
		}
	}
	
	/**
	 * Each SDP getter reloads the remote SDP of dialog did and returns null when there is none;
	 * media position 0 is read as audio and 1 as video.
	 */
	public String getAudioPort()
	{
		String value = null;
		boolean isSuccess;
		
		int media_pos = 0;
		isSuccess = this.wrappedOp.eXosip_get_remote_sdp(this.did);
		if(isSuccess)
		{
			value = this.wrappedOp.sdp_message_m_port_get(media_pos);
		}
		return value;
	}
	
	public String getVideoPort()
	{
		String value = null;
		boolean isSuccess;
		
		int media_pos = 1;
		isSuccess = this.wrappedOp.eXosip_get_remote_sdp(this.did);
		if(isSuccess)
		{
			value = this.wrappedOp.sdp_message_m_port_get(media_pos);
		}
		return value;
	}
	
	public String getAudioIp()
	{
		String value = null;
		boolean isSuccess;
		
		int media_pos = 0;
		int port_pos = 0;
		isSuccess = this.wrappedOp.eXosip_get_remote_sdp(this.did);
		if(isSuccess)
		{
			value = this.wrappedOp.sdp_message_c_addr_get(media_pos, port_pos);
		}
		return value;
	}
	
	public String getVideoIp()
	{
		String value = null;
		boolean isSuccess;
		
		int media_pos = 1;
		int port_pos = 0;
		isSuccess = this.wrappedOp.eXosip_get_remote_sdp(this.did);
		if(isSuccess)
		{
			value = this.wrappedOp.sdp_message_c_addr_get(media_pos, port_pos);
		}
		return value;
	}
	
	public String getSessionId()
	{
		String value = null;
		boolean isSuccess;
		
		isSuccess = this.wrappedOp.eXosip_get_remote_sdp(this.did);
		if(isSuccess)
		{
			value = this.wrappedOp.sdp_message_o_sess_id_get();
		}
		return value;
	}
	
	public boolean streamIsEncrypted()
	{
		// Defaults to encrypted: only a readable attribute containing "None" turns it off, so a
		// missing SDP or attribute reports true.
		boolean value = true;
		boolean isSuccess;
		String noEncryptionMark = "None";
		
		isSuccess = this.wrappedOp.eXosip_get_remote_sdp(this.did);
		if(isSuccess)
		{
			String contentStr = wrappedOp.sdp_message_a_att_value_get(-1, 4);
			if(contentStr != null)
			{
				if(contentStr.indexOf(noEncryptionMark) >= 0)
				{
					value = false;
				}
			}
		}
		return value;
	}
	
	/**
	 * Lowercase hex digits only: 'b' gives 11, while 'B' or 'g' gives -1.
	 */
	private int char2Hex(char c)
	{
		int value = -1;
		if(c >= '0' && c <= '9')
		{
			value = c - '0';
		}
		else if(c >= 'a' && c <= 'f')
		{
			value = c - 'a' + 10;
		}
		return value;
	}
	
	/**
	 * Reads the digits after the first "0x", or the whole string, in base 16 by multiplying each
	 * digit by 16 once per digit to its right; "0x1A" becomes "1a", giving 1*16 + 10 = 26.
	 */
	private int string2Hex(String str)
	{
		int value = 0;
		String mStr = str.toLowerCase();
		int index = mStr.indexOf("0x");
		int beginPos;
		if(index >= 0)
		{
			beginPos = index + 2;
		}
		else
		{
			beginPos = 0;
		}
		String sub_str = mStr.substring(beginPos);
		for(int i = 0; i < sub_str.length(); i++)
		{
			int tmp = sub_str.charAt(i);
			if(tmp >= '0' && tmp <= '9')
			{
				tmp = tmp - '0';
			}
			else
			{
				tmp = tmp - 'a' + 10;
			}
			for(int j = 0; j < sub_str.length() - i - 1; j++)
			{
				tmp *= 16;
			}
			value += tmp;
		}
		return value;
	}
	
	/**
	 * Method 1 is MD5; any other method, or a null string, gives null.
	 */
	private byte[] calHash(String str, int method)
	{
		byte[] hash_value = null;
		if(str != null)
		{
			switch(method)
			{
				case 1:
					byte[] bytes = str.getBytes();
					MessageDigest md;
					try
					{
						md = MessageDigest.getInstance("MD5");
						hash_value = md.digest(bytes);
					}
					catch(NoSuchAlgorithmException e)
					{
						
					}
					break;
				default:
					break;
			}
		}
		return hash_value;
	}
	
	/**
	 * Masking with 0xFF makes negative bytes positive, and one-digit results are zero-padded, so
	 * byte -1 becomes "ff" and 15 becomes "0f".
	 */
	String bytes2Hexstring(byte[] in)
	{
		String hexString = "";
		for(int i=0;i<in.length;i++)
	      {
	        String hex = Integer.toHexString(0xFF & in[i]);
	        if(hex.length()<2)
	        {
	        	hex = "0"+hex;
	        }
	        hexString += hex;
	      }
	      return hexString;
	}
	
	/**
	 * Checks a password against the stream key attribute of the remote SDP. The attribute must
	 * hold exactly three '&' separators, giving asymmetric type, hash type, random value and key
	 * hash, the two types in hex. If hashing password + ":" + random gives the key hash as
	 * lowercase hex, the hash of the password alone is returned. With no SDP, a "None" attribute,
	 * a bad layout or a mismatch, the result is null.
	 */
	public byte[] authenStreamPassword(String password)
	{
		byte[] hash = null;
		boolean isSuccess;
		String noEncryptionMark = "None";
		
		isSuccess = this.wrappedOp.eXosip_get_remote_sdp(this.did);
		if(isSuccess)
		{
			String contentStr = wrappedOp.sdp_message_a_att_value_get(-1, 4);
			if(contentStr != null)
			{
				if(contentStr.indexOf(noEncryptionMark) < 0)
				{
					int[] divide = new int[3];
					divide[0] = -1;
					divide[1] = -1;
					divide[2] = -1;
					
					int index = 0;
					for(int i = 0; i < contentStr.length(); i++)
					{
						if(contentStr.charAt(i) == '&')
						{
							if(index < divide.length)
							{
								divide[index] = i;
							}
							index ++;
						}
					}
					
					// Any count other than three separators leaves hash null; a fourth '&' is
					// counted but not stored.
					if(index != divide.length)
					{
					}
					else
					{
						String asymmetricStr = contentStr.substring(0, divide[0]);
						// encryptType is updated before the key check, so it changes even when the
						// password turns out wrong.
						encryptType = string2Hex(asymmetricStr);
						
						// For "0x1&0x1&r&k" the fields are "0x1", "0x1", "r" and "k", so
						// encryptType and hashType are both 1 and MD5 is used.
						String hashTypeStr = contentStr.substring(divide[0] + 1, divide[1]);
						String randomStr = contentStr.substring(divide[1] + 1, divide[2]);
						String keyHashStr = contentStr.substring(divide[2] + 1, contentStr.length());
						
						int hashType = string2Hex(hashTypeStr);
						byte[] key_hashByte = calHash(password + ":" + randomStr, hashType);
						// an unknown hash type gives no hash, which no key matches
						String key_hashStr = key_hashByte == null ? null : bytes2Hexstring(key_hashByte);
						if(keyHashStr.equals(key_hashStr))
						{
							hash = calHash(password, hashType);
						}		
					}
				}
			}
		}
		return hash;
	}
	
	public int getVideoEncryptType()
	{
		return this.encryptType;
	}

	/**
	 * Builds an INVITE in dialog did; setReInviteHeadValue, setReInviteContentTypeAndBody and
	 * sendReInviteRequest then act on this message.
	 */
	public void buildReInviteRequest()
	{
		this.wrappedOp.eXosip_call_build_request(this.did, "INVITE");
	}

	public void setReInviteHeadValue(String headName, String headValue) 
	throws SipSettingException
	{
		boolean isSuccess;
		isSuccess = wrappedOp.osip_message_replace_header(headName, headValue);
		if(isSuccess == false)
		{
			this.throwSettingException(0);
		}
	}
	
	public void setReInviteContentTypeAndBody(String contentType, String body)
	throws SipSettingException
	{
		this.setInviteContentTypeAndBody(contentType, body);
	}
	
	public void sendReInviteRequest()
	throws SipRunningException
	{
		boolean isSuccess;
		this.wrappedOp.eXosip_lock();
		isSuccess = this.wrappedOp.eXosip_call_send_request(this.did);
		this.wrappedOp.eXosip_unlock();
		if(isSuccess == false)
		{
			throwRunningException(0);
		}
	}
	
	public void refresh()
	{
		this.wrappedOp.eXosip_lock();
		this.wrappedOp.eXosip_automatic_refresh();
		this.wrappedOp.eXosip_unlock();
	}
	
	/**
	 * mediaPos and attrPos go straight to the stack; null comes back when the dialog has no remote
	 * SDP.
	 */
	public String getAttributeField(int mediaPos, int attrPos)
	{
		String value = null;
		boolean isSuccess;
		
		isSuccess = this.wrappedOp.eXosip_get_remote_sdp(this.did);
		if(isSuccess)
		{
			value = this.wrappedOp.sdp_message_a_att_field_get(mediaPos, attrPos);
		}
		return value;
	}
	
	public String getAttributeValue(int mediaPos, int attrPos)
	{
		String value = null;
		boolean isSuccess;
		
		isSuccess = this.wrappedOp.eXosip_get_remote_sdp(this.did);
		if(isSuccess)
		{
			value = this.wrappedOp.sdp_message_a_att_value_get(mediaPos, attrPos);
		}
		return value;
	}
	
	private void handleSuccess(int what)
	{
	}
	private void handleFailure(int what, int why)
	{
		sipHandler.onError(why);
	}
	
	// Runs on the event thread; results are passed to the main thread through sipMessageHandler.
	private void handleEvent(int code)
	{
		// extraData stays -1 unless a case sets it; it travels in msg.arg2 to the second
		// handleEvent.
		int extraData = -1;
		boolean shouldSendMsg = false;
		switch(code)
		{
			case 1:
			{
				// The Expires value picks the code: "180" gives 0, "30" gives 1, and anything else
				// leaves -1, which the listener receives as null.
				String expire = wrappedOp.getHeaderValue("Expires", 0);
				if(expire.equals("180"))
				{
					extraData = REGISTER_EXPIRE_180;
				}
				else if(expire.equals("30"))
				{
					extraData = REGISTER_EXPIRE_30;
				}
				shouldSendMsg = true;
				break;
			}
			case 2:
				// Records the registration id and lets the stack take its default action and
				// refresh, without telling the listener.
				this.rid = wrappedOp.getEventRid();
				wrappedOp.eXosip_lock();
				wrappedOp.eXosip_default_action();
				wrappedOp.eXosip_automatic_refresh();
				wrappedOp.eXosip_unlock();
				break;
			case 9:
				this.did = wrappedOp.getEventDid();
				break;
			case 10:
			{
				String callId = wrappedOp.getCurrentCallId();
				// Only the call started with sessionCallId is acknowledged and reported, and the
				// ACK is sent and the listener told only if building it succeeded.
				if(callId != null && callId.equals(sessionCallId))
				{
					int eventDid = wrappedOp.getEventDid();
					if(eventDid > 0)
					{
						this.did = eventDid;
						boolean isSuccess = wrappedOp.eXosip_call_build_ack(this.did);
						if(isSuccess)
						{
							wrappedOp.eXosip_lock();
							wrappedOp.eXosip_call_send_ack(this.did);
							wrappedOp.eXosip_unlock();
							shouldSendMsg = true;
						}
					}
				}
				break;
			}
			case 12:
				// Only responses get the stack's default action here; other events under this code
				// are just freed.
				if(wrappedOp.eventIsResponse())
				{
					wrappedOp.eXosip_lock();
					wrappedOp.eXosip_default_action();
					wrappedOp.eXosip_automatic_refresh();
					wrappedOp.eXosip_unlock();
				}
				break;
			case 13:
			case 14:
			case 17:
				shouldSendMsg = true;
				break;
			case 20:
			{
				// INFO and BYE map to 4 and 5; other methods leave -1 and reach
				// onCallMessageAnswered as null. Only messages of the current session are posted.
				String method = wrappedOp.getHeaderMethod();
				if(method.equals("INFO"))
				{
					extraData = CALL_MESSAGE_INFO;
				}
				else if(method.equals("BYE"))
				{
					extraData = CALL_MESSAGE_BYE;
				}
				String callId = wrappedOp.getCurrentCallId();
				if(callId != null && callId.equals(sessionCallId))
				{
					shouldSendMsg = true;
				}
				break;
			}
			case 22:
				// The response status code itself travels as the extra value and is passed to
				// onCallMessageFail.
				extraData = wrappedOp.getResponseStatuscode();
				shouldSendMsg = true;
				break;
			case 23:
			case 24:
				shouldSendMsg = true;
				break;
			case 25:
			{
				int eventDid = wrappedOp.getEventDid();
				int tid = wrappedOp.getEventTid();
				// A request carrying SDP in a known dialog is answered 200 if the answer builds,
				// else 400; the listener hears of it only when the SDP session id equals
				// sessionCallId.
				if(eventDid > 0 && wrappedOp.eXosip_get_remote_sdp(eventDid))
				{
					String callId = wrappedOp.sdp_message_o_sess_id_get();
					if(callId != null)
					{
						wrappedOp.eXosip_lock();
						if(wrappedOp.eXosip_call_build_answer(tid, 200))
						{
							wrappedOp.eXosip_call_send_answer(tid, 200);
						}
						else
						{
							wrappedOp.eXosip_call_send_answer(tid, 400);
						}
						wrappedOp.eXosip_unlock();
						if(callId.equals(sessionCallId))
						{
							shouldSendMsg = true;
						}
					}
				}
				break;
			}
			case 29:
				// Parsing runs on the event thread before the event is freed, so messageType is
				// settled by the time the posted message is handled.
				parseResponse();
				shouldSendMsg = true;
				break;
			case 31:
				if(wrappedOp.eventIsResponse())
				{
					wrappedOp.eXosip_lock();
					wrappedOp.eXosip_default_action();
					wrappedOp.eXosip_automatic_refresh();
					wrappedOp.eXosip_unlock();
				}
				break;
			case 32:
			case 33:
				shouldSendMsg = true;
				break;
			default:
				break;
		}
		// Every event is freed here, posted or not, including those that only record ids.
		wrappedOp.eXosip_event_free();
		if(shouldSendMsg)
		{
			// The event code goes in arg1 and extraData in arg2; the second handleEvent receives
			// both on the handler's thread.
			Message msg = new Message();
			msg.arg1 = code;
			msg.arg2 = extraData;
			sipMessageHandler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Turns posted codes into listener callbacks. Each code the first handleEvent posts has a case
	 * here; codes 2, 9, 12 and 31 are never posted.
	 */
	private void handleEvent(int code, int reason)
	{
		String value = null;
		switch(code)
		{
			case 1:
				
				if(reason == REGISTER_EXPIRE_180)
				{
					value = "180";
				}
				else if(reason == REGISTER_EXPIRE_30)
				{
					value = "30";
				}
				sipHandler.onRegisterSuccess(value);
				break;
			case 10:
				this.sipHandler.onCallAnswered();
				break;
			case 13:
			case 14:
			case 17:
				this.sipHandler.onCallFail();
				break;
			case 20:
				if(reason == CALL_MESSAGE_BYE)
				{
					value = "BYE";
				}
				else if(reason == CALL_MESSAGE_INFO)
				{
					value = "INFO";
				}
				this.sipHandler.onCallMessageAnswered(value);
				break;
			case 22:
				sipHandler.onCallMessageFail(reason);
				break;
			case 23:
			case 24:
				this.sipHandler.onCallMessageFail();
				break;
			case 25:
				this.sipHandler.onCallTerminatedUnexpectedly();
				break;
			case 29:
				// Reads messageType as parseResponse left it, which may differ from the value
				// given to setMessageType.
				if(messageType == MESSAGE_ALARM_EVENT)
				{
					sipHandler.onMessageAlarmEvent();
				}
				else if(messageType == MESSAGE_ALARM_GONFIG)
				{
					sipHandler.onMessageGetAlarmConfig();
				}
				else
				{
					sipHandler.onMessageAnswered();
				}
				break;
			case 32:
			case 33:
				this.sipHandler.onMessageFail();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Tells parseResponse which reply is expected: with MESSAGE_ALARM_EVENT (2), a non-200 reply
	 * still produces an empty alarm list.
	 */
	public void setMessageType(int type)
	{
		this.messageType = type;
	}
	
	private void parseResponse()
	{
		int status_code;
		// Bodies are read into a 5120-byte buffer; len is the count the stack copied into it.
		int size = 1024*5;
		byte[] buf = new byte[size];
		int len;
		String message = "";
		len = wrappedOp.getResponseBody(buf);
		status_code = wrappedOp.getResponseStatuscode();
		// A failed alarm-event request yields an empty list with flags "1" and code "0", and
		// messageType stays 2, so onMessageAlarmEvent still fires.
		if(status_code != 200 && messageType == MESSAGE_ALARM_EVENT)
		{
			alarmEventList = new AlarmEventListStruct();
			alarmEventList.name = new ArrayList<String>();
			alarmEventList.displayName = new ArrayList<String>();
			alarmEventList.type = new ArrayList<String>();
			alarmEventList.flags = "1";
			alarmEventList.code = "0";
		}
		else if(len == 0)
		{
			messageType = 0;//empty message
		}
		else
		{
			message = new String(buf, 0, len);
		
			// Markers are tested in order (flip value, then alarm events, then alarm
			// configuration), and the first match decides messageType.
			if(message.indexOf("CONFIG_VIDEO_MFLIP") != -1)
			{
				messageType = MESSAGE_MFLIP;
				int startIndex = message.indexOf("<value ID=\"1\">");
				int endIndex = message.indexOf("<", startIndex + 1);
				// 14 is the length of <value ID="1">, so <value ID="1">on< yields "on".
				videoMfilp = message.substring(startIndex + 14, endIndex);
			}
			else if(message.indexOf("MediaStorage") != -1)
			{
				messageType = MESSAGE_ALARM_EVENT;
				parseAlarmEvent(message);
			}
			else if(message.indexOf("CONFIG_ALARM_BYMOTION") != -1 
					&& message.indexOf("CONFIG_ALARM_ENABLE") != -1 
					&& message.indexOf("CONFIG_MOTION_SENSITIVITY") != -1)
			{
				messageType = MESSAGE_ALARM_GONFIG;
				parseAlarmConfig(message);
			}
			else
			{
				messageType = 0;
			}
		}
	}
	/**
	 * Reads value IDs 1 to 5 as yes/no switches, where any text but "yes" means false, and ID 6 as
	 * the sensitivity, which is 0 when it is not an integer.
	 */
	private void parseAlarmConfig(String message)
	{
		alarmConfig = new AlarmConfigStruct();
		int startIndex;
		int endIndex;
		startIndex = message.indexOf("<value ID=\"1\">");
		endIndex = message.indexOf("<", startIndex + 1);
		String alarm_switch = message.substring(startIndex + 14, endIndex);
		if(alarm_switch.equals("yes"))
		{
			alarmConfig.alarmSwitch = true;
		}
		else
		{
			alarmConfig.alarmSwitch = false;
		}
	
		startIndex = message.indexOf("<value ID=\"2\">");
		endIndex = message.indexOf("<", startIndex + 1);
		String alarm_motion_switch = message.substring(startIndex + 14, endIndex);
		if(alarm_motion_switch.equals("yes"))
		{
			alarmConfig.alarmMotionSwitch = true;
		}
		else
		{
			alarmConfig.alarmMotionSwitch = false;
		}
		
		startIndex = message.indexOf("<value ID=\"3\">");
		endIndex = message.indexOf("<", startIndex + 1);
		String alarm_record_switch = message.substring(startIndex + 14, endIndex);
		if(alarm_record_switch.equals("yes"))
		{
			alarmConfig.alarmRecordSwitch = true;
		}
		else
		{
			alarmConfig.alarmRecordSwitch = false;
		}
		
		startIndex = message.indexOf("<value ID=\"4\">");
		endIndex = message.indexOf("<", startIndex + 1);
		String alarm_overwrite_switch = message.substring(startIndex + 14, endIndex);
		if(alarm_overwrite_switch.equals("yes"))
		{
			alarmConfig.alarmOverwriteSwitch = true;
		}
		else
		{
			alarmConfig.alarmOverwriteSwitch = false;
		}
		
		startIndex = message.indexOf("<value ID=\"5\">");
		endIndex = message.indexOf("<", startIndex + 1);
		String alarm_notification_switch = message.substring(startIndex + 14, endIndex);
		if(alarm_notification_switch.equals("yes"))
		{
			alarmConfig.alarmNotificationSwitch = true;
		}
		else
		{
			alarmConfig.alarmNotificationSwitch = false;
		}
		
		startIndex = message.indexOf("<value ID=\"6\">");
		endIndex = message.indexOf("<", startIndex + 1);
		String alarm_sensitivity = message.substring(startIndex + 14, endIndex);
		try
		{
			alarmConfig.alarmSensitivity = Integer.parseInt(alarm_sensitivity);
		}
		catch(Exception e)
		{
			alarmConfig.alarmSensitivity = 0;
		}
	}
	private void parseAlarmEvent(String message)
	{
		alarmEventList = new AlarmEventListStruct();
		alarmEventList.name = new ArrayList<String>();
		alarmEventList.displayName = new ArrayList<String>();
		alarmEventList.type = new ArrayList<String>();
	
		// <CODE> is 6 characters and <FLAGS> is 7, so each start points just past its tag; the
		// flags value also skips two more characters.
		int ch_start = message.indexOf("<CODE>") + 6;
		int ch_end = message.indexOf("</CODE>",ch_start);
		if(ch_start!= -1 && ch_end != -1)
		{
			alarmEventList.code = message.substring(ch_start, ch_end);
		}
		
		ch_start = message.indexOf("<FLAGS>") + 7;
		ch_end = message.indexOf("</FLAGS>",ch_start);
		if(ch_start!= -1 && ch_end != -1)
		{
			alarmEventList.flags = message.substring(ch_start + 2, ch_end);
		}
		
		// For an item written as <ITEM Type="V">name</ITEM>, offset 12 is the type character and
		// offset 15 the start of the name.
		ch_start = message.indexOf("<ITEM Type");
		ch_end = message.indexOf("</ITEM>",ch_start);
		while(ch_start!= -1 && ch_end != -1)
		{
			String displayFileName;
			String tempFileName;
			tempFileName = message.substring(ch_start+15, ch_end);
			// A name with dashes is read as year-month-day and formatted with
			// GlobalConfig.dateFormat when one is set; Date takes years counted from 1900 and
			// zero-based months.
			if(tempFileName.contains("-"))
			{
				int pos1 = 0;
				int pos2 = tempFileName.indexOf("-");
				int year = Integer.parseInt(tempFileName.substring(pos1, pos2));
				pos1 = pos2 + 1;
				pos2 = tempFileName.indexOf("-",pos1);
				int month = Integer.parseInt(tempFileName.substring(pos1, pos2));
				pos1 = pos2 +1;
				int day = Integer.parseInt(tempFileName.substring(pos1));
				Date date = new Date(year - 1900, month - 1, day);
				if(GlobalConfig.dateFormat == null)
				{
					displayFileName = tempFileName;
				}
				else
				{
					displayFileName = GlobalConfig.dateFormat.format(date);
				}
			}
			else
			{
				// Other names are read as times, so "12H.30M.05S" becomes "12:30:05".
				displayFileName = tempFileName.replace("H.", ":").replace("M.", ":").replace("S", "");
			}
			alarmEventList.type.add(message.substring(ch_start + 12, ch_start + 13));
			alarmEventList.name.add(tempFileName);
			alarmEventList.displayName.add(displayFileName);
	
			// Searching resumes from the end of this item, so each item is added once, and the
			// loop ends when no further opening or closing tag is found.
			ch_start = message.indexOf("<ITEM Type", ch_end);
			ch_end = message.indexOf("</ITEM>",ch_start);
		}
	}
}

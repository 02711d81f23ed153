/*
 * Builds XML command messages for network cameras, sends each one as a single UDP datagram to
 * destinationIp on port 500, and reads the replies on the same socket. Most operations share one
 * path: encode user:password as Base64 for the auth element, pick a SecureRandom tag, build the
 * XML, send it, then receive until a reply carries the same tag or a receive times out, closing
 * the socket in finally. Replies are decoded by LocalSettingParser, and a datagram it cannot parse
 * is skipped. The static setters fill the client IP, MAC and destination that every later request
 * uses, so they need to run first; until then the text null is sent.
 */
package uk.co.tallatro.www.TallatroHD;

import android.text.TextUtils;
import android.util.Base64;

import globalconfig.GlobalConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class LocalSettingOp {
	/**
	 * Destination port for every request; replies come back to the ephemeral local port the
	 * request was sent from, so no listening port is bound here.
	 */
	private static final int dstUdpPort            = 500;
	private static final String clientVersion      = "1.0.0";
	/**
	 * Timeouts are in milliseconds and go to setSoTimeout, which limits each single receive call,
	 * so a loop that keeps getting datagrams can run longer than the value in total.
	 */
	private static final int searchIPCamTimeout    = 2000;
	private static final int getWifiConfigTimeout  = 5000;
	/**
	 * A reply longer than 2048 bytes is cut to this length by DatagramSocket, and the maps
	 * returned hold the whole buffer, including any unused trailing zero bytes.
	 */
	private static final int udpRecvBufLen         = 2048;
	private static final int videoConfigTimeout    = 5000;
	private static final int searchWiFiTimeout     = 8000;
	/**
	 * localIp and macAddrString are shared by all calls; string concatenation turns a null into
	 * the text null inside the XML.
	 */
	private static String localIp                  = null;
	private static String macAddrString            = null;
	/**
	 * The default is the limited broadcast address, so a request reaches every host on the local
	 * segment unless setDestinationIp narrows it to one device.
	 */
	private static String destinationIp            = "255.255.255.255";

	/**
	 * The value is stored unchecked and is used by the next message built.
	 */
	public static void setLocalIp(String ipStr) {
		localIp = ipStr;
	}

	public static void setDestinationIp(String ipStr) {
		destinationIp = ipStr;
	}

	public static void setMacAddress(String macStr) {
		macAddrString = macStr;
	}

	// 搜索摄像机
	public static Map<String, byte[]> searchCamera() throws IOException {
		SecureRandom rand = new SecureRandom();
	    // Masking clears the sign bit, so the value before the offset is never negative; for
	    // example nextInt returning -5 gives 2147483643, plus 1 gives tag 2147483644.
	    int randInt    = (rand.nextInt() & 0x7FFFFFFF) + 1;
	    // The tag is compared as decimal text with the tag field of each reply, which filters out
	    // answers to other requests on the same network.
	    String tagStr  = randInt + "";
	    Map<String, byte[]> retMap      = new HashMap<String, byte[]>();
	    Set<String> devSet              = new HashSet<String>();
	    DatagramSocket ds               = new DatagramSocket();
		// Auth and sn are left empty, so any device that hears the broadcast may answer.
		String msgStr = 
			  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<ipcam>"
			+ "<operation>"
			+ "<auth></auth>"
			+ "<client_version>" + clientVersion + "</client_version>"
			+ "<client_ipaddr>" + localIp + "</client_ipaddr>"
			+ "<client_mac>" + macAddrString + "</client_mac>"
			+ "<gateway_ip></gateway_ip>"
			+ "<gateway_mac></gateway_mac>"
			+ "<tag>" + randInt + "</tag><cmd>search ipcam</cmd>"
			+ "<direct>0</direct>"
			+ "<sn></sn>"
			+ "<mac></mac>"
			+ "</operation>"
			+ "</ipcam>";
		DatagramPacket dp = new DatagramPacket(msgStr.getBytes(), msgStr.getBytes().length, InetAddress.getByName(destinationIp), dstUdpPort);
	    ds.setSoTimeout(searchIPCamTimeout);
	    try {
	    	ds.send(dp);
	    	// The loop is left only by an exception; a SocketTimeoutException is the normal end of
	    	// the search.
	    	while (true) {	    		
	    		byte[] recvBytes    = new byte[udpRecvBufLen];
				DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
				ds.receive(recvPacket);
				boolean opSuccess = false;
				try {
					// 解析返回的XML        	   	
					Map<String, String> resultMap = LocalSettingParser.parseSearchCamera(recvBytes);
					String tagValue   = resultMap.get("tag");
					String searchDevNo = resultMap.get("sn");
					String oemid      = resultMap.get("oemid");
					// The reply is accepted only if its tag matches, its serial is present and
					// new, and its OEM id equals the client's or either side is "0"; for example
					// client "5" accepts reply "0" or "5" but rejects "7".
					if(tagValue != null && tagValue.equals(tagStr) && searchDevNo != null && !devSet.contains(searchDevNo) && oemid != null && (oemid.equals(GlobalConfig.clientOEMID) || oemid.equals("0")||GlobalConfig.clientOEMID.equals("0")))
						opSuccess = true;
					// Every parsed reply's serial is recorded, accepted or not, so only the first
					// reply from a given serial number can ever be accepted.
					devSet.add(searchDevNo);
				}
				catch (XPathExpressionException e) {}
				catch (ParserConfigurationException e) {}
				catch (SAXException e) {}
				catch (XmlParseException e) {}
				
				if(opSuccess)
				{
			    	// Keyed by sender address, so two accepted serials from one address leave only
			    	// the later one; the value is recvBytes itself, and a new buffer is made each
			    	// pass so entries don't share data.
			    	retMap.put(recvPacket.getAddress().getHostAddress(), recvPacket.getData());		    		
				}
	    	}
	    }
	    catch (SocketTimeoutException e) {
	    	// Reached when no datagram arrives within 2000 ms of the last receive, returning every
	    	// accepted device, or an empty map if none answered.
	    	return retMap;
	    }
	    finally {
	    	ds.close();
	    }
	}

	public static Map<String, byte[]> getWifiConfig(String devNo, String user, String password) throws IOException {
		String rawAuthStr = user + ":" + password;
		String authStr = Base64.encodeToString(rawAuthStr.getBytes("UTF-8"), Base64.DEFAULT);
		SecureRandom rand = new SecureRandom();
	    // The offsets differ per command, but each tag is random; only equality with the reply's
	    // tag matters.
	    int randInt    = (rand.nextInt() & 0x7FFFFFFF) + 2;
	    String tagStr  = randInt + "";
	    Map<String, byte[]> retMap = new HashMap<String, byte[]>();
	    DatagramSocket ds               = new DatagramSocket();
		String msgStr = 
			  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<ipcam>"
			+ "<operation>"
			+ "<auth>" + authStr + "</auth>"
			+ "<client_version>" + clientVersion +"</client_version>"
			+ "<client_ipaddr>" + localIp + "</client_ipaddr>"
			+ "<client_mac>" + macAddrString + "</client_mac>"
			+ "<gateway_ip></gateway_ip>"
			+ "<gateway_mac></gateway_mac>"
			+ "<tag>" + randInt + "</tag>"
			+ "<cmd>get</cmd>"
			+ "<name>wifi</name>"
			+ "<direct>0</direct>"
			+ "<sn>" + devNo + "</sn>"
			+ "<mac></mac>"
			+ "</operation>"
			+ "</ipcam>";
		
		DatagramPacket dp = new DatagramPacket(msgStr.getBytes(), msgStr.getBytes().length, InetAddress.getByName(destinationIp), dstUdpPort);
	    ds.setSoTimeout(getWifiConfigTimeout);

	    // The set starts empty and the loop breaks on its first addition, so at most one entry is
	    // returned.
	    Set<String> devNoSet = new HashSet<String>();
	    try {
	    	ds.send(dp);
	    	String devNoStr = null;
	    	while (true) {	    		
	    		byte[] recvBytes    = new byte[udpRecvBufLen];
				DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
				// Each receive can wait up to 5000 ms.
				ds.receive(recvPacket);
									
				boolean opSuccess = false;
				try {
					// 解析返回的XML        	   	
					Map<String, String> resultMap = LocalSettingParser.parseSearchCamera(recvBytes);        	   		
					String tagValue = resultMap.get("tag");
					if(tagValue != null)
						if(tagValue.equals(tagStr)) {
							// A tag-matching reply without sn leaves devNoStr null, so the loop
							// keeps waiting.
							devNoStr = resultMap.get("sn");
							opSuccess = true;
						}
				}
				catch (XPathExpressionException e) {}
				catch (ParserConfigurationException e) {}
				catch (SAXException e) {}
				catch (XmlParseException e) {}
				
				if(opSuccess && devNoStr != null && !devNoSet.contains(devNoStr))
				{
			    	retMap.put(recvPacket.getAddress().getHostAddress(), recvPacket.getData());
			    	devNoSet.add(devNoStr);
			    	// The first reply with this request's tag and a serial ends the wait.
			    	break;
				}
	    	}
	    }
	    catch (SocketTimeoutException e) {

	    }
	    finally {
	    	ds.close();
	    }
	    return retMap;
	}

	public static Map<String, byte[]> setWifiConfig(String user, String password, Map<String, String> settingMap) throws IOException {
		String rawAuthStr = user + ":" + password;
		String authStr    = Base64.encodeToString(rawAuthStr.getBytes("UTF-8"), Base64.DEFAULT);
		SecureRandom rand = new SecureRandom();
	    int randInt       = (rand.nextInt() & 0x7FFFFFFF) + 3;
	    String tagStr     = randInt + "";
	    Map<String, byte[]> retMap = new HashMap<String, byte[]>();

	    // Every set request sends enable yes; the caller cannot turn Wi-Fi off through this
	    // method.
	    String enableStr    = "yes";

	    // A missing key becomes an empty string, so every element is always present in the
	    // message, empty rather than left out.
	    String snStr = settingMap.get("sn");
	    if(snStr == null)
	    	snStr = "";
	    String essidStr = settingMap.get("essid");
	    if(essidStr == null)
	    	essidStr = "";
	    String securityOptionStr = settingMap.get("securityoption");
	    if(securityOptionStr == null)
	    	securityOptionStr = "";
	    String wepAuthStr = settingMap.get("wepauth");
	    if(wepAuthStr == null)
	    	wepAuthStr = "";
	    String passwordStr = settingMap.get("password");
	    if(passwordStr == null)
	    	passwordStr = "";
	    String rtsctsStr = settingMap.get("rtscts");
	    if(rtsctsStr == null)
	    	rtsctsStr = "";
	    String fragmentStr = settingMap.get("fragment");
	    if(fragmentStr == null)
	    	fragmentStr = "";
	    String bitrateStr = settingMap.get("bitrate");
	    if(bitrateStr == null)
	    	bitrateStr = "";
	    String ipstaticStr = settingMap.get("ipstatic");
	    if(ipstaticStr == null)
	    	ipstaticStr = "";
	    String ipAddrStr = settingMap.get("ipaddr");
	    if(ipAddrStr == null)
	    	ipAddrStr = "";
	    String netmaskStr = settingMap.get("netmask");
	    if(netmaskStr == null)
	    	netmaskStr = "";
	    String defaultgatewayStr = settingMap.get("defaultgateway");
	    if(defaultgatewayStr == null)
	    	defaultgatewayStr = "";
	    String dnsstaticStr = settingMap.get("dnsstatic");
	    if(dnsstaticStr == null)
	    	dnsstaticStr = "";
	    String dns1Str = settingMap.get("dns1");
	    if(dns1Str == null)
	    	dns1Str = "";
	    String dns2Str = settingMap.get("dns2");
	    if(dns2Str == null)
	    	dns2Str = "";

	    DatagramSocket ds = new DatagramSocket();
		// Only essid and password pass through TextUtils.htmlEncode, so characters such as & or <
		// in them cannot break the XML; the other values are inserted as given.
		String msgStr = 
			  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<ipcam>"
			+ "<operation>"
			+ "<auth>" + authStr + "</auth>"
			+ "<client_version>" + clientVersion + "</client_version>"
			+ "<client_ipaddr>" + localIp + "</client_ipaddr>"
			+ "<client_mac>" + macAddrString + "</client_mac>"
			+ "<gateway_ip></gateway_ip>"
			+ "<gateway_mac></gateway_mac>"
			+ "<tag>" + randInt +"</tag>"
			+ "<cmd>set</cmd>"
			+ "<name>wifi</name>"
			+ "<direct>0</direct>"
			+ "<sn>" + snStr + "</sn>"
			+ "<mac></mac>"
			+ "<params>"
			    + "<enable>" + enableStr + "</enable>"
				+ "<essid>" + TextUtils.htmlEncode(essidStr) + "</essid>"
			    + "<securityoption>" + securityOptionStr + "</securityoption>"
			    + "<wepauth>" + wepAuthStr + "</wepauth>"
			    + "<password>" + TextUtils.htmlEncode(passwordStr) + "</password>"
			    + "<rtscts>" + rtsctsStr + "</rtscts>"
			    + "<fragment>" + fragmentStr + "</fragment>"
			    + "<bitrate>" + bitrateStr + "</bitrate>"
			    + "<ipstatic>" + ipstaticStr +"</ipstatic>"
			    + "<ipaddr>" + ipAddrStr + "</ipaddr>"
			    + "<netmask>" + netmaskStr + "</netmask>"
			    + "<defaultgateway>" + defaultgatewayStr + "</defaultgateway>"
			    + "<dnsstatic>" + dnsstaticStr +"</dnsstatic>"
			    + "<dns1>" + dns1Str + "</dns1>"
			    + "<dns2>" + dns2Str + "</dns2>"
			+ "</params>"
			+ "</operation>"
			+ "</ipcam>";
		DatagramPacket dp = new DatagramPacket(msgStr.getBytes(), msgStr.getBytes().length, InetAddress.getByName(destinationIp), dstUdpPort);
	    // This request reuses the 2000 ms search timeout.
	    ds.setSoTimeout(searchIPCamTimeout);

	    try {
	    	ds.send(dp);
	    	while (true) {	    		
	    		byte[] recvBytes    = new byte[udpRecvBufLen];
				DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
				ds.receive(recvPacket);
				boolean opSuccess = false;
				try {
					// 解析返回的XML        	   	
					Map<String, String> resultMap = LocalSettingParser.parseSearchCamera(recvBytes);
					String tagValue   = resultMap.get("tag");
					// Only the tag is checked here; the caller reads the outcome from the raw
					// bytes returned.
					if(tagValue != null && tagValue.equals(tagStr))
						opSuccess = true;
				}
				catch (XPathExpressionException e) {}
				catch (ParserConfigurationException e) {}
				catch (SAXException e) {}
				catch (XmlParseException e) {}
				
				if(opSuccess)
				{
			    	retMap.put(recvPacket.getAddress().getHostAddress(), recvPacket.getData());
			    	// The first matching reply ends the wait, so the map holds at most one entry
			    	// keyed by sender address.
			    	break;
				}
	    	}
	    }
	    catch (SocketTimeoutException e) {
	    }
	    finally {
	    	ds.close();
	    }
	    return retMap;
	}

	public static Map<String, byte[]> searchWifi(String devNo, String username, String password) throws IOException {
		String rawAuthStr = username + ":" + password;
		String authStr = Base64.encodeToString(rawAuthStr.getBytes("UTF-8"), Base64.DEFAULT);
		SecureRandom rand = new SecureRandom();
	    // The tag string built here is the same text placed in the message and compared with
	    // replies.
	    int randInt    = (rand.nextInt() & 0x7FFFFFFF) + 4;
	    String tagStr  = randInt + "";
	    Map<String, byte[]> retMap = new HashMap<String, byte[]>();
	    DatagramSocket ds               = new DatagramSocket();
		String msgStr =
			  "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<ipcam>"
			+ "<operation>"
			+ "<auth>" + authStr + "</auth>"
			+ "<client_version>" + clientVersion + "</client_version>"
			+ "<client_ipaddr>" + localIp + "</client_ipaddr>"
			+ "<client_mac>" + macAddrString + "</client_mac>"
			+ "<gateway_ip></gateway_ip>"
			+ "<gateway_mac></gateway_mac>"
			+ "<tag>" + tagStr + "</tag>"
			+ "<cmd>wlan scan</cmd>"
			+ "<direct>0</direct>"
			+ "<sn>" + devNo + "</sn>"
			+ "<mac></mac>"
			+ "</operation>"
			+ "</ipcam>";
		
		DatagramPacket dp = new DatagramPacket(msgStr.getBytes(), msgStr.getBytes().length, InetAddress.getByName(destinationIp), dstUdpPort);
	    // A scan gets up to 8000 ms per receive, as each network is reported in its own datagram.
	    ds.setSoTimeout(searchWiFiTimeout);

	    Set<String> essidSet = new HashSet<String>();
	    try {
	    	ds.send(dp);
	    	String essidStr = null;
	    	// Declared outside the loop so the last flag can be read after the tag check; a failed
	    	// parse leaves opSuccess false, so an older map is never consulted.
	    	Map<String, String> resultMap = null;
	    	while (true) {	    		
	    		byte[] recvBytes    = new byte[udpRecvBufLen];
				DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
				ds.receive(recvPacket);
									
				boolean opSuccess = false;
				try {
					// 解析返回的XML        	   	
					resultMap = LocalSettingParser.singleParseSearchWifi(recvBytes);
					String tagValue = resultMap.get("tag");
					if(tagValue != null)
						if(tagValue.equals(tagStr)) {
							essidStr = resultMap.get("essid");
							opSuccess = true;
						}
				}
				catch (ParserConfigurationException e) {}
				catch (SAXException e) {}
				catch (XmlParseException e) {}
				
				if(opSuccess)
				{
					// The first reply for each ESSID is kept and later ones are dropped; a reply
					// without essid is not stored but can still end the loop.
					if(essidStr != null && !essidSet.contains(essidStr)) {
						// Keyed by network name, unlike the other methods, which key by sender
						// address.
						retMap.put(essidStr, recvBytes);
						essidSet.add(essidStr);
					}
					
					String lastStr = resultMap.get("last");
					// A matching reply with last equal to "1" ends the scan early; otherwise the
					// scan ends when 8000 ms pass with no datagram.
					if(lastStr != null && lastStr.equals("1"))
						break;
				}
	    	}
	    }
	    catch (SocketTimeoutException e) {
	     	 /*socket block time out*/
	     	 
	    }
	    finally {
	    	ds.close();
	    }
	    return retMap;
	}

	/**
	 * Returns what parseVideoConfig reads from the reply, or 0 when no reply arrives within 5000
	 * ms or the reply cannot be parsed.
	 */
	public static int setVideoConfig(String devNo, String devPlatform, String username, String password, String rtpKey, int rotateType) throws IOException {
		// Stays 0 on timeout or parse failure, so the caller sees one value for both.
		int result = 0;
		String rawAuthStr = username + ":" + password;
		String base64AuthStr = Base64.encodeToString(rawAuthStr.getBytes("UTF-8"), Base64.DEFAULT);
		SecureRandom rand = new SecureRandom();
		int randInt = (rand.nextInt() & 0x7FFFFFFF) + 2;
		String tagStr = randInt + "";
		
		String msgStr =  
				  		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" 
				  		+ "<ipcam>" 
				  		+ "<operation>" 
				  		+ "<auth>" + base64AuthStr + "</auth>" 
				  		+ "<client_version>" + clientVersion + "</client_version>"
				  		+ "<client_ipaddr>" + localIp + "</client_ipaddr>" 
				  		+ "<client_mac>" + macAddrString + "</client_mac>"
				  		+ "<gateway_ip></gateway_ip>"
				  		+ "<gateway_mac></gateway_mac>"
				  		+ "<tag>" + randInt + "</tag>" 
				  		+ "<cmd>set</cmd>" 
				  		+ "<name>config</name>" 
				  		+ "<direct>0</direct>" 
				  		+ "<sn>" + devNo + "</sn>" 
				  		+ "<mac></mac>" 
				  		+ "<params>" 
				  		+ "<result>0</result>" 
				  		+ "<entry ID=\"1\">CONFIG_SECURITY_RTPKEY1</entry>" 
				  		+ "<value ID=\"1\">" + rtpKey + "</value>";
		// compareTo equal to 0 means an exact match; a null devPlatform throws
		// NullPointerException before any socket is opened.
		if (devPlatform.compareTo("FHL3501") == 0) {
			// Only this platform gets the second entry/value pair, carrying rotateType as decimal
			// text.
			msgStr += "<entry ID=\"2\">CONFIG_VIDEO_MFLIP</entry>"
					+ "<value ID=\"2\">" + rotateType + "</value>";
		}
		msgStr += "</params>" 
					+ "</operation>" 
					+ "</ipcam>";
		// The socket is opened after the message is complete, so a failure while building the
		// message cannot leave it open.
		DatagramSocket ds = new DatagramSocket();
		DatagramPacket dp = new DatagramPacket(msgStr.getBytes(), msgStr.getBytes().length, InetAddress.getByName(destinationIp), dstUdpPort);
		ds.setSoTimeout(videoConfigTimeout);

		try {
			ds.send(dp);
			byte[] recvBytes = new byte[udpRecvBufLen];
			DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
			// The first datagram received is the one parsed; its tag is not compared with the one
			// sent.
			ds.receive(recvPacket);
			result = LocalSettingParser.parseVideoConfig(recvBytes);
		} catch (SocketTimeoutException e) {
		} catch (ParserConfigurationException e) {
			// Parse errors are printed and swallowed, so the method still returns the default
			// result.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (XmlParseException e) {
			e.printStackTrace();
		} finally {
			ds.close();
		}
		return result;
	}

	
	public static Map<String, String> getVideoConfig(String devNo, String devPlatform, String username, String password) throws IOException {
		// Stays null on timeout or parse failure, so callers must check for null before reading
		// entries.
		Map<String, String> resultMap = null;
		String rawAuthStr = username + ":" + password;
		String base64AuthStr = Base64.encodeToString(rawAuthStr.getBytes("UTF-8"), Base64.DEFAULT);
		SecureRandom rand = new SecureRandom();
		int randInt = (rand.nextInt() & 0x7FFFFFFF) + 2;
		
		String msgStr =  
				  		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" 
				  		+ "<ipcam>" 
				  		+ "<operation>" 
				  		+ "<auth>" + base64AuthStr + "</auth>" 
				  		+ "<client_version>" + clientVersion + "</client_version>"
				  		+ "<client_ipaddr>" + localIp + "</client_ipaddr>" 
				  		+ "<client_mac>" + macAddrString + "</client_mac>"
				  		+ "<gateway_ip></gateway_ip>"
				  		+ "<gateway_mac></gateway_mac>"
				  		+ "<tag>" + randInt + "</tag>" 
				  		+ "<cmd>get</cmd>" 
				  		+ "<name>config</name>" 
				  		+ "<direct>0</direct>" 
				  		+ "<sn>" + devNo + "</sn>" 
				  		+ "<mac></mac>" 
				  		+ "<params>" 
				  		+ "<result>0</result>" 
				  		+ "<entry ID=\"1\">CONFIG_SECURITY_RTPKEY1</entry>";
		// Asks for the flip setting only on this platform, matching the entries setVideoConfig
		// writes.
		if (devPlatform.compareTo("FHL3501") == 0) {
			msgStr += "<entry ID=\"2\">CONFIG_VIDEO_MFLIP</entry>";
		}
		msgStr += "</params>" 
					+ "</operation>" 
					+ "</ipcam>";
		DatagramSocket ds = new DatagramSocket();
		DatagramPacket dp = new DatagramPacket(msgStr.getBytes(), msgStr.getBytes().length, InetAddress.getByName(destinationIp), dstUdpPort);
		ds.setSoTimeout(videoConfigTimeout);

		try {
			ds.send(dp);
			byte[] recvBytes = new byte[udpRecvBufLen];
			DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
			ds.receive(recvPacket);
			// parseVideoConfigStatus turns the first received datagram into the returned map.
			resultMap = LocalSettingParser.parseVideoConfigStatus(recvBytes);
		} catch (SocketTimeoutException e) {
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (XmlParseException e) {
			e.printStackTrace();
		} finally {
			ds.close();
		}
		return resultMap;
	}
}

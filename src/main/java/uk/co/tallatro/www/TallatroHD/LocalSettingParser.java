/*
 * Turns XML replies held in zero-terminated byte arrays into Java values. Each parser keeps the
 * text before the first zero byte, drops CR and LF, builds a DOM with external entities refused,
 * and then walks the first ipcam element. Every operation child of that element is scanned. Its
 * tags are either flattened by name into one string map, or searched for a result code or for
 * entry/value pairs in the two video parsers. parseSearchWifi runs singleParseSearchWifi once per
 * access point. The parsers share only the constants and the entity resolver, so they may be
 * called in any order.
 */
package uk.co.tallatro.www.TallatroHD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LocalSettingParser {
	/**
	 * Tag names for reply elements and map keys. Of these, the parsers below read or write only
	 * kIpcam, kOperation, kParams, kResult, kDevice, kEntry and kRotate; the rest are not used in
	 * this class.
	 */
	public static final String kRouter = "router";
	public static final String kResult = "result";
	/**
	 * Result codes kept as text. parseVideoConfig returns the same numbers as ints, and its
	 * fallback of 2 matches kInvalidStr.
	 */
	public static final String kSuccessStr = "0";
	public static final String kFailureStr = "1";
	public static final String kInvalidStr = "2";
	public static final String kCustom = "custom";
	public static final String kName = "name";
	public static final String kIpcam = "ipcam";
	public static final String kOperation = "operation";
	public static final String kOemid = "oemid";
	public static final String kModel = "model";
	public static final String kSn = "sn";
	public static final String kMac = "mac";
	public static final String kParams = "params";
	public static final String kHardversion = "hardversion";
	public static final String kFactoryversion = "factoryversion";
	public static final String kIntversion = "intversion";
	public static final String kDev_ver = "dev_ver";

	/**
	 * The three auth mode strings defined here; nothing in this class checks a parsed auth value
	 * against them.
	 */
	public static final String kNONE = "NONE";
	public static final String kWPAPSK = "WPA-PSK";
	public static final String kWEP = "WEP";

	public static final String kEssid = "essid";
	public static final String kEnable = "enable";
	/**
	 * A value rather than a tag name, unlike the kEnable key above it.
	 */
	public static final String kEnableStr = "1";
	public static final String kMode = "mode";
	public static final String kAuth = "auth";
	public static final String kCharset = "charset";
	public static final String kWepauth = "wepauth";
	public static final String kIpstatic = "ipstatic";
	public static final String kIpaddr = "ipaddr";
	public static final String kNetmask = "netmask";
	public static final String kDns1 = "dns1";
	public static final String kDns2 = "dns2";

	public static final String kPassword = "password";
	public static final String kFragment = "fragment";
	public static final String kRtscts = "rtscts";
	public static final String kEthip = "ethip";
	public static final String kEthmask = "ethmask";
	public static final String kWifiip = "wifiip";
	public static final String kWifimask = "wifimask";
	public static final String kTag = "tag";
	public static final String kEthflags = "ethflags";
	public static final String kWififlags = "wififlags";
	public static final String kLast = "last";
	/**
	 * kShouldReboot, kLastStr, kEnableStr and kFailureStr all hold "1", so a value alone cannot
	 * tell which is meant; the key it was read under decides.
	 */
	public static final String kShouldReboot = "1";
	public static final String kShouldnotReboot = "0";
	public static final String kLastStr = "1";
	public static final String kSecruityoption = "securityoption";
	/**
	 * Contains a space. parseVideoConfigStatus writes this same text as a literal key, so any
	 * change here has to be matched there.
	 */
	public static final String kRtpKey = "rtp key";
	public static final String kRotate = "rotate";
	public static final String kDirect = "direct";
	public static final String kManufacturer = "manufacturer";
	public static final String kDevice = "device";
	public static final String kRtp = "rtp";
	public static final String kPort = "port";
	public static final String klinkQuality = "linkQuality";
	public static final String kNetstatus = "netstatus";
	public static final String kkeyManagementProtocol = "keyManagementProtocol";
	public static final String kbEncryptionEnable = "bEncryptionEnable";
	public static final String kbWpa2Enable = "bWpa2Enable";
	public static final String kbWpaEnable = "bWpaEnable";
	public static final String kCmd = "cmd";

	public static final String kClient_version = "client_version";
	public static final String kCurrentversion = "currentversion";
	public static final String kEntry = "entry";
	public static final String kValue = "value";
	public static final String kReboot = "reboot";
	/**
	 * -1 stands for a reboot state that is neither kShouldReboot nor kShouldnotReboot.
	 */
	public static final String kRebootUncertain = "-1";

	public static final String kCurrenttime = "currenttime";
	public static final String kDhcpuptime = "dhcptime";
	public static final String kClient_ipaddr = "client_ipaddr";
	public static final String kClient_mac = "client_mac";
	public static final String kGateway_ip = "gateway_ip";
	public static final String kGateway_mac = "gateway_mac";
	
	public static final String kPlatform = "platform";
	public static final String kDefaultgateway = "defaultgateway";
	public static final String kDnsstatic = "dnsstatic";
	public static final String kBitrate = "bitrate";

	// replies are read without fetching any external entity or DTD that they name
	private static final EntityResolver noExternalEntities = new EntityResolver() {
		// Called for any external DTD or entity a reply names; throwing here makes parse fail with
		// this SAXException instead of reading the reference.
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
			throw new SAXException("external entity refused: " + systemId);
		}
	};

	/**
	 * Returns each single-child tag of every operation element, plus the single-child tags one
	 * level inside params, in one flat map keyed by tag name. Example:
	 * <ipcam><operation><result>0</result><params><sn>A1</sn></params></operation></ipcam> gives
	 * {result=0, sn=A1}. A later tag with the same name overwrites an earlier one, so a params
	 * child named like a direct child wins. Throws XmlParseException when no ipcam element exists
	 * or it has no children, and SAXException on malformed XML.
	 */
	public static Map<String, String> parseSearchCamera(byte[] arryByte)
			throws ParserConfigurationException, SAXException, IOException,
			XPathExpressionException, XmlParseException {
		Map<String, String> retMap = new HashMap<String, String>();
		int length = 0;
		// The text ends at the first zero byte, so the array must contain one. If it has none,
		// length stays 0, an empty string is parsed, and the parser rejects it with SAXException.
		// Example: a 512-byte buffer whose first zero is at index 120 yields 120 bytes of text.
		for (int i = 0; i < arryByte.length; i++) {
			if (arryByte[i] == 0) {
				length = i;
				break;
			}
		}
		byte[] strData = new byte[length];
		System.arraycopy(arryByte, 0, strData, 0, length);
		String str = new String(strData, "UTF-8");
		// Line breaks are dropped before parsing so they add no whitespace text nodes to the tree;
		// spaces and tabs are kept.
		str = str.replaceAll("\n", "");
		str = str.replaceAll("\r", "");
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		// The resolver must be in place before parse, because the builder consults it during
		// parsing.
		builder.setEntityResolver(noExternalEntities);
		Document doc = builder.parse(new InputSource(new ByteArrayInputStream(
				str.getBytes("UTF-8"))));
		// The search covers the whole document in document order, so only the first ipcam element
		// is read, wherever it sits.
		NodeList ndLst1 = doc.getElementsByTagName(kIpcam);
		if (ndLst1 == null || ndLst1.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst2 = ndLst1.item(0).getChildNodes();
		if (ndLst2 == null || ndLst2.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst3 = ndLst2.item(0).getChildNodes();
		if (ndLst3 == null) {
			throw (new XmlParseException());
		}
		for (int i = 0; i < ndLst2.getLength(); i++) {
			Node node = ndLst2.item(i);
			if (node.getNodeName().equals(kOperation)) {
				NodeList ndlst = node.getChildNodes();
				for (int j = 0; j < ndlst.getLength(); j++) {
					Node nd = ndlst.item(j);
					String name = nd.getNodeName();
					// A tag with exactly one child, normally its text, is stored as name to text.
					// Whitespace text nodes have no children, so they fall to the else branch and
					// are skipped.
					if (nd.getChildNodes().getLength() == 1) {
						String val = nd.getFirstChild().getNodeValue();
						retMap.put(name, val);
					} else {
						// Tags with zero or several children are read only when they are params,
						// and only one level deep; anything nested further is ignored.
						if (name.equals(kParams)) {
							NodeList paraLst = nd.getChildNodes();
							for (int k = 0; k < paraLst.getLength(); k++) {
								Node paraNode = paraLst.item(k);
								String paraName = paraNode.getNodeName();
								if (paraNode.getChildNodes().getLength() == 1) {
									retMap.put(paraName, paraNode
											.getFirstChild().getNodeValue());
								}
							}
						}
					}

				}
			}
		}
		return retMap;
	}

	/**
	 * Walks the reply exactly as parseSearchCamera does, giving the operation's single-child tags
	 * and one level of params in one flat map; unlike that method it does not declare
	 * XPathExpressionException.
	 */
	public static Map<String, String> parseGetWifi(byte[] arryByte)
			throws ParserConfigurationException, SAXException, IOException,
			XmlParseException {
		Map<String, String> retMap = new HashMap<String, String>();
		int length = 0;
		// Same zero-terminator rule as parseSearchCamera: bytes after the first zero are never
		// parsed.
		for (int i = 0; i < arryByte.length; i++) {
			if (arryByte[i] == 0) {
				length = i;
				break;
			}
		}
		byte[] strData = new byte[length];
		System.arraycopy(arryByte, 0, strData, 0, length);
		String str = new String(strData, "UTF-8");
		str = str.replaceAll("\n", "");
		str = str.replaceAll("\r", "");
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		builder.setEntityResolver(noExternalEntities);
		Document doc = builder.parse(new InputSource(new ByteArrayInputStream(
				str.getBytes("UTF-8"))));
		NodeList ndLst1 = doc.getElementsByTagName(kIpcam);
		if (ndLst1 == null || ndLst1.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst2 = ndLst1.item(0).getChildNodes();
		if (ndLst2 == null || ndLst2.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst3 = ndLst2.item(0).getChildNodes();
		if (ndLst3 == null) {
			throw (new XmlParseException());
		}
		for (int i = 0; i < ndLst2.getLength(); i++) {
			Node node = ndLst2.item(i);
			if (node.getNodeName().equals(kOperation)) {
				NodeList ndlst = node.getChildNodes();
				for (int j = 0; j < ndlst.getLength(); j++) {
					Node nd = ndlst.item(j);
					String name = nd.getNodeName();
					// Keys from several operation elements land in the same map, so duplicates are
					// overwritten in document order.
					if (nd.getChildNodes().getLength() == 1) {
						String val = nd.getFirstChild().getNodeValue();
						retMap.put(name, val);
					} else {
						if (name.equals(kParams)) {
							NodeList paraLst = nd.getChildNodes();
							for (int k = 0; k < paraLst.getLength(); k++) {
								Node paraNode = paraLst.item(k);
								String paraName = paraNode.getNodeName();
								if (paraNode.getChildNodes().getLength() == 1) {
									retMap.put(paraName, paraNode
											.getFirstChild().getNodeValue());
								}
							}
						}
					}

				}
			}
		}
		return retMap;
	}

	/**
	 * Same flattening as parseGetWifi. The builder is created inline, but it gets the same entity
	 * resolver before parse.
	 */
	public static Map<String, String> parseSetWifi(byte[] arryByte)
			throws SAXException, IOException, ParserConfigurationException,
			XmlParseException {
		Map<String, String> retMap = new HashMap<String, String>();
		int length = 0;
		for (int i = 0; i < arryByte.length; i++) {
			if (arryByte[i] == 0) {
				length = i;
				break;
			}
		}
		byte[] strData = new byte[length];
		System.arraycopy(arryByte, 0, strData, 0, length);
		String str = new String(strData, "UTF-8");
		str = str.replaceAll("\n", "");
		str = str.replaceAll("\r", "");
		DocumentBuilder builder = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		builder.setEntityResolver(noExternalEntities);
		Document doc = builder.parse(new InputSource(new ByteArrayInputStream(
				str.getBytes("UTF-8"))));
		NodeList ndLst1 = doc.getElementsByTagName(kIpcam);
		if (ndLst1 == null || ndLst1.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst2 = ndLst1.item(0).getChildNodes();
		if (ndLst2 == null || ndLst2.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst3 = ndLst2.item(0).getChildNodes();
		if (ndLst3 == null) {
			throw (new XmlParseException());
		}
		for (int i = 0; i < ndLst2.getLength(); i++) {
			Node node = ndLst2.item(i);
			if (node.getNodeName().equals(kOperation)) {
				NodeList ndlst = node.getChildNodes();
				for (int j = 0; j < ndlst.getLength(); j++) {
					Node nd = ndlst.item(j);
					String name = nd.getNodeName();
					// Single-child tags go straight into the map, while params is opened one
					// level; the result is the same shape as parseGetWifi's.
					if (nd.getChildNodes().getLength() == 1) {
						String val = nd.getFirstChild().getNodeValue();
						retMap.put(name, val);
					} else {
						if (name.equals(kParams)) {
							NodeList paraLst = nd.getChildNodes();
							for (int k = 0; k < paraLst.getLength(); k++) {
								Node paraNode = paraLst.item(k);
								String paraName = paraNode.getNodeName();
								if (paraNode.getChildNodes().getLength() == 1) {
									retMap.put(paraName, paraNode
											.getFirstChild().getNodeValue());
								}
							}
						}
					}

				}
			}
		}
		return retMap;
	}

	/**
	 * Like parseGetWifi, but it goes one level deeper: a params child named device that has other
	 * than one child has its single-child tags merged into the same flat map. Example:
	 * <params><device><essid>home</essid><auth>WPA-PSK</auth></device></params> adds essid=home
	 * and auth=WPA-PSK.
	 */
	public static Map<String, String> singleParseSearchWifi(byte[] arryByte)
			throws ParserConfigurationException, SAXException, IOException,
			XmlParseException {
		Map<String, String> retMap = new HashMap<String, String>();
		int length = 0;
		for (int i = 0; i < arryByte.length; i++) {
			if (arryByte[i] == 0) {
				length = i;
				break;
			}
		}
		byte[] strData = new byte[length];
		System.arraycopy(arryByte, 0, strData, 0, length);
		String str = new String(strData, "UTF-8");
		str = str.replaceAll("\n", "");
		str = str.replaceAll("\r", "");
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		builder.setEntityResolver(noExternalEntities);
		Document doc = builder.parse(new InputSource(new ByteArrayInputStream(
				str.getBytes("UTF-8"))));
		NodeList ndLst1 = doc.getElementsByTagName(kIpcam);
		if (ndLst1 == null || ndLst1.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst2 = ndLst1.item(0).getChildNodes();
		if (ndLst2 == null || ndLst2.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst3 = ndLst2.item(0).getChildNodes();
		if (ndLst3 == null) {
			throw (new XmlParseException());
		}
		for (int i = 0; i < ndLst2.getLength(); i++) {
			Node node = ndLst2.item(i);
			if (node.getNodeName().equals(kOperation)) {
				NodeList ndlst = node.getChildNodes();
				for (int j = 0; j < ndlst.getLength(); j++) {
					Node nd = ndlst.item(j);
					String name = nd.getNodeName();
					if (nd.getChildNodes().getLength() == 1) {
						String val = nd.getFirstChild().getNodeValue();
						retMap.put(name, val);
					} else {
						if (name.equals(kParams)) {
							NodeList paraLst = nd.getChildNodes();
							for (int k = 0; k < paraLst.getLength(); k++) {
								Node paraNode = paraLst.item(k);
								String paraName = paraNode.getNodeName();
								if (paraNode.getChildNodes().getLength() == 1) {
									retMap.put(paraName, paraNode
											.getFirstChild().getNodeValue());
								} else if (paraName.equals(kDevice)) {
									NodeList deviceLst = paraNode
											.getChildNodes();
									for (int l = 0; l < deviceLst.getLength(); l++) {
										Node devNode = deviceLst.item(l);
										String devName = devNode.getNodeName();
										if (devNode.getChildNodes().getLength() == 1) {
											retMap.put(devName, devNode
													.getFirstChild()
													.getNodeValue());
										}
									}
								}

							}
						}
					}

				}
			}
		}
		return retMap;
	}

	/**
	 * Parses each access point reply on its own and stores the result under the caller's key,
	 * giving one entry per input key and an empty map for empty input. A reply that fails to parse
	 * aborts the whole call with its exception, and no partial map is returned.
	 */
	public static Map<String, Map<String, String>> parseSearchWifi(
			Map<String, byte[]> apInfoMap) throws ParserConfigurationException,
			SAXException, IOException, XmlParseException {
		Map<String, Map<String, String>> retMap = new HashMap<String, Map<String, String>>();
		Set<String> keySet = apInfoMap.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			// Each byte array must be zero-terminated, as singleParseSearchWifi requires.
			Map<String, String> value = singleParseSearchWifi(apInfoMap
					.get(key));
			retMap.put(key, value);
		}
		return retMap;
	}

	/**
	 * Returns the integer in the first result tag found under a params element of an operation, or
	 * 2 when none is found. Example: <params><result>0</result></params> returns 0. Text that is
	 * not a number makes Integer.parseInt throw NumberFormatException.
	 */
	public static int parseVideoConfig(byte[] arryByte)
			throws ParserConfigurationException, SAXException, IOException,
			XmlParseException {
		// The fallback is 2, the same number kInvalidStr holds as text.
		int retCode = 2;
		int length = 0;
		for (int i = 0; i < arryByte.length; i++) {
			if (arryByte[i] == 0) {
				length = i;
				break;
			}
		}
		byte[] strData = new byte[length];
		System.arraycopy(arryByte, 0, strData, 0, length);
		String str = new String(strData, "UTF-8");
		str = str.replaceAll("\n", "");
		str = str.replaceAll("\r", "");
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		builder.setEntityResolver(noExternalEntities);
		Document doc = builder.parse(new InputSource(new ByteArrayInputStream(
				str.getBytes("UTF-8"))));
		NodeList ndLst1 = doc.getElementsByTagName(kIpcam);
		if (ndLst1 == null || ndLst1.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst2 = ndLst1.item(0).getChildNodes();
		if (ndLst2 == null || ndLst2.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst3 = ndLst2.item(0).getChildNodes();
		if (ndLst3 == null) {
			throw (new XmlParseException());
		}
		for (int i = 0; i < ndLst2.getLength(); i++) {
			Node node = ndLst2.item(i);
			if (node.getNodeName().equals(kOperation)) {
				NodeList ndlst = node.getChildNodes();
				for (int j = 0; j < ndlst.getLength(); j++) {
					Node nd = ndlst.item(j);
					String name = nd.getNodeName();
					// Only params is searched here; a result tag placed directly under operation
					// is not seen.
					if (name.equals(kParams)) {
						NodeList paraLst = nd.getChildNodes();
						for (int k = 0; k < paraLst.getLength(); k++) {
							Node paraNode = paraLst.item(k);
							String paraName = paraNode.getNodeName();
							if (paraName.equals(kResult)) {
								String resultCode = paraNode.getFirstChild().getNodeValue();
								retCode = Integer.parseInt(resultCode);
								// Returns at once, so any later result tags are never read.
								return retCode;
							}
						}
					}

				}
			}
		}
		return retCode;
	}

	/**
	 * Reads two settings from entry/value pairs under params. The value after the entry
	 * CONFIG_SECURITY_RTPKEY1 is stored under "rtp key", and the value after CONFIG_VIDEO_MFLIP
	 * under kRotate. Example: <entry>CONFIG_VIDEO_MFLIP</entry><value>1</value> gives rotate=1. A
	 * key is absent when its entry is missing or the following node has no child; other entries
	 * are ignored.
	 */
	public static Map<String, String> parseVideoConfigStatus(byte[] arryByte)
			throws ParserConfigurationException, SAXException, IOException,
			XmlParseException {
		Map<String, String> retMap = new HashMap<String, String>();
		int length = 0;
		for (int i = 0; i < arryByte.length; i++) {
			if (arryByte[i] == 0) {
				length = i;
				break;
			}
		}
		byte[] strData = new byte[length];
		System.arraycopy(arryByte, 0, strData, 0, length);
		String str = new String(strData, "UTF-8");
		str = str.replaceAll("\n", "");
		str = str.replaceAll("\r", "");
		DocumentBuilder builder = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		builder.setEntityResolver(noExternalEntities);
		Document doc = builder.parse(new InputSource(new ByteArrayInputStream(
				str.getBytes("UTF-8"))));
		NodeList ndLst1 = doc.getElementsByTagName(kIpcam);
		if (ndLst1 == null || ndLst1.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst2 = ndLst1.item(0).getChildNodes();
		if (ndLst2 == null || ndLst2.getLength() == 0) {
			throw (new XmlParseException());
		}
		NodeList ndLst3 = ndLst2.item(0).getChildNodes();
		if (ndLst3 == null) {
			throw (new XmlParseException());
		}
		for (int i = 0; i < ndLst2.getLength(); i++) {
			Node node = ndLst2.item(i);
			if (node.getNodeName().equals(kOperation)) {
				NodeList ndlst = node.getChildNodes();
				for (int j = 0; j < ndlst.getLength(); j++) {
					Node nd = ndlst.item(j);
					String name = nd.getNodeName();
					if (name.equals(kParams)) {
						NodeList paraLst = nd.getChildNodes();
						for (int k = 0; k < paraLst.getLength(); k++) {
							Node paraNode = paraLst.item(k);
							String paraName = paraNode.getNodeName();
							// The value belongs to the node following its entry
							if (paraName.equals(kEntry)
									&& paraNode.getFirstChild()
											.getNodeValue()
											.equals("CONFIG_SECURITY_RTPKEY1")) {
								// Only position is checked: the next sibling is read whatever its
								// tag name, so the reply must put each value right after its
								// entry.
								Node valueNode = paraLst.item(k + 1)
										.getFirstChild();
								// An empty value tag has no child, so the key is left out rather
								// than set to an empty string.
								if (valueNode != null) {
									retMap.put("rtp key",
											valueNode.getNodeValue());
								}
							} else if (paraName.equals(kEntry)
									&& paraNode.getFirstChild()
											.getNodeValue()
											.equals("CONFIG_VIDEO_MFLIP")) {
								Node valueNode = paraLst.item(k + 1)
										.getFirstChild();
								if (valueNode != null) {
									// Stored under kRotate; the other pair's key above has no
									// constant in use and is spelled out.
									retMap.put(kRotate,
											valueNode.getNodeValue());
								}
							}
						}
					}

				}
			}
		}
		return retMap;
	}
}

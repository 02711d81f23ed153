/*
 * Turns a SOAP response string into in-memory tables: a list of per-device attribute maps,
 * per-device SIP and STUN server maps keyed by EquipNo, account-wide SIP and STUN maps taken from
 * UserConfigInfo, and a map of other top-level leaf values such as SessionID and Code. parse
 * builds a DOM, walks a fixed chain of first children below the envelope and sorts each element
 * found there into one of these tables, and the getters only read them. parse must run before any
 * getter, because the tables are created only inside it, and each call replaces all results of the
 * previous one. Server getters that take an EquipNo fall back to the account-wide value when the
 * device has none.
 */
package sOAP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SoapParser {

	/**
	 * Only this exact Online text counts as online in deviceIsOnline; any other value, such as
	 * "0", reads as offline.
	 */
	private static final String kIsOnline = "1";
	private static final String kDeviceName = "Name";
	private static final String kAccount = "Account";
	private static final String kEquipNo = "EquipNo";
	private static final String kOnline = "Online";
	private static final String kPlatform = "Platform";
	private static final String kFirmwareVer = "CurrentFirmwareVersion";
	private static final String kOEMID = "OEMID";
	private static final String kCode = "Code";
	private static final String kSipServer = "SipServer";
	private static final String kSipServerIP = "IP";
	private static final String kSipServerPort = "Port";
	private static final String kSipServerName = "Name";
	private static final String kSipServerDomain = "Domain";
	private static final String kStunServer = "StunServer";
	/**
	 * The STUN host is read from an element named Server, not IP as for the SIP server.
	 */
	private static final String kStunServerIp = "Server";
	private static final String kStunServerPort = "Port";
	private static final String kUserDeviceList = "UserDeviceList";
	private static final String kErrInfo = "ErrorInfo";
	private static final String kUserConfigInfo = "UserConfigInfo";
	private final String kSessionId = "SessionID";
	/**
	 * Holds one map per child of UserDeviceList, in document order, so the index taken by the
	 * device getters is that position.
	 */
	private List<Map<String, String>> deviceList;
	private Map<String,String> generalAttrMap;
	private Map<String,String> errInfoMap;
	private Map<String,String> userConfigMap;
	private Map<String, String> sipConfigMap;
	private Map<String,String> stunConfigMap;
	/**
	 * Keyed by EquipNo; a device without an EquipNo leaf gets no entry, and a repeated EquipNo
	 * keeps the last device's map.
	 */
	private Map<String,Map<String,String>> cameraSipServerConfigMap;
	private Map<String,Map<String,String>> cameraStunServerConfigMap;
	
	
	public SoapParser()
	{		
	}
	
	/**
	 * Replaces every table with a fresh empty one, so nothing from an earlier response survives,
	 * even when the new parse throws part way.
	 */
	private void initVariables()
	{
		generalAttrMap = new HashMap<String,String>();
		errInfoMap = new HashMap<String,String>();
		userConfigMap = new HashMap<String,String>();
		sipConfigMap = new HashMap<String,String>();
		stunConfigMap = new HashMap<String,String>();
		cameraSipServerConfigMap = new HashMap<String,Map<String,String>>();
		cameraStunServerConfigMap = new HashMap<String,Map<String,String>>();
		deviceList = new ArrayList<Map<String,String>>();
	}
	
	public String getSipServerName()
	{
		return sipConfigMap.get(kSipServerName);
	}

	public String getSipServerName( String equipNo )
	{
		// Looks in the device's own SipServer map first; a null from either an unknown EquipNo or
		// a missing Name element falls back to the account-wide value, which may itself be null.
		// Example: a device whose SipServer lists only IP gets its own IP from getSipServerIp but
		// the account-wide Name here.
		String retString = null;
		Map<String,String> attrMap = cameraSipServerConfigMap.get(equipNo);
		if( attrMap != null )
		{
			retString = attrMap.get(kSipServerName);
		}
		
		if( retString == null)
		{
			retString = getSipServerName();
		}
		
		return retString;
	}
	
	public String getSipServerDomain()
	{
		return sipConfigMap.get(kSipServerDomain);
	}

	public String getSipServerDomain( String equipNo )
	{
		String retString = null;
		Map<String,String> attrMap = cameraSipServerConfigMap.get(equipNo);
		if( attrMap != null )
		{
			retString = attrMap.get(kSipServerDomain);
		}
		
		if( retString == null)
		{
			retString = getSipServerDomain();
		}
		
		return retString;
	}

	public String getSipServerIp()
	{
		return sipConfigMap.get(kSipServerIP);
	}
	
	public String getSipServerIp( String equipNo )
	{
		String retString = null;
		Map<String,String> attrMap = cameraSipServerConfigMap.get(equipNo);
		if( attrMap != null )
		{
			retString = attrMap.get(kSipServerIP);
		}
		
		if( retString == null)
		{
			retString = getSipServerIp();
		}
		
		return retString;
	}
	
	public String getSipServerPort()
	{
		return sipConfigMap.get(kSipServerPort);
	}
	
	public String getSipServerPort( String equipNo)
	{
		String retString = null;
		Map<String,String> attrMap = cameraSipServerConfigMap.get(equipNo);
		if( attrMap != null )
		{
			retString = attrMap.get(kSipServerPort);
		}

		if( retString == null)
		{
			retString = getSipServerPort();
		}
		
		return retString;
	}

	public String getStunServerIp()
	{
		return stunConfigMap.get(kStunServerIp);
	}

	public String getStunServerIp( String equipNo)
	{
		String retString = null;
		
		// Uses the same device-then-account fallback as the SIP getters, reading the device's
		// StunServer map.
		Map<String,String> attrMap = cameraStunServerConfigMap.get(equipNo);
		if( attrMap != null )
		{	
			retString = attrMap.get(kStunServerIp);
		}
		
		if( retString == null)
		{
			retString = getStunServerIp();
		}
		
		return retString;
	}
	
	public String getStunServerPort()
	{
		return stunConfigMap.get(kStunServerPort);
	}
	
	public String getStunServerPort( String equipNo)
	{
		String retString = null;
		Map<String,String> attrMap = cameraStunServerConfigMap.get(equipNo);
		if( attrMap != null )
		{
			retString = attrMap.get(kStunServerPort);
		}
		
		if( retString == null)
		{
			retString = getStunServerPort();
		}
		
		return retString;
	}
	
	/*
	 * 获取登录的用户下的设备数
	 *
	 */
	public int getDeviceAmount()
	{
        // Counts every child node of UserDeviceList, so whitespace text between devices would also
        // count as an empty entry.
        return deviceList.size();
	}
	
	/*
	 * 返回设备的编号，通过该编号可以获取对应设备的信息
	 * @index设备的序号，以0开始
	 * @return 设备的编号
	 */
	public String getDeviceNumber( int index )
	{
		// An index outside 0 to getDeviceAmount()-1 throws IndexOutOfBoundsException from the
		// list, unlike getOEMID; a device without EquipNo yields null.
		return deviceList.get(index).get(kEquipNo);		
	}

	/*
	 * 返回设备的名称
	 */
	public String getDeviceName( int index )
	{
		return (deviceList.get(index).get(kDeviceName));
	}
	
	public String getDevicePlatform( int index )
	{
		return (deviceList.get(index).get(kPlatform));
	}
	
	public String getDeviceFirmwareVersion( int index )
	{
		return deviceList.get(index).get(kFirmwareVer);
	}
	
	/**
	 * Reads any leaf element of the device by its tag name, such as "Online" or "OEMID"; elements
	 * with no children are absent and return null.
	 */
	public String getDeviceAttributeValue( int index, String attr)
	{
		return deviceList.get(index).get(attr);
	}
	
	/*
	 * 获取账号
	 */
	public String getDeviceAccount( int index )
	{
		return (deviceList.get(index).get(kAccount));
	}
	
	/*
	 * 该设备是否在线
	 */
	public boolean deviceIsOnline( int index )
	{
		// The Online value must be present in the device map, since equals is called on it
		// directly.
		return (deviceList.get(index).get(kOnline).equals(kIsOnline));
	}
	
	public String getSessionId()
	{
		return generalAttrMap.get(kSessionId);
	}
	
	public String getErrorCode()
	{
		return generalAttrMap.get(kCode);
	}

	/*
	 * 获取OEMID，序号越界时返回null
	 */
	public String getOEMID(int index)
	{
		String result = null;
		if( index >= 0 && deviceList.size() > index)
		{
			result = deviceList.get(index).get(kOEMID);
		}
		return result;
	}
	
	public void parse( String responseString ) throws UnsupportedEncodingException, SAXException, IOException, ParserConfigurationException, SoapException
	{
		initVariables();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// never load external entities or DTDs referenced by the response
		builder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// An empty reader makes every external reference resolve to empty content instead
				// of failing the parse.
				return new InputSource(new StringReader(""));
			}
		});
		// Malformed XML surfaces as SAXException here, before any table is filled.
		Document doc = builder.parse(new InputSource(new ByteArrayInputStream(responseString.getBytes("UTF-8"))));
		if( doc == null )
		{
			throw new SoapException();
		}
		
		// The factory is not namespace-aware, so this matches the literal qualified name; an
		// envelope with any other prefix fails with SoapException.
		NodeList ndLst1 = doc.getElementsByTagName("SOAP-ENV:Envelope");
		if( ndLst1 == null || ndLst1.getLength() < 1 )
		{
			throw new SoapException();
		}
		
		// Each step takes item(0), the first child node of any type, so whitespace or a comment
		// before an expected element sends the walk into a text node and ends in SoapException or
		// the wrong level.
		NodeList ndLst2 = ndLst1.item(0).getChildNodes();
		if( ndLst2 == null || ndLst2.getLength() < 1 )
		{
			throw new SoapException();
		}
		
		NodeList ndLst3 = ndLst2.item(0).getChildNodes();
		if( ndLst3 == null || ndLst3.getLength() < 1 )
		{
			throw new SoapException();
		}
		
		NodeList ndLst4 = ndLst3.item(0).getChildNodes();
		if( ndLst4 == null || ndLst4.getLength() < 1 )
		{
			throw new SoapException();
		}
		
		NodeList ndLst5 = ndLst4.item(0).getChildNodes();
		if( ndLst5 == null ||  ndLst5.getLength() < 1 )
		{
			throw new SoapException();
		}
		
		// Each element at this level is routed by tag name: UserDeviceList, ErrorInfo,
		// UserConfigInfo, or otherwise stored as a general leaf value.
		for( int i = 0; i < ndLst5.getLength(); ++i )
		{
			Node node = ndLst5.item(i);
			if( node.getNodeName().equals(kUserDeviceList) )
			{
				NodeList userDeviceList = node.getChildNodes();
				// Every child becomes a device entry, even one with no elements, which adds an
				// empty map.
				for( int n = 0; n < userDeviceList.getLength(); ++n )
				{
					String equipNo = null;
					Map<String,String> itemMap = new HashMap<String,String>();
					Map<String,String> tmpSipServerInfoMap = new HashMap<String,String>();
					Map<String,String> tmpStunServerInfoMap = new HashMap<String,String>();
					NodeList itemList = userDeviceList.item(n).getChildNodes();
					for( int o=0; o<itemList.getLength(); ++o )
					{
						Node itemNode = itemList.item(o);
						String nodeName = itemNode.getNodeName();
						// Elements with no children, like <Name/>, are skipped entirely, so their
						// keys stay absent.
						Node childNode = itemNode.getFirstChild();
						if( childNode != null )
						{
							String nodeValue = childNode.getNodeValue();
							// A single child is taken as a leaf text value; an element with one
							// nested element is also stored, with null since element nodes carry
							// no node value.
							if( itemNode.getChildNodes().getLength() == 1 )
							{
								if( nodeName.equals(kEquipNo) )
								{
									equipNo = nodeValue;
								}
								itemMap.put(itemNode.getNodeName(), itemNode.getFirstChild().getNodeValue());
							}
							
							// This check runs independently of the leaf check, so a SipServer with
							// exactly one child lands both in itemMap and in the device's SIP map.
							if( nodeName.equals(kSipServer) )
							{
								NodeList itemSipNodeList = itemNode.getChildNodes();
								for( int sipIndex=0; sipIndex<itemSipNodeList.getLength(); ++sipIndex )
								{
									Node sipNode = itemSipNodeList.item(sipIndex);
									String itemNodeName = sipNode.getNodeName();
									if( sipNode.getChildNodes().getLength() == 1 )
									{
										tmpSipServerInfoMap.put(itemNodeName, sipNode.getFirstChild().getNodeValue());
									}
								}
							} else if( nodeName.equals(kStunServer) )
							{
								NodeList itemStunNodeList = itemNode.getChildNodes();
								for( int stunIndex=0; stunIndex<itemStunNodeList.getLength(); ++stunIndex )
								{
									Node stunNode = itemStunNodeList.item(stunIndex);
									String itemNodeName = stunNode.getNodeName();
									if( stunNode.getChildNodes().getLength() == 1 )
									{
										tmpStunServerInfoMap.put(itemNodeName, stunNode.getFirstChild().getNodeValue());
									}
								}								
							}
						}
					}
					// Added before the EquipNo check, so devices without EquipNo are still counted
					// and indexable but have no server maps.
					deviceList.add(itemMap);
					if( equipNo != null )
					{
						cameraSipServerConfigMap.put(equipNo, tmpSipServerInfoMap);
						cameraStunServerConfigMap.put(equipNo, tmpStunServerInfoMap);
					}
				}
			} else if( node.getNodeName().equals(kErrInfo) )
			{
				// Leaf values under ErrorInfo go to a separate map; getErrorCode reads only a
				// top-level Code leaf, not these.
				NodeList errInfoList = node.getChildNodes();
				for( int j=0; j<errInfoList.getLength(); ++j )
				{
					Node errInfoNode = errInfoList.item(j);
					if( errInfoNode.getChildNodes().getLength() == 1 )
					{
						errInfoMap.put(errInfoNode.getNodeName(), errInfoNode.getFirstChild().getNodeValue());
					}
				}
			} else if( node.getNodeName().equals(kUserConfigInfo) )
			{
				NodeList userConfigList = node.getChildNodes();
				for( int k = 0; k < userConfigList.getLength(); ++k )
				{
					Node userConfigNode = userConfigList.item(k);
					// Unlike the device branch, the leaf test comes first here, so a SipServer or
					// StunServer with exactly one child is stored as a user-config value and never
					// reaches the account-wide maps.
					if( userConfigNode.getChildNodes().getLength() == 1 )
					{
						userConfigMap.put(userConfigNode.getNodeName(), userConfigNode.getFirstChild().getNodeValue());
					} else if( userConfigNode.getNodeName().equals(kSipServer) )
					{
						NodeList sipConfigList = userConfigNode.getChildNodes();
						for( int l=0; l<sipConfigList.getLength(); ++l )
						{
							Node sipConfigNode = sipConfigList.item(l);
							if( sipConfigNode.getChildNodes().getLength() == 1 )
							{
								// Repeated tags overwrite, so the last IP or Port inside SipServer
								// wins.
								sipConfigMap.put(sipConfigNode.getNodeName(), sipConfigNode.getFirstChild().getNodeValue());
							}
						}
					} else if( userConfigNode.getNodeName().equals(kStunServer) )
					{
						NodeList stunConfigList = userConfigNode.getChildNodes();
						for( int m=0; m<stunConfigList.getLength(); ++m )
						{
							Node stunConfigNode = stunConfigList.item(m);
							if( stunConfigNode.getChildNodes().getLength() == 1 )
							{
								stunConfigMap.put(stunConfigNode.getNodeName(), stunConfigNode.getFirstChild().getNodeValue());
							}
						}
					}
				}
			} else
			{
				// Other elements count only with exactly one child; a later element with the same
				// tag overwrites an earlier one.
				if( node.getChildNodes().getLength() == 1 )
				{
					generalAttrMap.put(node.getNodeName(), node.getFirstChild().getNodeValue());
				}
			}
		}
	}
}

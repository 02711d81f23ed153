/*
 * Parses a SOAP response into one flat map from tag name to text, read by the getters. parse walks
 * the same first-child chain below the literal SOAP-ENV:Envelope element as SoapParser, stores the
 * first child's value of every element found there, and flattens the leaf children of ErrorInfo,
 * such as Code and Description, into the same map. The map is created once in the constructor and
 * parse never clears it, so on a reused instance keys from earlier responses remain unless
 * overwritten.
 */
package sOAP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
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

public class SoapRegisterParser {

	private static final String kTransactionName = "TransactionName";
	private static final String kVersion = "Version";
	private static final String kCharSet = "CharSet";
	private static final String kRandom = "Random";
	private static final String kErrorInfo = "ErrorInfo";
	private static final String kCode = "Code";
	private static final String kDescription = "Description";
	private static final String kSoapConfigData= "SoapConfigData";
	/**
	 * Shared by top-level values and ErrorInfo children, so a top-level Code and an ErrorInfo Code
	 * overwrite each other, the later in document order winning.
	 */
	private Map<String,String> generalAttrMap;
	
	public SoapRegisterParser()
	{
		generalAttrMap = new HashMap<String,String>();
	}

	public String getVersion()
	{
		return generalAttrMap.get(kVersion);
	}
	
	public String getCharSet()
	{
		return generalAttrMap.get(kCharSet);
	}
	
	public String getTransactionName()
	{
		return generalAttrMap.get(kTransactionName);
	}
	
	public String getRandom()
	{
		return generalAttrMap.get(kRandom);
	}
	
	public String getErrorCode()
	{
		return generalAttrMap.get(kCode);
	}
	

	public String getErrorDescription()
	{
		return generalAttrMap.get(kDescription);
	}
	
	public String getSoapConfigData()
	{
		return generalAttrMap.get(kSoapConfigData);
	}
	
	public void parse(String responseString) throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException, SoapParseException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// never load external entities or DTDs referenced by the response
		builder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = builder.parse(new InputSource(new ByteArrayInputStream(responseString.getBytes("UTF-8"))));
		
		NodeList ndLst1 = doc.getElementsByTagName("SOAP-ENV:Envelope");
		if( ndLst1 == null || ndLst1.getLength() < 1 )
		{
			throw new SoapParseException();
		}
		
		NodeList ndLst2 = ndLst1.item(0).getChildNodes();
		if( ndLst2 == null || ndLst2.getLength() < 1 )
		{
			throw new SoapParseException();
		}	
		
		NodeList ndLst3 = ndLst2.item(0).getChildNodes();
		if( ndLst3 == null || ndLst3.getLength() < 1 )
		{
			throw new SoapParseException();
		}
		
		NodeList ndLst4 = ndLst3.item(0).getChildNodes();
		if( ndLst4 == null || ndLst4.getLength() < 1 )
		{
			throw new SoapParseException();
		}
		
		NodeList ndLst5 = ndLst4.item(0).getChildNodes();
		// Only null is rejected at this level, so an empty container passes and leaves the map
		// unchanged.
		if( ndLst5 == null  )
		{
			throw new SoapParseException();
		}
		
		for( int i=0; i<ndLst5.getLength(); ++i )
		{
			Node node = ndLst5.item(i);
			if( !node.getNodeName().equals(kErrorInfo) )
			{
				String key = node.getNodeName();
				// There is no single-child test here: the first child's value is stored whatever
				// follows it, so an element whose first child is another element stores null, and
				// an empty element is skipped.
				Node nd = node.getFirstChild();
				if( key != null && nd != null)
				{
					generalAttrMap.put(key, nd.getNodeValue());
				}
			} else
			{
				NodeList errInfoList = node.getChildNodes();
				if( errInfoList != null )
				{
					for( int j=0; j<errInfoList.getLength(); ++j )
					{
						Node errInfoNode = errInfoList.item(j);
						// ErrorInfo children, unlike top-level ones, must have exactly one child
						// node to be stored.
						if( errInfoNode.getChildNodes().getLength() == 1 )
						{
							String key = errInfoNode.getNodeName();
							Node nd = errInfoNode.getFirstChild();
							if( key != null && nd != null )
							{
								generalAttrMap.put(key, nd.getNodeValue());
							}
						}
					}
				}
			}
		}		
	}
}

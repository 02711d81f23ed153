/*
 * Stand-in for the IP cameras on the local network: their setup service on UDP port 500, which the
 * app's LocalSettingOp talks to (search, Wi-Fi get, set and scan, video config get and set). This is
 * a loopback responder, not a camera. It listens on 127.0.0.1 port 500 (the app is pointed there with
 * LocalSettingOp.setDestinationIp) and each camera answers from its own loopback address, 127.0.0.2,
 * 127.0.0.3, ... in serial order, because the app tells the cameras found apart by the sender's
 * address. The cameras are the devices of standin.properties; each keeps its own copy of its Wi-Fi
 * settings, RTP key (videokey) and mirror setting and changes it when set. Commands other than the
 * search need the device user and password in <auth>. Replies follow LocalSettingParser.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import org.xml.sax.helpers.DefaultHandler;

public class CameraLan {
	public static final int PORT = 500;
	/** The Wi-Fi fields a camera holds and reports, as LocalSettingOp.setWifiConfig sends them. */
	private static final String[] WIFI_FIELDS = { "enable", "essid", "securityoption", "wepauth", "password",
			"rtscts", "fragment", "bitrate", "ipstatic", "ipaddr", "netmask", "defaultgateway", "dnsstatic",
			"dns1", "dns2" };

	private static final class Camera {
		final String serial;
		final Map<String, String> data = new HashMap<>(); // the device's fields of the data, and mirror
		final Map<String, String> wifi = new LinkedHashMap<>();
		DatagramSocket socket; // bound to the camera's own loopback address

		Camera(String serial) {
			this.serial = serial;
		}
	}

	private final DatagramSocket socket;
	private final Thread thread = new Thread(this::serve, "CameraLan");
	private final Map<String, Camera> cameras = new TreeMap<>(); // by serial
	private final List<String[]> networks = new ArrayList<>(); // essid, link quality, security

	private CameraLan() throws IOException {
		Properties data = new Properties();
		InputStream in = CameraLan.class.getResourceAsStream("/standin/standin.properties");
		if (in == null) in = new FileInputStream("stubs/standin/standin.properties");
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			data.load(r);
		}
		for (String key : data.stringPropertyNames()) {
			String[] parts = key.split("\\.", 3);
			if (parts.length == 3 && parts[0].equals("device")) {
				cameras.computeIfAbsent(parts[1], Camera::new).data.put(parts[2], data.getProperty(key));
			}
		}
		for (String network : data.getProperty("lan.networks", "").split(",")) {
			if (!network.trim().isEmpty()) networks.add(network.trim().split("/"));
		}
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
		int host = 2;
		for (Camera c : cameras.values()) {
			c.data.putIfAbsent("mirror", "0");
			for (String field : WIFI_FIELDS) c.wifi.put(field, "");
			c.wifi.put("enable", "yes");
			c.wifi.put("essid", c.data.getOrDefault("essid", ""));
			c.wifi.put("securityoption", c.data.getOrDefault("securityoption", "NONE"));
			c.wifi.put("password", c.data.getOrDefault("wifipassword", ""));
			c.socket = new DatagramSocket(new InetSocketAddress("127.0.0." + host++, 0));
		}
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts the cameras' setup service on 127.0.0.1 port 500, with fresh copies of the data. */
	public static CameraLan start() throws IOException {
		return new CameraLan();
	}

	public void stop() throws InterruptedException {
		socket.close();
		thread.join(); // the port is let go only when the serving thread has left its receive
		for (Camera c : cameras.values()) c.socket.close();
	}

	/**
	 * A camera's current setting: a Wi-Fi field (essid, securityoption, password, ...), or videokey
	 * or mirror.
	 */
	public synchronized String setting(String device, String name) {
		Camera c = cameras.get(device);
		return c.wifi.containsKey(name) ? c.wifi.get(name) : c.data.get(name);
	}

	private void serve() {
		byte[] buffer = new byte[4096];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				answer(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()),
						packet.getSocketAddress());
			} catch (Exception e) {
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	private synchronized void answer(InputStream request, SocketAddress client) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // a bad command is dropped
		Element op = (Element) builder.parse(request)
				.getElementsByTagName("operation").item(0);
		String cmd = text(op, "cmd"), name = text(op, "name");
		if (cmd.equals("search ipcam")) {
			for (Camera c : cameras.values()) send(c, client, reply(c, op, "0", ""));
			return;
		}
		Camera c = cameras.get(text(op, "sn"));
		if (c == null) return; // no such camera on this network
		String auth;
		try {
			auth = new String(Base64.getMimeDecoder().decode(text(op, "auth")), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			auth = "";
		}
		if (!auth.equals(c.data.get("user") + ":" + c.data.get("userpassword"))) {
			send(c, client, reply(c, op, "1", cmd.equals("wlan scan") ? "<last>1</last>" : ""));
			return;
		}
		if (cmd.equals("get") && name.equals("wifi")) {
			StringBuilder params = new StringBuilder();
			for (Map.Entry<String, String> e : c.wifi.entrySet()) params.append(el(e.getKey(), e.getValue()));
			send(c, client, reply(c, op, "0", params.toString()));
		} else if (cmd.equals("set") && name.equals("wifi")) {
			for (String field : WIFI_FIELDS) c.wifi.put(field, text(op, field));
			send(c, client, reply(c, op, "0", ""));
		} else if (cmd.equals("wlan scan")) {
			// one datagram per network; the parser reads <params> as elements only when it holds more
			// than one, so each carries the result beside its device
			for (int i = 0; i < networks.size(); i++) {
				String[] n = networks.get(i);
				String security = n[2];
				String device = el("essid", n[0]) + el("linkQuality", n[1])
						+ el("bEncryptionEnable", security.equals("NONE") ? "0" : "1")
						+ el("bWpaEnable", security.equals("WPA") ? "1" : "0")
						+ el("bWpa2Enable", security.equals("WPA2") ? "1" : "0");
				send(c, client, reply(c, op, "0", "<result>0</result><device>" + device + "</device>"
						+ (i == networks.size() - 1 ? "<last>1</last>" : "")));
			}
			if (networks.isEmpty()) send(c, client, reply(c, op, "0", "<result>0</result><last>1</last>"));
		} else if (name.equals("config")) {
			// the entries asked for, each followed by its value; a set stores the values sent first
			StringBuilder params = new StringBuilder("<result>0</result>");
			NodeList entries = op.getElementsByTagName("entry");
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				// CONFIG_SECURITY_RTPKEY1 or CONFIG_VIDEO_MFLIP
				String field = entry.getTextContent().equals("CONFIG_VIDEO_MFLIP") ? "mirror" : "videokey";
				if (cmd.equals("set")) c.data.put(field, valueOf(op, entry.getAttribute("ID")));
				params.append("<entry ID=\"").append(entry.getAttribute("ID")).append("\">")
						.append(entry.getTextContent()).append("</entry><value ID=\"").append(entry.getAttribute("ID"))
						.append("\">").append(escape(c.data.get(field))).append("</value>");
			}
			send(c, client, reply(c, op, "0", params.toString()));
		}
	}

	/** A reply: the request's tag and command, the camera's serial, OEM id, name and platform. */
	private static String reply(Camera c, Element op, String result, String params) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ipcam><operation>" + el("tag", text(op, "tag"))
				+ el("cmd", text(op, "cmd")) + el("sn", c.serial) + el("oemid", c.data.get("oemid"))
				+ el("name", c.data.getOrDefault("name", "")) + el("platform", c.data.get("platform"))
				+ el("result", result) + (params.isEmpty() ? "" : "<params>" + params + "</params>")
				+ "</operation></ipcam>";
	}

	private static void send(Camera c, SocketAddress client, String reply) throws IOException {
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		c.socket.send(new DatagramPacket(bytes, bytes.length, client));
	}

	/** The text of the operation's first element of that name, or "". */
	private static String text(Element op, String name) {
		NodeList list = op.getElementsByTagName(name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	private static String valueOf(Element op, String id) {
		NodeList values = op.getElementsByTagName("value");
		for (int i = 0; i < values.getLength(); i++) {
			if (((Element) values.item(i)).getAttribute("ID").equals(id)) return values.item(i).getTextContent();
		}
		return "";
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

/*
 * Stand-in for one IP camera's settings and SD card, as its SIP agent in CameraServer sees them:
 * online state, video key, pan position and presets, frame rate, visual effect (and with it the
 * picture size), mirror flip, alarm configuration and the recorded alarm events. Part of the
 * cameras' loopback stand-in (see CameraServer); not the real firmware.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class CameraDevice {

	/** The roots of the recorded events on the SD card. */
	public static final String MOTION_ROOT = "/MotionFiredEvents/";
	public static final String DIDO_ROOT = "/DIDOFiredEvents/";
	/** Items per page of a MediaStorage listing. */
	public static final int PAGE_SIZE = 5;
	/** Length in seconds of a recorded file unless set otherwise. */
	public static final int DEFAULT_RECORD_LENGTH = 30;

	final String number;
	volatile boolean online;
	volatile String videoKey;
	volatile boolean streamHeld;
	String platform = "";
	String firmware = "";

	// guarded by this
	int panX, panY;
	final Map<Integer, int[]> presets = new HashMap<Integer, int[]>();
	int framerate = 15;
	String visualEffect = "R=1#Q=4#B=0";
	int width = 640, height = 480;
	String mflip = "0";
	boolean audioInput;
	/** alarm, motion, record, overwrite, notification (yes/no) and sensitivity. */
	final String[] alarm = { "yes", "yes", "yes", "yes", "yes", "5" };
	/** root -> date -> time (e.g. 12H.30M.45S) -> length in seconds */
	final Map<String, TreeMap<String, TreeMap<String, Integer>>> events = new HashMap<String, TreeMap<String, TreeMap<String, Integer>>>();
	final List<String> commands = new ArrayList<String>();

	CameraDevice(String number, boolean online, String videoKey) {
		this.number = number;
		this.online = online;
		this.videoKey = videoKey == null ? "" : videoKey;
		events.put(MOTION_ROOT, new TreeMap<String, TreeMap<String, Integer>>());
		events.put(DIDO_ROOT, new TreeMap<String, TreeMap<String, Integer>>());
		addDefaultEvents();
	}

	/** 7 days of motion events (2014-03-01..07, 2014-03-05 holding 12H.30M.45S) and 2 days of DI/DO ones. */
	private void addDefaultEvents() {
		for (int day = 1; day <= 7; day++) {
			String date = String.format("2014-03-%02d", day);
			int files = 3 + day % 4;
			for (int i = 0; i < files; i++) {
				addEvent(MOTION_ROOT, date, String.format("%02dH.%02dM.%02dS", 8 + i, (day * 7 + i * 11) % 60,
						(day * 13 + i * 17) % 60), DEFAULT_RECORD_LENGTH);
			}
		}
		addEvent(MOTION_ROOT, "2014-03-05", "12H.30M.45S", DEFAULT_RECORD_LENGTH);
		addEvent(DIDO_ROOT, "2014-03-04", "09H.00M.10S", 20);
		addEvent(DIDO_ROOT, "2014-03-04", "18H.45M.00S", DEFAULT_RECORD_LENGTH);
		addEvent(DIDO_ROOT, "2014-03-05", "07H.15M.30S", 15);
	}

	synchronized void addEvent(String root, String date, String time, int lengthSeconds) {
		TreeMap<String, TreeMap<String, Integer>> dates = events.get(normalRoot(root));
		if (dates == null) {
			dates = new TreeMap<String, TreeMap<String, Integer>>();
			events.put(normalRoot(root), dates);
		}
		TreeMap<String, Integer> files = dates.get(date);
		if (files == null) {
			files = new TreeMap<String, Integer>();
			dates.put(date, files);
		}
		files.put(time, lengthSeconds);
	}

	synchronized void clearEvents() {
		for (TreeMap<String, TreeMap<String, Integer>> dates : events.values()) {
			dates.clear();
		}
	}

	private static String normalRoot(String root) {
		String r = root.startsWith("/") ? root : "/" + root;
		return r.endsWith("/") ? r : r + "/";
	}

	/**
	 * The items of a directory, newest first: {type, name} with type "1" for a dated folder and "2"
	 * for a file; null when the path names no directory.
	 */
	synchronized List<String[]> list(String path) {
		String[] parts = split(path);
		if (parts.length == 0 || parts.length > 2) {
			return null;
		}
		TreeMap<String, TreeMap<String, Integer>> dates = events.get("/" + parts[0] + "/");
		if (dates == null) {
			return null;
		}
		List<String[]> items = new ArrayList<String[]>();
		if (parts.length == 1) {
			for (String date : dates.keySet()) {
				items.add(new String[] { "1", date });
			}
		} else {
			TreeMap<String, Integer> files = dates.get(parts[1]);
			if (files == null) {
				return null;
			}
			for (String time : files.keySet()) {
				items.add(new String[] { "2", time });
			}
		}
		Collections.reverse(items);
		return items;
	}

	/** The length in seconds of the recorded file at path, or -1 when there is none. */
	synchronized int recordLength(String path) {
		String[] parts = split(path);
		if (parts.length != 3) {
			return -1;
		}
		TreeMap<String, TreeMap<String, Integer>> dates = events.get("/" + parts[0] + "/");
		TreeMap<String, Integer> files = dates == null ? null : dates.get(parts[1]);
		Integer length = files == null ? null : files.get(parts[2]);
		return length == null ? -1 : length;
	}

	private static String[] split(String path) {
		List<String> parts = new ArrayList<String>();
		for (String part : (path == null ? "" : path.trim()).split("/")) {
			if (part.length() > 0) {
				parts.add(part);
			}
		}
		return parts.toArray(new String[0]);
	}

	/** Sets the picture size from a visual effect value "R=n#Q=..#B=..": R 0 1280x720, 1 640x480, 2 320x240, 3 160x120. */
	synchronized void setVisualEffect(String value) {
		visualEffect = value;
		int r = value.indexOf("R=");
		if (r >= 0 && r + 2 < value.length()) {
			switch (value.charAt(r + 2)) {
			case '0':
				width = 1280;
				height = 720;
				break;
			case '1':
				width = 640;
				height = 480;
				break;
			case '2':
				width = 320;
				height = 240;
				break;
			case '3':
				width = 160;
				height = 120;
				break;
			default:
				break;
			}
		}
	}

	synchronized int[] size() {
		return new int[] { width, height };
	}

	synchronized int framerate() {
		return framerate;
	}
}

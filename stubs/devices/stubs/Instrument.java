// Stand-in for an instrument (SV 104A dosimeter, SV 100A vibration meter, SV 200A) that can't be had
// here: a plain device over Robolectric's Bluetooth shadows, for the test class path only. It
// advertises its name and P1 status block, bonds, offers the GATT service, answers each command on
// the command characteristic from its own state, and sends result blocks while connected. It
// computes none of the app's results: the readings are fields a test may set.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Instrument {
	private static final UUID SERVICE = UUID.fromString("0BD51666-E7CB-469B-8E4D-2742F1BA77CC");
	private static final UUID COMMAND = UUID.fromString("E7ADD780-B042-4876-AAE1-112855353CC1");
	private static final UUID ON_OFF = UUID.fromString("014E3C91-3326-488D-A20A-A2963D5984CC");
	private static final UUID P1 = UUID.fromString("1E7D1D51-482F-4710-84B8-4C9DB3199F83");
	private static final UUID P2 = UUID.fromString("C578A0A6-557F-4B62-A291-30D764375380");
	private static final UUID P3 = UUID.fromString("51452954-B021-4C8C-867E-96129CCDDD37");
	private static final UUID PASSWORD = UUID.fromString("15DA06A2-C25F-4F20-AD8F-5C2E992FBA76");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	// identity
	public final String name;
	public final String address;
	public final int type;
	public final int serial;
	public String pin;

	// what the app wrote: commands as sent, "[on/off] 1", "[password] 1234"
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	// status (P1 block bytes 0-6); an instrument that is off advertises an all-zero block
	public boolean on = true;
	public int battery = 87;
	public int space = 64;
	public int state = 0; // 0 stopped, 1 running, 2 paused, 3 in-situ check
	public long intTime = 0;
	public boolean onBody = true, warning = false, limit = false, busy = false;
	public int rssi = -60;
	public volatile long connectDelay = 3000; // ms from connectGatt to the link being up, as a real unit takes (read while waiting)

	// settings changed by set commands
	public String unitName;
	public String[] profileNames = { "ISO", "OSHA", "ACGIH" };
	public String firmware = "1.04.2";
	public int measureFunction;
	public boolean loggerOn = true;
	public int loggerStep = 1000;
	public int octave = 3;
	public int exposureDuration = 480; // #1,e (min)
	public int waveLength = 30; // #1,Xc (s)
	public String waveTrigger = "0"; // #7,EW / #1,XG
	public String standard = "EC"; // #7,CP
	public List<String> setups = new ArrayList<String>(Arrays.asList("WBV", "HAV", "CHECK")); // #7,SL
	public String setup = "WBV"; // #7,SN, set by #7,LS
	public String loggerFile = "L0001"; // #7,LN
	public final List<String> markers = Collections.synchronizedList(new ArrayList<String>()); // #7,MM
	public String position = ""; // #7,MG
	public long clockOffset = 0; // #7,RT, ms from this machine's clock
	public long totalBlocks = 7800000; // #7,NS, 512-byte blocks

	// 104/200, per profile: codes as the unit reports them
	public int[] exchangeRate = { 3, 5, 3 }; // x
	public int[] criterion = { 3, 4, 3 }; // c: 1..9 -> 80 84 85 90 60 65 70 75 87
	public int[] threshold = { 0, 3, 0 }; // h: 0 off, 1..7 -> 70 75 80 85 90 60 65
	public int[] peakThreshold = { 135, 140, 137 }; // XC (dB)
	public int[] filter = { 2, 2, 2 }; // F: 1 Z, 2 A, 3 C
	public int[] peakFilter = { 3, 3, 1 }; // J
	public int[] detector = { 2, 2, 1 }; // C: 0 I, 1 F, 2 S (per channel on the 100A)
	// 104/200 readings per profile (dB, %)
	public double[] leq = { 85.2, 82.1, 88.4 };
	public double[] peak = { 121.3, 118.0, 125.1 };
	public double[] lav = { 84.0, 80.5, 87.2 };
	public double[] spl = { 83.5, 80.2, 86.3 };
	public double[] dose = { 12.5, 5.3, 30.2 };
	public double[] twa = { 70.1, 65.4, 75.2 };
	public double[] dose8h = { 98.4, 41.2, 236.0 }; // d
	public double[] projectedDose = { 98.4, 41.2, 236.0 }; // p
	public int[] peakCount = { 3, 1, 12 }; // C
	public int noMoveTime = 95; // t (s)
	public String[] alarms = { "100", "", "", "80", "", "", "", "", "", "", "", "" }; // #7,AL

	// 100A: reference (linear, Xa), per channel X, Y, Z
	public int reference = 1;
	public int[] vibFilter = { 17, 17, 16 }; // I: 16 Wk, 17 Wd, 20 Wm, 23 Wb, 24 Wf
	public int limitUnit = 0, actionUnit = 0; // Xe, XE
	public int[] action = { 50, 50, 50 }; // Xf (x100)
	public int[] limitValue = { 115, 115, 115 }; // Xb (x100)
	public int[] vdvAction = { 910, 910, 910 }; // XF (x100)
	public int[] vdvLimit = { 2100, 2100, 2100 }; // XB (x100)
	// 100A readings (dB re 1e-6 m/s2 unless noted; NaN in the block means "no value")
	public double[] aw = { 112.0, 110.5, 118.0 }; // R
	public double[] vdv = { 125.0, 122.5, 130.0 }; // H
	public double[] rmsBl = { 95.0, 93.5, 100.2 }; // R of groups 4-6 during the check, #7,LL
	public double[] crest = { 3.2, 2.9, 4.1 }; // F
	public double exposure = 116.0, a8 = 110.0; // c, f
	public double vdvExposure = 126.0, vdvDose = 130.0; // a, b
	public double aren = 114.0, vdvr = 128.0; // r, t
	public int pointsA8 = 12, pointsExposure = 5; // p, o
	public int timeToAction = 5400, timeToLimit = 20000; // h, j (s)
	// spectrum in dB, one value per band: 100A sends it for each of 3 channels, others once
	public double[] spectrum;
	public double[] spectrumY; // 100A: channel Y (null: as spectrum)
	public String spectrumLead = ""; // sent ahead of the spectrum, as a late reply would be

	private final BluetoothDevice device;
	private final ShadowBluetoothDevice shadowDevice;
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback app;
	private volatile boolean connected;
	private volatile boolean running;
	private long identUntil;
	private long lastHistory;

	/**
	 * name as the unit advertises it, e.g. "SV 104A #221133" or "SV 100A #120044"; pin four
	 * digits, given back to "#7,bp;".
	 */
	public Instrument(String name, String pin) {
		this.name = name;
		this.pin = pin;
		type = name.contains("100A") ? 100 : name.contains("200") ? 200 : 104;
		int s = 0;
		try {
			s = Integer.parseInt(name.substring(name.indexOf('#') + 1).replace("*", "").trim());
		} catch (Exception e) {
		}
		serial = s;
		unitName = name.split("#")[0].trim();
		measureFunction = type == 100 ? 2 : 1;
		spectrum = new double[type == 100 ? 33 : 31];
		for (int i = 0; i < spectrum.length; i++) {
			spectrum[i] = (type == 100 ? 95 : 55) + 10 * Math.sin(i / 4.0);
		}
		address = String.format("5A:56:%02X:%02X:%02X:%02X", (s >> 24) & 255, (s >> 16) & 255, (s >> 8) & 255, s & 255);
		device = ShadowBluetoothDevice.newInstance(address);
		shadowDevice = shadowOf(device);
		shadowDevice.setName(name);
		shadowDevice.setBondState(BluetoothDevice.BOND_NONE);
		shadowDevice.setCreatedBond(true);
		shadowDevice.setGattConnectionInterceptor(this::connecting);
	}

	/**
	 * Starts the daemon: it advertises four times a second while not connected, and once a second
	 * advances the integration time while running and sends the result blocks while connected.
	 */
	public void Start() {
		running = true;
		Thread t = new Thread("Instrument " + name) {
			public void run() {
				for (int n = 1; running; n++) {
					tick(n % 4 == 0);
					try {
						sleep(250);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void Stop() {
		running = false;
	}

	public BluetoothDevice GetDevice() {
		return device;
	}

	public boolean IsConnected() {
		return connected;
	}

	/**
	 * Hands one advertisement to the running scans, on the main looper as Android does: the
	 * scan record's third AD structure is the P1 block. The Robolectric scanner shadow skips
	 * stored results for a scan with an empty filter list, so the callbacks are called here.
	 */
	public void Advertise() {
		final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, System.nanoTime());
		main.post(new Runnable() {
			public void run() {
				BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
				BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
				if (scanner == null) return;
				for (ScanCallback c : shadowOf(scanner).getScanCallbacks()) {
					c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
			}
		});
	}

	private synchronized void tick(boolean second) {
		// Close() in the app calls removeBond, which leaves the shadow refusing createBond.
		shadowDevice.setCreatedBond(true);
		if (second && on && (state == 1 || state == 3)) intTime++;
		if (!connected) {
			Advertise();
		} else if (second && on) {
			notify(P1, block(0));
			if (type != 100) {
				notify(P2, block(1));
				notify(P3, block(2));
			}
		}
	}

	private byte[] scanRecord() {
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 2, 0x01, 0x06 }, 0, 3);
		out.write(n.length + 1);
		out.write(0x09);
		out.write(n, 0, n.length);
		out.write(21);
		out.write(0xFF);
		out.write(block(0), 0, 20);
		return out.toByteArray();
	}

	/** 20-byte result block of profile p (0..2), laid out as UnitInfo.FillExtraResults reads it. */
	private synchronized byte[] block(int p) {
		byte[] b = new byte[20];
		if (!on) return b;
		boolean ident = System.currentTimeMillis() < identUntil;
		b[0] = (byte) ((state == 1 || state == 3 ? 1 : 0) | (state == 2 ? 2 : 0) | (onBody ? 8 : 0) | (warning ? 16 : 0)
				| (limit ? 32 : 0) | (ident ? 64 : 0) | (busy ? 128 : 0));
		b[1] = (byte) battery;
		b[2] = (byte) space;
		b[3] = (byte) (intTime >> 24);
		b[4] = (byte) (intTime >> 16);
		b[5] = (byte) (intTime >> 8);
		b[6] = (byte) intTime;
		if (type == 100) {
			put(b, 7, 20 * Math.log10(reference));
			put(b, 9, aw[0]);
			put(b, 11, aw[1]);
			put(b, 13, aw[2]);
			put(b, 15, exposure);
			put(b, 17, a8);
		} else {
			put(b, 7, leq[p]);
			put(b, 9, peak[p]);
			put(b, 11, lav[p]);
			put(b, 13, spl[p]);
			put(b, 15, dose[p]);
			put(b, 17, twa[p]);
			b[19] = (byte) (filter[p] | peakFilter[p] << 3 | (detector[p] == 1 ? 64 : detector[p] == 2 ? 128 : 0));
		}
		return b;
	}

	private static void put(byte[] b, int i, double v) {
		int x = Double.isNaN(v) ? 0xD000 : (int) Math.round(v * 100);
		b[i] = (byte) (x >> 8);
		b[i + 1] = (byte) x;
	}

	// ShadowBluetoothDevice calls this from connectGatt: the app's callback is wrapped so that
	// writes reach the instrument, and the link comes up a moment later on another thread.
	private void connecting(final BluetoothGatt g) {
		final ShadowBluetoothGatt sg = shadowOf(g);
		app = sg.getGattCallback();
		gatt = g;
		sg.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
				connected = newState == BluetoothProfile.STATE_CONNECTED;
				if (connected) {
					app.onConnectionStateChange(g, status, newState);
					return;
				}
				// Android reports a disconnect later, on another thread; the shadow calls back
				// from inside disconnect(), which would re-enter the app's Close().
				new Thread() {
					public void run() {
						app.onConnectionStateChange(g, status, newState);
					}
				}.start();
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] v = c.getValue();
				app.onCharacteristicWrite(g, c, status);
				written(c.getUuid(), v);
			}
		});
		sg.addDiscoverableService(service());
		new Thread() {
			public void run() {
				long start = System.currentTimeMillis();
				try {
					while (System.currentTimeMillis() - start < connectDelay) {
						sleep(20);
					}
				} catch (InterruptedException e) {
				}
				sg.notifyConnection(address);
			}
		}.start();
	}

	private static BluetoothGattService service() {
		BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int w = BluetoothGattCharacteristic.PROPERTY_WRITE, n = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		for (UUID u : new UUID[] { COMMAND, ON_OFF, P1, P2, P3, PASSWORD }) {
			boolean notifies = u == COMMAND || u == P1 || u == P2 || u == P3;
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, (u == P1 || u == P2 || u == P3 ? 0 : w) | (notifies ? n : 0),
					BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
			if (notifies) {
				c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
			}
			s.addCharacteristic(c);
		}
		return s;
	}

	private void written(UUID u, byte[] v) {
		if (v == null) return;
		if (u.equals(COMMAND)) {
			// a reply takes a few connection intervals on a real link
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		synchronized (this) {
			take(u, v);
		}
	}

	private void take(UUID u, byte[] v) {
		if (u.equals(COMMAND)) {
			String command = new String(v, StandardCharsets.US_ASCII);
			received.add(command);
			notify(COMMAND, answer(command));
		} else if (u.equals(ON_OFF)) {
			String s = new String(v, StandardCharsets.US_ASCII);
			received.add("[on/off] " + s);
			if (s.equals("1")) on = true;
			if (s.equals("0")) on = false;
		} else if (u.equals(PASSWORD)) {
			StringBuilder s = new StringBuilder("[password] ");
			for (byte d : v) s.append(Integer.toHexString(d & 15));
			received.add(s.toString());
		}
	}

	// A notification as Android delivers it: characteristic value set, at most 20 bytes each.
	private synchronized void notify(UUID u, byte[] data) {
		BluetoothGatt g = gatt;
		BluetoothGattCallback a = app;
		if (g == null || a == null) return;
		for (int i = 0; i < data.length; i += 20) {
			byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + 20));
			// A fresh characteristic per part has no service and instance id 0, unlike Android,
			// which delivers the characteristic of the discovered service.
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			c.setValue(part);
			a.onCharacteristicChanged(g, c, part);
		}
	}

	/** The reply to one command, built from the state; unknown commands get their echo. */
	byte[] answer(String command) {
		String c = command.endsWith(";") ? command.substring(0, command.length() - 1) : command;
		String r = c;
		try {
			String[] f = c.split(",", -1);
			if (f[0].equals("#3")) {
				byte[] b = spectrum(), lead = spectrumLead.getBytes(StandardCharsets.US_ASCII);
				byte[] all = Arrays.copyOf(lead, lead.length + b.length);
				System.arraycopy(b, 0, all, lead.length, b.length);
				return all;
			}
			if (f[0].equals("#1")) r = answer1(c, f);
			if (f[0].equals("#2")) r = answer2(f);
			if (f[0].equals("#7")) r = answer7(c, f);
		} catch (Exception e) {
			r = c;
		}
		return (r + ";").getBytes(StandardCharsets.US_ASCII);
	}

	// "#1,S?,M?,..." asks for settings; "#1,S1" or "#1,e480" sets one
	private String answer1(String c, String[] f) {
		if (c.contains("?")) {
			StringBuilder r = new StringBuilder("#1");
			for (int i = 1; i < f.length; i++) {
				String k = f[i].replace("?", "");
				if (k.length() > 0) r.append(',').append(param(k));
			}
			return r.toString();
		}
		for (int i = 1; i < f.length; i++) {
			String k = f[i].replaceAll("[0-9]+$", "");
			String v = f[i].substring(k.length());
			if (v.length() == 0) continue;
			if (k.equals("S")) setState(Integer.parseInt(v));
			if (k.equals("e")) exposureDuration = Integer.parseInt(v);
			if (k.equals("Xc")) waveLength = Integer.parseInt(v);
		}
		return c;
	}

	private void setState(int s) {
		if ((s == 1 && state == 0) || s == 3) intTime = 0;
		state = s;
	}

	private String param(String k) {
		switch (k) {
		case "S": return "S" + state;
		case "Xa": return "Xa" + reference;
		case "Xc": return "Xc" + waveLength;
		case "M": return "M" + measureFunction;
		case "N": return "N" + serial;
		case "T": return "T" + (loggerOn ? 1 : 0);
		case "d": return "d" + loggerStep;
		case "U": return "U" + type;
		case "W": return "W" + firmware;
		case "f": return "f" + octave;
		case "e": return "e" + exposureDuration;
		case "XG": return "XG" + waveTrigger;
		case "Xe": return "Xe" + limitUnit;
		case "XE": return "XE" + actionUnit;
		case "C": return each("C", detector);
		case "x": return each("x", exchangeRate);
		case "c": return each("c", criterion);
		case "h": return each("h", threshold);
		case "XC": return each("XC", peakThreshold);
		case "F": return each("F", filter);
		case "J": return each("J", peakFilter);
		case "I": return each("I", vibFilter);
		case "Xf": return each("Xf", action);
		case "XF": return each("XF", vdvAction);
		case "Xb": return each("Xb", limitValue);
		case "XB": return each("XB", vdvLimit);
		default: return k;
		}
	}

	// "x3:1,x5:2,x3:3": one value per profile or channel
	private static String each(String k, int[] v) {
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < v.length; i++) {
			if (i > 0) r.append(',');
			r.append(k).append(v[i]).append(':').append(i + 1);
		}
		return r.toString();
	}

	// "#2,<profile>,<letters>" answers each letter for the profile; "#2,<letters>" answers per
	// channel, ",1,...,2,...,3,..." (six groups for R during the in-situ check), T first in a group
	private String answer2(String[] f) {
		boolean profile = f.length > 2 && f[1].matches("[0-9]+");
		StringBuilder letters = new StringBuilder();
		for (int i = profile ? 2 : 1; i < f.length; i++) letters.append(f[i]);
		StringBuilder r = new StringBuilder("#2");
		if (profile) {
			int p = Math.max(0, Math.min(2, Integer.parseInt(f[1]) - 1));
			r.append(',').append(f[1]);
			for (char l : letters.toString().toCharArray()) r.append(',').append(l).append(value(l, p));
			return r.toString();
		}
		String ls = letters.toString();
		int groups = ls.contains("R") && state == 3 ? 6 : 3;
		for (int g = 0; g < groups; g++) {
			r.append(',').append(g + 1);
			if (ls.contains("T")) r.append(",T").append(intTime);
			for (char l : ls.toCharArray()) {
				if (l == 'R') r.append(",R").append(db(g < 3 ? aw[g] : rmsBl[g - 3]));
				if (l == 'H') r.append(",H").append(db(vdv[g]));
				if (l == 'F') r.append(",F").append(db(crest[g]));
			}
		}
		return r.toString();
	}

	private String value(char l, int p) {
		if (l == 'T') return "" + intTime;
		if (l == 'h') return "" + timeToAction;
		if (l == 'j') return "" + timeToLimit;
		if (type == 100) {
			switch (l) {
			case 'c': return db(exposure);
			case 'f': return db(a8);
			case 'a': return db(vdvExposure);
			case 'b': return db(vdvDose);
			case 'r': return db(aren);
			case 't': return db(vdvr);
			case 'p': return "" + pointsA8;
			case 'o': return "" + pointsExposure;
			}
			return "";
		}
		switch (l) {
		case 'd': return db(dose8h[p]);
		case 'p': return db(projectedDose[p]);
		case 'C': return "" + peakCount[p];
		case 't': return "" + noMoveTime;
		case 'R': return db(leq[p]);
		case 'P': return db(peak[p]);
		case 'S': return db(spl[p]);
		}
		return "";
	}

	private static String db(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private String answer7(String c, String[] f) {
		String k = f.length > 1 ? f[1] : "";
		String rest = f.length > 2 ? c.substring(("#7," + k + ",").length()) : null;
		switch (k) {
		case "bp": return "#7,bp," + pin;
		case "PN": return "#7,PN," + profileNames[0] + "," + profileNames[1] + "," + profileNames[2];
		case "UN":
			if (rest != null) unitName = rest;
			return "#7,UN," + unitName;
		case "NF": return "#7,NF," + totalBlocks * space / 100;
		case "NS": return "#7,NS," + totalBlocks;
		case "BS": return "#7,BS," + battery;
		case "PR": return "#7,PR," + (onBody ? 1 : 0);
		case "EW":
			if (rest != null && !rest.equals("?")) waveTrigger = rest;
			return "#7,EW," + waveTrigger;
		case "RT":
			if (f.length == 8) {
				Calendar cal = Calendar.getInstance();
				cal.set(Integer.parseInt(f[7]), Integer.parseInt(f[6]) - 1, Integer.parseInt(f[5]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
				clockOffset = cal.getTimeInMillis() - System.currentTimeMillis();
			}
			return "#7,RT," + clock("HH,mm,ss,dd,MM,yyyy", 0);
		case "TH": return history(f);
		case "CP":
			if (rest != null) standard = rest;
			return "#7,CP," + standard;
		case "SL":
			if (rest == null) return "#7,SL," + setups.size();
			int i = Integer.parseInt(rest);
			return "#7,SL," + (i >= 1 && i <= setups.size() ? setups.get(i - 1) : "");
		case "SN": return "#7,SN," + setup;
		case "LS":
			if (rest != null) setup = rest;
			break;
		case "LN":
			if (rest != null) loggerFile = rest;
			return "#7,LN," + loggerFile;
		case "MM":
			if (rest != null) markers.add(rest);
			break;
		case "MG":
			if (rest != null) position = rest;
			break;
		case "DN":
			identUntil = System.currentTimeMillis() + 4000;
			break;
		case "PO":
			on = false;
			state = 0;
			break;
		case "AL": return "#7,AL," + String.join(",", alarms);
		case "LL": return "#7,LL," + db(aw[0]) + "," + db(aw[1]) + "," + db(aw[2]) + "," + db(rmsBl[0]) + "," + db(rmsBl[1]) + "," + db(rmsBl[2]);
		}
		return c;
	}

	private String clock(String pattern, long back) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + clockOffset - back));
	}

	// "#7,TH,<mask>,<mode>": the samples logged since the last read (mode 2, or a first read: those
	// of the measurement so far, at least 10, at most 300),
	// 6 values a sample for mask 6318 (X, Y, Z as RMS then VDV), 3 for 2108 (RMS X, Y, Z)
	private String history(String[] f) {
		String mask = f.length > 2 ? f[2] : "";
		String mode = f.length > 3 ? f[3] : "";
		int step = Math.max(1, loggerStep / 1000);
		long now = System.currentTimeMillis();
		int n = mode.equals("2") || lastHistory == 0 ? (int) Math.max(10, Math.min(300, intTime / step)) : (int) Math.max(1, Math.min(300, (now - lastHistory) / 1000 / step));
		lastHistory = now;
		long back = (n - 1) * step * 1000L;
		StringBuilder r = new StringBuilder("#7,TH," + mode + "," + mask + "," + step + "," + n + ",0," + clock("dd/MM/yyyy", back) + "," + clock("HH:mm:ss", back) + ",");
		for (int s = 0; s < n; s++) {
			for (int ch = 0; ch < 3; ch++) {
				if (mask.equals("6318")) r.append(db(aw[ch])).append(',').append(db(vdv[ch])).append(',');
				if (mask.equals("2108")) r.append(db(aw[ch])).append(',');
			}
		}
		return r.toString();
	}

	// "#3;", then 3 bytes with the payload length little-endian in bytes 1-2, then u16 LE dB x100
	private byte[] spectrum() {
		int channels = type == 100 ? 3 : 1;
		int size = spectrum.length * channels * 2;
		byte[] b = new byte[6 + size];
		b[0] = '#';
		b[1] = '3';
		b[2] = ';';
		b[4] = (byte) size;
		b[5] = (byte) (size >> 8);
		int i = 6;
		for (int ch = 0; ch < channels; ch++) {
			for (double v : ch == 1 && spectrumY != null ? spectrumY : spectrum) {
				int x = (int) Math.round(v * 100);
				b[i++] = (byte) x;
				b[i++] = (byte) (x >> 8);
			}
		}
		return b;
	}
}

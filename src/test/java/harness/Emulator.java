package harness;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import standin.StandIns;

/**
 * Test harness: runs a MIDlet in MicroEmulator's headless mode inside the test JVM, as
 * {@code org.microemu.app.Headless --rms memory --appclassloader system --propertiesjad JAD CLASS} does,
 * with a copy of src/main/jad/Messenger.jad pointed at the stand-ins of stubs/standin (started here on
 * a free port) and its push port at a free port. One MIDlet start per JVM (both keep static state):
 * a run before this one, on the same phone, runs in a second JVM ({@link #earlierRun}).
 */
public final class Emulator implements EmulatorContext {
	/** Key codes of MicroEmulator's default device. */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;
	private static boolean started;
	/** In the second JVM of earlierRun: the port of the first JVM's stand-ins, and the file for the stores. */
	private static final String SHARED_PORT = System.getProperty("harness.port"), KEPT = System.getProperty("harness.stores");

	public final StandIns servers;
	/** URLs the MIDlet passed to platformRequest. */
	public final List<String> requests = new Vector<>();
	/** Exceptions no one caught and errors MicroEmulator logged. */
	public final List<Throwable> errors = new Vector<>();
	public MIDlet midlet;
	private Display display;
	private MIDletAccess access;
	private Thread eventThread;
	private final String midletClass;
	private final File jad = File.createTempFile("harness", ".jad");
	private final Map<String, String> properties = new LinkedHashMap<>();
	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();
	private final Common common = new Common(this);

	static {
		System.setProperty("java.awt.headless", "true");
	}

	public Emulator(String midletClass) throws IOException {
		this(midletClass, null);
	}

	/** @param standInData the stand-ins' data file, or null for stubs/standin/users.txt */
	public Emulator(String midletClass, String standInData) throws IOException {
		this.midletClass = midletClass;
		jad.deleteOnExit();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			errors.add(e);
			e.printStackTrace();
		});
		Logger.addAppender(event -> {
			if (event.getLevel() == LoggingEvent.ERROR)
				errors.add(event.getThrowable() != null ? event.getThrowable() : new Error(event.getMessage()));
		});
		servers = new StandIns(0, standInData);
		if (SHARED_PORT == null)
			servers.start();
		try (DatagramSocket free = new DatagramSocket(0)) {
			property("WAP_PUSH_PORT", "sms://:" + free.getLocalPort());
		}
		common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), midletClass)),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/** Sets or adds a JAD property, or leaves it out if value is null (before {@link #start()}). */
	public Emulator property(String key, String value) {
		properties.put(key, value);
		return this;
	}

	/** Fills a record store before {@link #start()}, as the MIDlet would have written it. */
	public Emulator store(String name, byte[]... records) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		for (byte[] r : records)
			rs.addRecord(r, 0, r == null ? 0 : r.length);
		rs.closeRecordStore();
		return this;
	}

	/** A record of the store updatedSettings (key, value), as MessengerClient.saveSettings writes it. */
	public static byte[] setting(String key, String value) throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream d = new java.io.DataOutputStream(b);
		d.writeUTF(key);
		d.writeUTF(value);
		return b.toByteArray();
	}

	/** Starts the MIDlet (its startApp runs in this thread) and returns once startApp and the events it queued ran. */
	public Emulator start() throws IOException {
		if (started)
			throw new IllegalStateException("one MIDlet start per JVM");
		started = true;
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get("src/main/jad/Messenger.jad"), StandardCharsets.UTF_8))
			if (!properties.containsKey(line.split(":", 2)[0].trim()))
				text.append(line.replace("127.0.0.1:8080", "127.0.0.1:" + (SHARED_PORT != null ? SHARED_PORT : "" + servers.getPort()))).append('\n');
		properties.forEach((k, v) -> text.append(v == null ? "" : k + ": " + v + "\n"));
		Files.write(jad.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet(); // MicroEmulator's launcher if startApp threw
		if (!midlet.getClass().getName().equals(midletClass) || closed())
			throw new AssertionError("MIDlet did not start: " + errors, errors.isEmpty() ? null : errors.get(0));
		display = Display.getDisplay(midlet);
		access = MIDletBridge.getMIDletAccess(midlet);
		onEventThread(() -> eventThread = Thread.currentThread());
		return this;
	}

	/**
	 * A run of the app before this one, on the same phone: the test class's static method
	 * (returning its Emulator once the app ended) runs in a second JVM against these stand-ins, and
	 * the record stores it left are filled into this one (before start()). Returns them by name.
	 */
	public Map<String, List<byte[]>> earlierRun(Class<?> test, String method) throws Exception {
		File kept = File.createTempFile("harness", ".rms"), log = File.createTempFile("harness", ".log");
		kept.deleteOnExit();
		log.deleteOnExit();
		Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dharness.port=" + servers.getPort(), "-Dharness.stores=" + kept,
				Emulator.class.getName(), test.getName(), method).redirectErrorStream(true).redirectOutput(log).start();
		if (!run.waitFor(120, TimeUnit.SECONDS) || run.exitValue() != 0) {
			run.destroyForcibly();
			String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			throw new AssertionError("the earlier run failed:\n" + output.substring(Math.max(0, output.length() - 5000)));
		}
		Map<String, List<byte[]>> stores = new LinkedHashMap<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(kept))) {
			for (int n = in.readInt(); n > 0; n--) {
				String name = in.readUTF();
				List<byte[]> records = new ArrayList<>();
				RecordStore rs = RecordStore.openRecordStore(name, true);
				for (int r = in.readInt(); r > 0; r--) {
					int length = in.readInt();
					byte[] record = length < 0 ? null : new byte[length];
					if (record != null)
						in.readFully(record);
					int id = rs.addRecord(record, 0, length < 0 ? 0 : length);
					if (record == null)
						rs.deleteRecord(id); // keeps the ids of the records after it
					records.add(record);
				}
				rs.closeRecordStore();
				stores.put(name, records);
			}
		}
		return stores;
	}

	/** The second JVM of earlierRun: runs the method, then writes every record store the app left. */
	public static void main(String[] args) {
		try {
			Method m = Class.forName(args[0]).getDeclaredMethod(args[1]);
			m.setAccessible(true);
			Emulator e = (Emulator) m.invoke(null);
			List<String> names = new ArrayList<>();
			for (Object name : recordStores().keySet())
				names.add((String) name);
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(KEPT))) {
				out.writeInt(names.size());
				for (String name : names) {
					List<byte[]> records = e.records(name);
					out.writeUTF(name);
					out.writeInt(records.size());
					for (byte[] record : records) {
						out.writeInt(record == null ? -1 : record.length);
						if (record != null)
							out.write(record);
					}
				}
			}
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	/** Ends the app as the phone does when it closes a running MIDlet (destroyApp(true)). */
	public void destroy() throws Exception {
		access.destroyApp(true);
		waitFor("the exit", 5000, this::closed);
	}

	/** The records of a store by record id (null where deleted or empty), or null if there is no such store. */
	public List<byte[]> records(String name) throws Exception {
		RecordStoreImpl rs = (RecordStoreImpl) recordStores().get(name);
		if (rs == null)
			return null;
		boolean open = rs.isOpen(); // one open flag per store, shared with the MIDlet's handles
		rs.setOpen(true);
		try {
			List<byte[]> list = new ArrayList<>();
			for (int id = 1; id < rs.getNextRecordID(); id++)
				try {
					list.add(rs.getRecord(id));
				} catch (InvalidRecordIDException deleted) {
					list.add(null);
				}
			return list;
		} finally {
			rs.setOpen(open);
		}
	}

	private static Hashtable<?, ?> recordStores() throws Exception {
		Field f = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
		f.setAccessible(true);
		return (Hashtable<?, ?>) f.get(MIDletBridge.getRecordStoreManager());
	}

	/** The Displayable on the screen (the last one once the MIDlet closed). */
	public Displayable current() {
		return display.getCurrent();
	}

	/** Presses and releases a key on the current Displayable, and waits until the MIDlet handled it. */
	public void key(int keyCode) {
		DisplayAccess da = access.getDisplayAccess();
		da.keyPressed(keyCode);
		da.keyReleased(keyCode);
		onEventThread(() -> {
		});
	}

	/** Invokes a command of the current Displayable as its soft key would, and waits until it is handled. */
	public void command(Command c) {
		Displayable d = current();
		onEventThread(() -> access.getDisplayAccess().commandAction(c, d));
	}

	/** The command with this label on the current Displayable, once the screen offers it (within 5 s). */
	public Command command(String label) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (Object c : (Vector<?>) m.invoke(current()))
				if (label.equals(((Command) c).getLabel()))
					return (Command) c;
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** Runs r on the MIDlet's event thread after the events queued before, and waits for it or the MIDlet's end. */
	public void onEventThread(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		try {
			for (long end = System.currentTimeMillis() + 10000; !done.await(20, TimeUnit.MILLISECONDS) && !closed(); )
				if (System.currentTimeMillis() > end || eventThread != null && !eventThread.isAlive())
					throw new AssertionError("event thread busy or dead; errors: " + errors);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Polls until the condition holds; fails after the timeout. */
	public void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; screen " + current() + "; errors " + errors);
	}

	public void pause() {
		access.pauseApp();
	}

	public void resume() throws Exception {
		access.startApp();
	}

	/** True once the MIDlet called notifyDestroyed (MicroEmulator then drops its context and runs its launcher). */
	public boolean closed() {
		return midlet == null || MIDletBridge.getMIDletContext(midlet) == null;
	}

	public DisplayComponent getDisplayComponent() {
		return displayComponent;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	public java.io.InputStream getResourceAsStream(String name) {
		return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
	}

	public boolean platformRequest(String url) {
		requests.add(url);
		return false;
	}
}

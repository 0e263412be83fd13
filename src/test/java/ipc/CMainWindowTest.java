/*
 * Drives the whole program through CMainWindow.main in a temporary home folder and reads its Swing
 * windows' private fields by reflection. A security manager installed for the class turns
 * System.exit into a recorded exitStatus and an exception, so a test can wait for an exit without
 * the JVM ending. Each test writes or omits the .was.ipc.k1 record that sets the trial's first-use
 * time, waits for the CSnag window, then clicks components and drains the event queue.
 */
package ipc;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ipod.TestIPod;

public class CMainWindowTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * volatile because the exit is recorded on whichever thread called it, while the test thread
	 * polls the value.
	 */
	private static volatile Integer exitStatus;

	@BeforeClass
	public static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			// Traps System.exit alone: JFrame asks this too for EXIT_ON_CLOSE
			public void checkExit(int status) {
				// System.exit goes through Runtime.exit, so finding that frame tells a real exit
				// from other callers of checkExit, which return normally.
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().equals("java.lang.Runtime") && e.getMethodName().equals("exit")) {
						exitStatus = status;
						throw new SecurityException("exit " + status);
					}
				}
			}
		});
	}

	@AfterClass
	public static void releaseExit() {
		System.setSecurityManager(null);
	}

	@After
	public void closeWindows() throws Exception {
		TestIPod.remove();
		// Disposing every window on the event thread, and waiting for it, matters because shown
		// takes any showing window of the wanted type.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	// Starts the program in a fresh home folder, whose trial record began firstUse ms ago
	private CSnag start(Long firstUse) throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// The record holds "firstUse=" and a time in milliseconds; for 31 * DAY that is
		// 2,678,400,000 ms before now. With null no record is written and the trial starts fresh.
		if (firstUse != null)
			Files.write(new File(home, ".was.ipc.k1").toPath(), ("firstUse=" + (System.currentTimeMillis() - firstUse)).getBytes());
		System.setProperty("user.home", home.getPath());
		exitStatus = null;
		CMainWindow.main(new String[0]);
		return shown(CSnag.class);
	}

	private static <T extends Window> T shown(Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					SwingUtilities.invokeAndWait(() -> {});
					return type.cast(w);
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private static <T> T get(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the window's own class, so the named field must be
		// declared there, not in a superclass.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	private static void click(Object owner, String name, int id) throws Exception {
		Component c = get(owner, name);
		// A MouseEvent of the given id at (2, 2) with one click and no modifiers, dispatched
		// straight to the component; the sleep and the empty invokeAndWait then let its handlers
		// and anything they queue finish.
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, id, 0, 0, 2, 2, 1, false)));
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {});
	}

	private static void awaitExit(int status) throws Exception {
		for (int i = 0; i < 50 && exitStatus == null; i++) Thread.sleep(100);
		assertEquals(Integer.valueOf(status), exitStatus);
	}

	@Test
	public void trialShowsDaysLeftAndQuitEnds() throws Exception {
		CSnag snag = start(null);
		assertEquals("30 days", ((JLabel) get(snag, "jLabelDaysLeft")).getText());
		assertTrue(((Component) get(snag, "jButtonContinue")).isVisible());
		click(snag, "jButtonQuit", MouseEvent.MOUSE_CLICKED);
		awaitExit(0);
	}

	@Test
	public void expiredTrialHidesContinue() throws Exception {
		CSnag snag = start(31 * DAY);
		assertFalse(((Component) get(snag, "jButtonContinue")).isVisible());
		assertEquals("This demo has expired", ((JLabel) get(snag, "jLabel1")).getText());
		assertTrue(((Component) get(snag, "jButtonRegister")).isVisible());
	}

	@Test
	public void clockSetBackEnds() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// A first use one day in the future reads as a clock set back, which is expected to end
		// the program with status 2 before any window is awaited.
		Files.write(new File(home, ".was.ipc.k1").toPath(), ("firstUse=" + (System.currentTimeMillis() + DAY)).getBytes());
		System.setProperty("user.home", home.getPath());
		exitStatus = null;
		CMainWindow.main(new String[0]);
		awaitExit(2);
	}

	@Test
	public void registrationIgnoresEmptyEmailAndRefusesWrongCode() throws Exception {
		CSnag snag = start(null);
		click(snag, "jButtonRegister", MouseEvent.MOUSE_CLICKED);
		CRegistrationForm form = shown(CRegistrationForm.class);
		JLabel wrong = get(form, "jLabelWrong");
		click(form, "jButtonRegister", MouseEvent.MOUSE_CLICKED);
		assertFalse(wrong.isVisible());
		((JTextField) get(form, "jTextFieldEmail")).setText("user@example.com");
		for (int i = 1; i <= 5; i++) ((JTextField) get(form, "jTextFieldRegA" + i)).setText("12345");
		click(form, "jButtonRegister", MouseEvent.MOUSE_CLICKED);
		assertTrue(wrong.isVisible());
		assertTrue(form.isShowing());
	}

	@Test
	public void purchaseOpensThePurchasePage() throws Exception {
		// getenv gives null when OSASCRIPT_LOG is unset, and new File(null) then throws, so the
		// test needs that variable; the old log is deleted so only this run's script is read.
		File log = new File(System.getenv("OSASCRIPT_LOG"));
		log.delete();
		CSnag snag = start(null);
		click(snag, "jButtonPurchase", MouseEvent.MOUSE_PRESSED);
		click(snag, "jButtonRegister", MouseEvent.MOUSE_CLICKED);
		click(shown(CRegistrationForm.class), "jTextArea1", MouseEvent.MOUSE_CLICKED);
		String script = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(script, script.contains("open location \"https://vendor.example/purchase\""));
		assertTrue(script, script.contains("set URL of document 1 to \"https://vendor.example/purchase\""));
	}

	@Test
	public void mainWindowListsSourcesAndTheirTracks() throws Exception {
		TestIPod.layOut();
		click(start(null), "jButtonContinue", MouseEvent.MOUSE_CLICKED);
		CMainWindow window = shown(CMainWindow.class);
		JList sources = get(window, "jListSources");
		JTable tracks = get(window, "jTableTracks");
		String[] icons = {"library.gif", "playlist.gif", "podcast.gif"};
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < sources.getModel().getSize(); i++) {
			Object name = sources.getModel().getElementAt(i);
			names.add((String) name);
			JLabel cell = (JLabel) sources.getCellRenderer().getListCellRendererComponent(sources, name, i, false, false);
			assertTrue(((ImageIcon) cell.getIcon()).getDescription().endsWith("media/" + icons[i]));
		}
		assertEquals(java.util.Arrays.asList("Library", "Evening", "Podcasts"), names);
		// Before any selection the table is expected to list all five tracks; selecting Evening on
		// the event thread narrows it to three, whose first row holds title, artist and album.
		assertEquals(5, tracks.getRowCount());
		SwingUtilities.invokeAndWait(() -> sources.setSelectedIndex(1));
		assertEquals(3, tracks.getRowCount());
		assertEquals("City Rain", tracks.getValueAt(0, 0));
		assertEquals("Mara Quinn", tracks.getValueAt(0, 1));
		assertEquals("Night Trains", tracks.getValueAt(0, 2));
	}
}

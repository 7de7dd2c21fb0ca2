import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

// Sessions of the client as GSJC.main joins GSJC, Telnet, Reader and Writer, against the
// stand-in console server, run as a process of its own on loopback
public class SessionTest {
	private static final String BANNER = "\u00DE\u00DB Logged on as alice in WORKGROUP. \u00DB\u00DD";

	private Process server;
	private final List<String> serverOutput = Collections.synchronizedList(new ArrayList<String>());
	private GSJC gsjc;
	private Console console;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
		if (gsjc != null)
			((Window) gsjc.getParent()).dispose();
	}

	// startServer - starts the stand-in for alice, secret, WORKGROUP and gives its port
	private int startServer(String strEncrypted, String strKey) throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ConsoleServer", "0", strEncrypted, strKey,
				"alice", "secret", "WORKGROUP").redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String strListening = reader.readLine();
		new Thread(() -> {
			try {
				for (String strLine; (strLine = reader.readLine()) != null;)
					serverOutput.add(strLine);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return Integer.parseInt(strListening.substring(strListening.lastIndexOf(' ') + 1));
	}

	private void startClient(boolean bApplet, int nPort, String... strParams) throws Exception {
		List<String> args = new ArrayList<String>();
		args.add("host=localhost");
		args.add("port=" + nPort);
		Collections.addAll(args, strParams);
		if (bApplet)
			AppletHost.main(args.toArray(new String[0]));
		else
			GSJC.main(args.toArray(new String[0]));
		gsjc = GSJC.thisInstance;
		console = (Console) gsjc.getComponent(0);
	}

	private static void waitFor(String strWhat, BooleanSupplier condition) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + strWhat, System.currentTimeMillis() < lEnd);
			Thread.sleep(50);
		}
	}

	// consoleField - a private field of the console, such as its caption
	private Object consoleField(String strName) {
		try {
			Field field = Console.class.getDeclaredField(strName);
			field.setAccessible(true);
			return field.get(console);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private String row(int nRow) {
		StringBuffer strRow = new StringBuffer();
		for (int c = 0; c < console.getColumns(); c++)
			strRow.append(console.getChar(c, nRow));
		return strRow.toString().trim();
	}

	private void waitForRow(int nRow, String strText) throws InterruptedException {
		waitFor("row " + nRow + " <" + strText + ">", () -> row(nRow).equals(strText));
	}

	private void waitForServer(String strLine) throws InterruptedException {
		waitFor("server output <" + strLine + ">", () -> serverOutput.contains(strLine));
	}

	private void key(int nId, int nKeyCode, char c) {
		key(nId, 0, nKeyCode, c);
	}

	private void key(int nId, int nModifiers, int nKeyCode, char c) {
		console.dispatchEvent(new KeyEvent(console, nId, System.currentTimeMillis(), nModifiers, nKeyCode, c));
	}

	private void type(String strText) {
		for (char c : strText.toCharArray()) {
			int nKeyCode = (c == '\n') ? KeyEvent.VK_ENTER : (c == '\b') ? KeyEvent.VK_BACK_SPACE
					: KeyEvent.getExtendedKeyCodeForChar(c);
			key(KeyEvent.KEY_PRESSED, nKeyCode, c);
			key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
			key(KeyEvent.KEY_RELEASED, nKeyCode, c);
		}
	}

	// logonWaits - whether Logon waits on its Telnet, the console's key listener, for an answer
	private boolean logonWaits() {
		for (KeyListener listener : console.getKeyListeners())
			for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
				if (listener instanceof Telnet && info.getThreadState() == Thread.State.WAITING && info.getLockInfo() != null
						&& info.getLockInfo().getIdentityHashCode() == System.identityHashCode(listener))
					return true;
		return false;
	}

	// answerPrompt - once the prompt shows and Logon waits for the answer, types it
	private void answerPrompt(int nRow, String strPrompt, String strText) throws InterruptedException {
		waitForRow(nRow, strPrompt);
		waitFor("the logon to wait", this::logonWaits);
		type(strText);
	}

	// startSession - waits for the screen and for the first heart-beat, sent once Writer listens
	private void startSession() throws InterruptedException {
		waitForRow(0, BANNER);
		waitForServer("Heart-beats: 1");
	}

	@Test
	public void logonWithParametersAt128BitsThenHeartBeatsKeysTitleAndMouseAtTheTopLeft() throws Exception {
		startClient(false, startServer("true", "128"), "user=alice", "password=secret", "domain=WORKGROUP", "HBTime=1",
				"topLeftLocation=true");
		startSession();
		assertTrue(serverOutput.contains("User: alice"));
		assertTrue(serverOutput.contains("Domain: WORKGROUP"));
		assertTrue(serverOutput.contains("Heart-beat interval: 1"));
		waitForServer("Heart-beats: 2");

		type("title Remote onf\be\n");
		waitForRow(3, "C:\\>title Remote one");
		waitForRow(4, "C:\\>");
		assertEquals(new Dimension(4, 4), console.getCursorPos());
		waitFor("the title", () -> "Remote one".equals(consoleField("strCaption")));

		// a Tab, a mapped key and a modifier, each sent as its key-down record
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_TAB, '\t');
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, '\u007f');
		key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, '\u0003');
		waitForServer("Key: virtual key 0x09, character 0x09, control keys 0x00");
		waitForServer("Key: virtual key 0x2E, character 0x00, control keys 0x00");
		waitForServer("Key: virtual key 0x43, character 0x03, control keys 0x08");

		// the last pixel of cell (12, 4) of the screen right inside the border
		Dimension cell = console.getCharSize();
		Insets insets = console.getInsets();
		console.dispatchEvent(new MouseEvent(console, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, insets.left + 13 * cell.width - 1, insets.top + 5 * cell.height - 1, 1,
				false, MouseEvent.BUTTON1));
		waitForRow(24, "Mouse: column 12, row 4, buttons 1, flags 0");
	}

	@Test
	public void appletTakesItsParametersCodeBaseAndImagesFromTheHost() throws Exception {
		startClient(true, startServer("true", "128"), "MSDOSFrame=true", "user=alice", "password=secret",
				"domain=WORKGROUP");
		startSession();
		waitFor("the title", () -> "Stand-in console".equals(consoleField("strCaption")));
		waitFor("the frame images", () -> ((Image) consoleField("imgMSDOS")).getHeight(null) == 18
				&& ((Image) consoleField("imgButtons")).getWidth(null) == 52);
	}

	@Test
	public void typedLogonAt40BitsThenMouseAndAPlainLine() throws Exception {
		startClient(false, startServer("true", "40"), "encryption=40");
		answerPrompt(2, "Login:", "alice");
		assertEquals("Login: alice", row(2));
		type("\n");
		answerPrompt(3, "Password:", "secrex\b");
		assertEquals("Password: *****", row(3));
		type("t\n");
		answerPrompt(4, "Domain:", "WORKGROUP\n");
		startSession();

		// the middle of cell (10, 5) of the screen centred in the console
		Dimension cell = console.getCharSize();
		int x = (console.getWidth() - console.getDisplaySize().width) / 2 + 10 * cell.width + cell.width / 2;
		int y = (console.getHeight() - console.getDisplaySize().height) / 2 + 5 * cell.height + cell.height / 2;
		console.dispatchEvent(new MouseEvent(console, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		waitForRow(24, "Mouse: column 10, row 5, buttons 1, flags 0");

		// box: a row without runs, so sent uncompressed
		type("box\n");
		waitFor("the box row", () -> console.getChar(79, 4) == 0xB0 + 79 % 48);
		for (int c = 0; c < 80; c++) {
			assertEquals(0xB0 + c % 48, console.getChar(c, 4));
			assertEquals(0x09 + c % 7, console.getAttributes(c, 4));
		}
	}

	@Test
	public void plainSessionPrintsThroughPrintCommandAndRefusesFileTransfers() throws Exception {
		File filePrinted = new File("printed.txt");
		filePrinted.delete();
		startClient(false, startServer("false", "none"), "encryption=none", "user=alice", "password=secret",
				"domain=WORKGROUP", "printCommand=cp ??? printed.txt");
		startSession();

		type("cancel\nprint hello\n");
		waitFor("the printed file", () -> filePrinted.length() == 7);
		assertEquals("hello\r\n", new String(Files.readAllBytes(filePrinted.toPath())));

		type("put a.txt\nget b.txt\n");
		waitForServer("Client notification: File transfer to GS Java Client not implemented.");
		waitForServer("Client notification: File transfer from GS Java Client not implemented.");
	}

	@Test
	public void failedLogonAndEmptyUserNameConnectAgain() throws Exception {
		startClient(false, startServer("true", "128"), "user=alice", "password=wrong", "domain=WORKGROUP");
		waitForServer("Logon failed");
		waitForServer("Connection 2");
		// the parameters served once, so the user name is asked for
		answerPrompt(2, "Login:", "\n");
		waitForServer("Connection closed before the logon");
		waitForServer("Connection 3");
		waitForRow(2, "Login:");
	}

	@Test
	public void aPasswordTypedAheadOfItsPromptIsTakenForIt() throws Exception {
		try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			startClient(false, serverSocket.getLocalPort());
			try (Socket socket = serverSocket.accept()) {
				socket.getOutputStream().write("Login:".getBytes());
				answerPrompt(0, "Login:", "alice\n");
				while (socket.getInputStream().read() != '\n')
					;
				// the keys of the password are sent, in their own thread, before its prompt
				Thread keys = new Thread(() -> type("secret\n"));
				keys.start();
				waitFor("the keys", () -> keys.getState() == Thread.State.BLOCKED || !keys.isAlive());
				socket.getOutputStream().write("\r\nPassword:".getBytes());
				waitForRow(1, "Password: ******");
				assertEquals("Login: alice", row(0));
			}
		}
	}
}

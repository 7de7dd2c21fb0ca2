// Stand-in for the Windows console server that GSJC connects to, which this machine lacks.
// It listens on loopback, logs one user on as Telnet expects, then serves an 80x25 screen
// with a prompt line and a command for each screen message type (title, bell, print, cancel,
// put, get, box, exit); mouse records are shown on the bottom row. Its cryptography is done
// with the JDK alone (MD5 and ARCFOUR). It writes what it decoded on its standard output.
//   java -cp target/classes ConsoleServer PORT ENCRYPTED KEY USER PASSWORD DOMAIN
// PORT 0 takes a free one; ENCRYPTED is the flag it reports (true or false); KEY is the
// key strength, matching the client's encryption parameter (128, 40 or none).
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ConsoleServer extends Thread {
	private static final int WIDTH = 80;
	private static final int HEIGHT = 25;
	// Screen message types, as Reader reads them
	private static final int TYPE_LINE = 160;
	private static final int TYPE_CURSOR_INFO = 161;
	private static final int TYPE_CURSOR_POS = 162;
	private static final int TYPE_BUF_SIZE = 163;
	private static final int TYPE_PRINT_BEGIN = 165;
	private static final int TYPE_PRINT_COMMIT = 166;
	private static final int TYPE_PRINT_DATA = 167;
	private static final int TYPE_PRINT_CANCEL = 168;
	private static final int TYPE_BELL = 169;
	private static final int TYPE_CONSOLE_TITLE = 170;
	private static final int TYPE_FILE_XFER_BEGIN = 171;
	private static final int TYPE_FILE_XFER_GET_BEGIN = 175;
	// The compression marker; the client's file transfer notification starts with it too
	private static final int MARKER = 0xDE;
	private static final int MSGID_INPUT = 0xDD;
	private static final int S_INPUT_RECORD = 20;
	private static final String PROMPT = "C:\\>";

	private static boolean bEncrypted;
	private static String strKey, strUser, strPassword, strDomain;
	private static int nConnections;

	private Socket socket;
	private DataInputStream is;
	private OutputStream os;
	private Cipher cipherScreen, cipherInput;
	private byte[][] byScreen = new byte[HEIGHT][2 * WIDTH];
	private int nRow;
	private StringBuffer strLine = new StringBuffer();
	private int nHeartBeats;

	public static void main(String[] args) throws Exception {
		bEncrypted = Boolean.valueOf(args[1]).booleanValue();
		strKey = args[2];
		strUser = args[3];
		strPassword = args[4];
		strDomain = args[5];
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
		System.out.println("Listening on port " + server.getLocalPort());
		while (true)
			new ConsoleServer(server.accept()).start();
	}

	ConsoleServer(Socket socket) throws IOException {
		this.socket = socket;
		is = new DataInputStream(socket.getInputStream());
		os = socket.getOutputStream();
	}

	public void run() {
		System.out.println("Connection " + (++nConnections));
		try {
			if (logon())
				serve();
		} catch (Exception e) {
			System.out.println("Connection closed: " + e);
		}
		try {
			socket.close();
		} catch (IOException e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
		}
	}

	// cipher - RC4 keyed with the MD5 digest of the key data, as the client keys it
	private Cipher cipher(byte[] byKeyData) throws Exception {
		if (strKey.equals("none"))
			return null;
		byte[] byDigest = MessageDigest.getInstance("MD5").digest(byKeyData);
		if (strKey.equals("40"))
			Arrays.fill(byDigest, 5, 16, (byte) 0);
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(byDigest, "ARCFOUR"));
		return cipher;
	}

	private static byte[] crypt(Cipher cipher, byte[] byData) {
		return (cipher == null || byData.length == 0) ? byData : cipher.update(byData);
	}

	// readLine - the bytes up to '\n'; the hex text of a logon answer decoded
	private byte[] readLine(boolean bHex) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = is.read()) != '\n') {
			if (b < 0)
				throw new IOException("end of stream during the logon");
			line.write(b);
		}
		byte[] byLine = line.toByteArray();
		if (!bHex)
			return byLine;
		byte[] byBin = new byte[byLine.length / 2];
		for (int i = 0; i < byBin.length; i++)
			byBin[i] = (byte) Integer.parseInt(new String(byLine, 2 * i, 2), 16);
		return byBin;
	}

	private boolean logon() throws Exception {
		os.write("GSJC stand-in console server\r\n\r\nLogin:".getBytes());
		int nFirst = is.read();
		if (nFirst < 0) {
			System.out.println("Connection closed before the logon");
			return false;
		}
		String strName = (char) (nFirst & 0x7F)
				+ new String(crypt(cipher(GS_Crypt.LRAENC_LOGON_KEY), readLine(true)));
		byte[] byMangler = (byte[]) GS_Crypt.LRAENC_LOGON_KEY.clone();
		byte[] byName = strName.getBytes();
		System.arraycopy(byName, 0, byMangler, GS_Crypt.LRAENC_LOGONNAME_POS, byName.length);

		os.write("\r\nPassword:".getBytes());
		String strPass = new String(crypt(cipher(byMangler), readLine(true)));
		os.write("\r\nDomain:".getBytes());
		String strDom = new String(crypt(cipher(byMangler), readLine(true)));
		String strHBTime = new String(readLine(false)).trim();
		System.out.println("User: " + strName);
		System.out.println("Domain: " + strDom);
		System.out.println("Heart-beat interval: " + strHBTime);

		if (!strName.equals(strUser) || !strPass.equals(strPassword) || !strDom.equals(strDomain)) {
			System.out.println("Logon failed");
			os.write("\r\nLogon failed.\r\n".getBytes());
			return false;
		}
		System.out.println("Logon succeeded");

		// The parameter block: byte 0, its size in bytes 1 to 4, the encrypted-session flag in byte 13
		byte[] byParms = new byte[16];
		byParms[1] = (byte) byParms.length;
		byParms[13] = (byte) (bEncrypted ? 1 : 0);
		os.write(byParms);
		if (bEncrypted) {
			cipherScreen = cipher(byMangler);
			cipherInput = cipher(GS_Crypt.LRAENC_LOGON_KEY);
		}
		return true;
	}

	private void serve() throws Exception {
		send(new byte[] { (byte) TYPE_BUF_SIZE }, WIDTH, 2, HEIGHT, 2);
		sendText(TYPE_CONSOLE_TITLE, "Stand-in console");
		send(new byte[] { (byte) TYPE_CURSOR_INFO }, 25, 4, 1, 4);
		for (int i = 0; i < HEIGHT; i++)
			putLine(i, "", 0x07);
		putLine(0, "\u00DE\u00DB Logged on as " + strUser + " in " + strDomain + ". \u00DB\u00DD", 0x0F);
		putLine(1, "Commands: title TEXT, bell, print TEXT, cancel, put NAME, get NAME, box, exit.", 0x07);
		nRow = 3;
		putPrompt();

		while (true) {
			int nType = is.read();
			if (nType < 0) {
				System.out.println("Connection closed by the client");
				return;
			}
			int nLen = is.read() + 256 * is.read();
			byte[] byData = new byte[nLen];
			is.readFully(byData);
			if (nType == MARKER) {
				// The client's file transfer notification: five bytes, then its text up to a NUL
				int nEnd = 5;
				while (nEnd < nLen && byData[nEnd] != 0)
					nEnd++;
				System.out.println("Client notification: " + new String(byData, 5, nEnd - 5));
				continue;
			}
			if (nType != MSGID_INPUT || nLen != S_INPUT_RECORD)
				throw new IOException("unknown message " + nType);
			byte[] byRecord = crypt(cipherInput, byData);
			if (byRecord[0] == 0) {
				System.out.println("Heart-beats: " + (++nHeartBeats));
			} else if (byRecord[0] == 1 && byRecord[4] == 1) {
				char c = (char) (byRecord[14] & 0xFF);
				if (c < ' ' || c >= 0x7F)
					System.out.printf("Key: virtual key 0x%02X, character 0x%02X, control keys 0x%02X%n",
							word(byRecord, 10), (int) c, byRecord[16]);
				if (!key(c))
					return;
			} else if (byRecord[0] == 2) {
				putLine(HEIGHT - 1, "Mouse: column " + word(byRecord, 4) + ", row " + word(byRecord, 6)
						+ ", buttons " + byRecord[8] + ", flags " + byRecord[16], 0x70);
			}
		}
	}

	private static int word(byte[] b, int nPos) {
		return (b[nPos] & 0xFF) + 256 * (b[nPos + 1] & 0xFF);
	}

	// key - a key-down record with a character; false ends the session
	private boolean key(char c) throws Exception {
		if (c == '\b' && strLine.length() > 0)
			strLine.setLength(strLine.length() - 1);
		else if (c >= ' ' && c < 0x7F && strLine.length() < WIDTH - PROMPT.length() - 1)
			strLine.append(c);
		else if (c == '\r') {
			String strCommand = strLine.toString().trim();
			strLine.setLength(0);
			nextRow();
			if (!command(strCommand))
				return false;
		} else
			return true;
		putPrompt();
		return true;
	}

	private boolean command(String strCommand) throws Exception {
		int nSpace = strCommand.indexOf(' ');
		String strVerb = (nSpace < 0) ? strCommand : strCommand.substring(0, nSpace);
		String strArg = (nSpace < 0) ? "" : strCommand.substring(nSpace + 1);
		if (strVerb.equals("title"))
			sendText(TYPE_CONSOLE_TITLE, strArg);
		else if (strVerb.equals("bell"))
			send(new byte[] { (byte) TYPE_BELL });
		else if (strVerb.equals("print") || strVerb.equals("cancel")) {
			send(new byte[] { (byte) TYPE_PRINT_BEGIN }, 0, 4);
			if (strVerb.equals("cancel"))
				send(new byte[] { (byte) TYPE_PRINT_CANCEL });
			else {
				byte[] byText = (strArg + "\r\n").getBytes();
				send(new byte[] { (byte) TYPE_PRINT_DATA }, byText.length, 4);
				send(byText);
				send(new byte[] { (byte) TYPE_PRINT_COMMIT });
			}
		} else if (strVerb.equals("put") || strVerb.equals("get")) {
			sendText(strVerb.equals("put") ? TYPE_FILE_XFER_BEGIN : TYPE_FILE_XFER_GET_BEGIN, strArg);
		} else if (strVerb.equals("box")) {
			// the characters 0xB0 to 0xDF over the whole row, in colours
			for (int i = 0; i < WIDTH; i++) {
				byScreen[nRow][i] = (byte) (0xB0 + i % 48);
				byScreen[nRow][WIDTH + i] = (byte) (0x09 + i % 7);
			}
			sendLine(nRow);
			nextRow();
		} else if (strVerb.equals("exit"))
			return false;
		else if (strVerb.length() > 0) {
			putLine(nRow, "'" + strVerb + "' is not recognized as a command.", 0x07);
			nextRow();
		}
		return true;
	}

	// nextRow - moves to the next row, scrolling the rows above the bottom one
	private void nextRow() throws IOException {
		if (nRow < HEIGHT - 2) {
			nRow++;
			return;
		}
		for (int i = 0; i < HEIGHT - 2; i++) {
			byScreen[i] = byScreen[i + 1];
			sendLine(i);
		}
		byScreen[HEIGHT - 2] = new byte[2 * WIDTH];
	}

	private void putPrompt() throws IOException {
		putLine(nRow, PROMPT + strLine, 0x07);
		send(new byte[] { (byte) TYPE_CURSOR_POS }, PROMPT.length() + strLine.length(), 2, nRow, 2);
	}

	// putLine - sets a row to the text, padded with blanks, and sends it
	private void putLine(int nLine, String strText, int nAttributes) throws IOException {
		for (int i = 0; i < WIDTH; i++) {
			byScreen[nLine][i] = (byte) (i < strText.length() ? strText.charAt(i) : ' ');
			byScreen[nLine][WIDTH + i] = (byte) nAttributes;
		}
		sendLine(nLine);
	}

	// sendLine - a LINE message: characters then attributes, compressed when that is shorter
	private void sendLine(int nLine) throws IOException {
		byte[] byRaw = byScreen[nLine];
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		for (int i = 0; i < byRaw.length;) {
			int nRun = 1;
			while (i + nRun < byRaw.length && byRaw[i + nRun] == byRaw[i])
				nRun++;
			// a count whose low byte is the marker would read as a literal marker
			if ((nRun & 0xFF) == MARKER)
				nRun--;
			if (nRun >= 4) {
				compressed.write(MARKER);
				compressed.write(nRun & 0xFF);
				compressed.write(nRun >> 8);
				compressed.write(byRaw[i]);
			} else {
				nRun = 1;
				compressed.write(byRaw[i]);
				if ((byRaw[i] & 0xFF) == MARKER)
					compressed.write(MARKER);
			}
			i += nRun;
		}
		boolean bCompress = compressed.size() < byRaw.length;
		byte[] byPayload = bCompress ? compressed.toByteArray() : byRaw;
		send(new byte[] { (byte) TYPE_LINE, (byte) (bCompress ? 1 : 0) }, nLine, 2, byPayload.length, 2);
		send(crypt(cipherScreen, byPayload));
	}

	// sendText - a message whose field is a text of 257 bytes, NUL-padded: a title or a file name
	private void sendText(int nType, String strText) throws IOException {
		send(new byte[] { (byte) nType });
		send(Arrays.copyOf(strText.getBytes(), 257));
	}

	// send - a message head followed by little-endian numbers, each a value and its size in bytes
	private void send(byte[] byHead, int... nValueSize) throws IOException {
		os.write(byHead);
		for (int i = 0; i < nValueSize.length; i += 2)
			for (int j = 0; j < nValueSize[i + 1]; j++)
				os.write(nValueSize[i] >> (8 * j));
	}
}

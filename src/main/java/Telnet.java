/*
 * Runs the interactive login over the socket and listens to the console's keys so the user can
 * type missing values. Logon first reads up to the login prompt. For the user, password and domain
 * it either takes a parameter or blocks in wait until keyPressed sees Enter and calls notify.
 * Meanwhile keyTyped collects and echoes characters in strInputBuf. Each value is mangled with
 * GS_Crypt, converted to ASCII and sent with a newline, and the heart-beat interval follows.
 * ReadParms then reads the host's parameter block and records whether the session is encrypted.
 */
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Telnet implements KeyListener {
	String strUser;
	String strPassword;
	String strDomain;
	/**
	 * Characters typed for the current prompt; Logon reads it after each wait and resets it before
	 * the next prompt.
	 */
	StringBuffer strInputBuf = new StringBuffer();
	/**
	 * Column where the next echoed character goes, set just past the prompt text by the prompt
	 * readers.
	 */
	int nInputPos;
	/**
	 * Heart-beat interval sent after the domain; it stays 30 unless the HBTime parameter decodes.
	 */
	Integer nHBTime = new Integer(30);

	/**
	 * While true, typed characters echo as '*'; Enter clears it.
	 */
	boolean bPassword = false;
	private InputStream is;
	private OutputStream os;
	Console term;
	/**
	 * Console row used for echo and prompt text; it advances on each carriage return from the
	 * host.
	 */
	int nLine = 0;

	/**
	 * Reads strDomain as set by Logon, so it is called after the logon has run.
	 */
	public String getDomain() {

		// If we don't know the domain, use the local machine domain.
		if (strDomain.length() == 0) {
			return ".";
		}

		return strDomain;
	}

	/**
	 * Appends each character and echoes it at the input position. Enter and backspace also arrive
	 * here but are left to keyPressed, so each acts once.
	 */
	public void keyTyped(KeyEvent ke) {
		char cCharCode = ke.getKeyChar();

		// Ignore carriage returns.
		if (cCharCode == '\r')
			return;

		// Tab is consumed, so it is neither recorded nor echoed.
		if (cCharCode == '\t') {
			ke.consume();
			return;
		} else if (cCharCode == '\n' || cCharCode == '\b') // newline and backspace are handled in keyPressed
			return;

		// Save input characters
		strInputBuf.append(cCharCode);

		// Echo locally
		if (bPassword)
			term.putChar(nInputPos, nLine, '*', 0x07);
		else
			term.putChar(nInputPos, nLine, cCharCode, 0x07);
		nInputPos++;

		term.setCursorPos(nInputPos, nLine);
		term.redraw();
	}

	/**
	 * Synchronized because notify needs the monitor that Logon holds while it waits; Enter wakes
	 * the waiting Logon, which then reads strInputBuf.
	 */
	public synchronized void keyPressed(KeyEvent ke) {
		char cCharCode = ke.getKeyChar();

		// Ignore carriage returns.
		if (cCharCode == '\r')
			return;

		if (cCharCode == '\t')
			ke.consume();
		else if (cCharCode == '\n') {
			// Stop hiding password, if it is
			if (bPassword)
				bPassword = false;

			// Wake up stalled thread
			notify();
			return;
		} else if (cCharCode == '\b') {
			// Remove last character typed from internal buffer
			int nCurLen = strInputBuf.length();

			// Backspace on an empty buffer does nothing, which keeps nInputPos from moving left of
			// the prompt.
			if (nCurLen == 0)
				return;

			nInputPos--;
			strInputBuf.setLength(nCurLen - 1);

			// Blank out last character of locally echoed buffer
			term.putChar(nInputPos, nLine, ' ', 0x07);

			term.setCursorPos(nInputPos, nLine);
			term.redraw();

			return;
		}
	}

	/**
	 * Reads the host's parameter block byte by byte. Bytes 1 to 4 hold its total size
	 * little-endian, and reading stops once that many bytes, counting byte 0, are in: a size of 20
	 * stops after byte 19.
	 */
	boolean ReadParms() throws IOException {

		int nPos = 0;
		byte[] b = new byte[1];
		int nCnt;
		int nSize = 0;

		while ((nCnt = is.read(b)) != 0) {
			if (nCnt == -1) {
				System.err.println("Connection closed by the server.");
				return false;
			}

			if (nPos == 1)
				nSize = b[0] & 0xFF;
			if (nPos == 2)
				nSize += 256 * (b[0] & 0xFF);
			if (nPos == 3)
				nSize += 256 * 256 * (b[0] & 0xFF);
			if (nPos == 4)
				nSize += 256 * 256 * 256 * (b[0] & 0xFF);

			// The size is compared only once all four size bytes have been read.
			if (++nPos > 4) {
				if (nPos == nSize)
					break;
			}

			// nPos has already been incremented, so this tests byte 13 of the block; a nonzero
			// value means an encrypted session.
			if (nPos == 14) {
				Boolean bEncryptedSession = new Boolean(b[0] != 0);
				GSJC.thisInstance.putParameter("encryptedSession",
						bEncryptedSession.toString());
				System.out.println("Encrypted session set to <"
						+ bEncryptedSession.toString() + "> by the host.");
			}
		}

		return true;
	}

	/**
	 * Copies host text to the console until a ':' ends the prompt.
	 */
	boolean WaitForPrompt() throws IOException {

		int nSkipCnt = 0;
		int nPos = 0;
		byte[] b = new byte[1];
		int nCnt;
		StringBuffer strText = new StringBuffer();

		while ((nCnt = is.read(b)) == 1) {
			if (nCnt == 0) {
				System.err.println("Connection closed by the server.");
				return false;
			}

			if (nSkipCnt > 0) {
				nSkipCnt--;
				continue;
			}

			// A 0xFF byte (-1 as a signed byte) is dropped together with the two bytes after it,
			// so none of them reach the screen.
			if (b[0] == -1) {
				nSkipCnt = 2;
				continue;
			}

			if (b[0] != '\n' && b[0] != '\r') {
				strText.append((char) b[0]);
				nPos++;
			}

			// A carriage return draws the collected text at the start of the current row and moves
			// to the next row; newline bytes are ignored.
			if (b[0] == '\r') {
				if (strText.length() > 0) {
					term.putString(0, nLine, strText.toString(), 0x07);
					term.redraw();
					strText = new StringBuffer("");
				}
				nLine++;
			}

			if (b[0] == ':') {
				if (strText.length() > 0) {
					term.putString(0, nLine, strText.toString(), 0x07);
					// The text includes the colon, so the cursor lands one column past it: the
					// 9-character "Password:" puts input at column 10.
					nInputPos = strText.length() + 1;
					term.setCursorPos(nInputPos, nLine);
					term.redraw();
					strText = new StringBuffer("");
				}
				break;
			}
		}

		return true;
	}

	public String getUser() {
		return strUser;
	}

	/**
	 * Same as WaitForPrompt, except a ':' ends the prompt only right after an 'n', so other colons
	 * in banner text do not stop it.
	 */
	boolean WaitForLoginPrompt() throws IOException {

		int nSkipCnt = 0;
		int nPos = 0;
		byte[] b = new byte[1];
		byte[] bPrev = new byte[1];
		int nCnt;
		StringBuffer strText = new StringBuffer();
		bPrev[0] = 0;

		while ((nCnt = is.read(b)) == 1) {
			if (nCnt == 0) {
				System.err.println("Connection closed by the server.");
				return false;
			}

			if (nSkipCnt > 0) {
				nSkipCnt--;
				continue;
			}

			if (b[0] == -1) {
				nSkipCnt = 2;
				continue;
			}

			if (b[0] != '\n' && b[0] != '\r') {
				strText.append((char) b[0]);
				nPos++;
			}

			if (b[0] == '\r') {
				if (strText.length() > 0) {
					term.putString(0, nLine, strText.toString(), 0x07);
					term.redraw();
					strText = new StringBuffer("");
				}
				nLine++;
			}

			if (b[0] == ':' && bPrev[0] == 'n') {
				if (strText.length() > 0) {
					term.putString(0, nLine, strText.toString(), 0x07);
					nInputPos = strText.length() + 1;
					term.setCursorPos(nInputPos, nLine);
					term.redraw();
					strText = new StringBuffer("");
				}
				break;
			}

			bPrev[0] = b[0];
		}

		return true;
	}

	public void keyReleased(KeyEvent ke) {
	}

	/**
	 * Synchronized so that wait releases the monitor to keyPressed. It returns false on an empty
	 * user name, an interrupted wait or a failed write, and the early-return paths remove the key
	 * listener first.
	 */
	synchronized boolean Logon(Socket socket, Console t) throws IOException {
		term = t;

		is = socket.getInputStream();
		os = socket.getOutputStream();

		// Log callbacks on the console window
		term.addKeyListener(this);
		term.requestFocus();

		strUser = GSJC.thisInstance.getParameter("user");
		String strHBTime = GSJC.thisInstance.getParameter("HBTime");
		if (strHBTime != null) {
			try {
				// Integer.decode also accepts hex such as 0x1E; a value that fails to decode keeps
				// the default of 30.
				nHBTime = Integer.decode(strHBTime);
			} catch (Exception e) {
				System.err.println("\nException occured:");
				e.printStackTrace();
			}
		}

		// The login prompt is consumed before any input is sent.
		WaitForLoginPrompt();

		// With no user parameter, block until Enter while typed characters collect in strInputBuf.
		if (strUser == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				System.err.println("\nException occured:");
				e.printStackTrace();
				t.removeKeyListener(this);
				return false;
			}

			strUser = strInputBuf.toString();
		} else {
			if (GSJC.thisInstance.bStandAlone)
				GSJC.thisInstance.putParameter("user", null);
		}

		byte[] baUser = new byte[256];
		if (strUser.length() == 0) {
			t.removeKeyListener(this);
			return false;
		}

		byte[] baUserOriginal = strUser.getBytes();

		// byMangler gets the logon key with the user name bytes written at LRAENC_LOGONNAME_POS;
		// the password, domain and Reader's session key are prepared from it.
		System.arraycopy(GS_Crypt.LRAENC_LOGON_KEY, 0,
				GSJC.thisInstance.byMangler, 0, GS_Crypt.S_LRAENC_LOGON_KEY);
		System.arraycopy(baUserOriginal, 0, GSJC.thisInstance.byMangler,
				GS_Crypt.LRAENC_LOGONNAME_POS, baUserOriginal.length);

		GS_Crypt gsc;

		try {
			gsc = (GS_Crypt) GSJC.thisInstance.classGS_Crypt.newInstance();
		} catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			t.removeKeyListener(this);
			return false;
		}

		gsc.gscPrepareKey(GS_Crypt.LRAENC_LOGON_KEY,
				GS_Crypt.S_LRAENC_LOGON_KEY);

		// The first user byte is sent as is with its high bit set. The remaining n-1 bytes are
		// mangled with the plain logon key and expanded to 2(n-1) ASCII bytes.
		byte[] baUserBeforeEnc = new byte[baUserOriginal.length - 1];
		byte[] baUserAfterEnc = new byte[baUserOriginal.length - 1];
		byte[] baUserAfterB2A = new byte[(baUserOriginal.length - 1) * 2];

		System.arraycopy(baUserOriginal, 1, baUserBeforeEnc, 0,
				baUserOriginal.length - 1);
		gsc.gscMangle(baUserBeforeEnc, baUserOriginal.length - 1, true,
				baUserAfterEnc);
		GS_Crypt.gscBinToASCII(baUserAfterEnc, baUserOriginal.length - 1,
				baUserAfterB2A);
		baUser[0] = baUserOriginal[0];
		baUser[0] |= 0x80;
		System.arraycopy(baUserAfterB2A, 0, baUser, 1,
				(baUserOriginal.length - 1) * 2);

		int i = baUserOriginal.length;

		// Example: "bob" gives the flagged 'b', four ASCII bytes and '\n', which are the 6 = 3*2
		// bytes written; the trailing zero is not sent.
		baUser[1 + (i - 1) * 2] = '\n';
		baUser[1 + (i - 1) * 2 + 1] = 0;

		try {
			os.write(baUser, 0, baUserOriginal.length * 2);
		} catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			t.removeKeyListener(this);
			return false;
		}

		WaitForPrompt();

		// Get the password if we don't already have it.
		strInputBuf = new StringBuffer("");

		strPassword = GSJC.thisInstance.getParameter("password");
		// The password uses the same take-parameter-or-wait step as the user name, with bPassword
		// making the echo show '*'.
		if (strPassword == null) {
			bPassword = true;

			try {
				wait();
			} catch (InterruptedException e) {
				System.err.println("\nException occured:");
				e.printStackTrace();
				t.removeKeyListener(this);
				return false;
			}

			strPassword = strInputBuf.toString();
		} else {
			if (GSJC.thisInstance.bStandAlone)
				GSJC.thisInstance.putParameter("password", null);
		}

		// From here on the key is prepared from byMangler rather than from the plain logon key.
		gsc.gscPrepareKey(GSJC.thisInstance.byMangler,
				GS_Crypt.S_LRAENC_LOGON_KEY);

		byte[] baPassword = new byte[256];
		byte[] baEncPassword = new byte[256];
		byte[] baPasswordOriginal = strPassword.getBytes();

		gsc.gscMangle(baPasswordOriginal, baPasswordOriginal.length, true,
				baEncPassword);
		GS_Crypt.gscBinToASCII(baEncPassword, baPasswordOriginal.length,
				baPassword);

		i = baPasswordOriginal.length;
		// The password is written as 2n ASCII bytes plus '\n', without the zero, so "pw" sends 5
		// bytes.
		baPassword[i * 2] = '\n';
		baPassword[i * 2 + 1] = 0;

		try {
			os.write(baPassword, 0, baPasswordOriginal.length * 2 + 1);
		} catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			t.removeKeyListener(this);
			return false;
		}

		WaitForPrompt();
		strInputBuf = new StringBuffer("");

		strDomain = GSJC.thisInstance.getParameter("domain");
		if (strDomain == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				System.err.println("\nException occured:");
				e.printStackTrace();
				t.removeKeyListener(this);
				return false;
			}

			strDomain = strInputBuf.toString();
		} else {
			if (GSJC.thisInstance.bStandAlone)
				GSJC.thisInstance.putParameter("domain", null);
		}

		// Don't trap keys while processing the login
		t.removeKeyListener(this);

		gsc.gscPrepareKey(GSJC.thisInstance.byMangler,
				GS_Crypt.S_LRAENC_LOGON_KEY);

		byte[] baDomain = new byte[256];
		byte[] baDomainOriginal = strDomain.getBytes();
		byte[] baEncDomain = new byte[256];
		gsc.gscMangle(baDomainOriginal, baDomainOriginal.length, true,
				baEncDomain);
		GS_Crypt.gscBinToASCII(baEncDomain, baDomainOriginal.length, baDomain);

		// An empty domain sends only '\n', and getDomain later reports it as ".".
		i = baDomainOriginal.length;
		baDomain[i * 2] = '\n';
		baDomain[i * 2 + 1] = 0;
		try {
			os.write(baDomain, 0, baDomainOriginal.length * 2 + 1);
		} catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			return false;
		}

		// Send the heart-beat interval
		byte[] baHBTime = new byte[256];
		// The interval goes as decimal text followed by CR LF: 30 sends "30\r\n", with i ending at
		// 2, so i + 2 = 4 bytes are written.
		byte[] baHBTimeOriginal = nHBTime.toString().getBytes();

		for (i = 0; i < nHBTime.toString().length(); i++)
			baHBTime[i] = (baHBTimeOriginal[i]);
		baHBTime[i] = '\r';
		baHBTime[i + 1] = '\n';
		try {
			os.write(baHBTime, 0, i + 2);
		} catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			return false;
		}

		boolean bRet = false;
		try {
			// The parameter read's result becomes the logon's result, and the encryptedSession
			// value it stores is what Reader.run reads.
			bRet = ReadParms();
		} catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			bRet = false;
		}

		return bRet;
	}

}

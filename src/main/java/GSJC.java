import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

// GSJC is the remote-console client: an applet that also runs stand-alone.
// It connects to the console server, logs on through Telnet, then Reader
// draws the server's screen into the Console and Writer sends the keyboard,
// mouse and heart-beat records back.
public class GSJC extends Applet implements Runnable {
	static GSJC thisInstance;

	boolean bStandAlone = false;
	boolean bTopLeftLocation = false;
	boolean bMSDOSFrame = false;
	int nFontStyle = 0;
	byte[] byMangler = new byte[GS_Crypt.S_LRAENC_LOGON_KEY];
	Class classGS_Crypt;

	private Console console;
	private String strHost;
	private int nPort;
	// Parameters put by the program (and, stand-alone, those of the command line)
	private Hashtable htParams = new Hashtable();

	public void init() {
		thisInstance = this;

		strHost = getParameter("host");
		if (strHost == null)
			strHost = getCodeBase().getHost();
		String strPort = getParameter("port");
		nPort = (strPort == null) ? 23 : Integer.parseInt(strPort);
		bTopLeftLocation = Boolean.valueOf(getParameter("topLeftLocation")).booleanValue();
		bMSDOSFrame = Boolean.valueOf(getParameter("MSDOSFrame")).booleanValue();
		String strFontStyle = getParameter("fontStyle");
		if (strFontStyle != null)
			nFontStyle = Integer.parseInt(strFontStyle);

		// Pick the encryption: 128 (default), 40 or none
		String strEncryption = getParameter("encryption");
		if ("none".equals(strEncryption)) {
			classGS_Crypt = GS_NullCrypt.class;
			GS_Crypt.s_bEnabled = false;
		} else {
			classGS_Crypt = GS_CryptixCrypt.class;
			GS_Crypt.s_bEnabled = true;
			if ("40".equals(strEncryption))
				new GS_CryptixCrypt().gscInitUser40();
			else
				new GS_CryptixCrypt().gscInitUser128();
		}

		console = new Console();
		console.setBorder(2, false);
		console.setFocusTraversalKeysEnabled(false);
		setLayout(new BorderLayout());
		add("Center", console);
	}

	public void start() {
		new Thread(this).start();
	}

	// run - connects and logs on; stand-alone it logs on anew when the session ends
	public void run() {
		do {
			Socket socket;
			try {
				socket = new Socket(strHost, nPort);
			} catch (Exception e) {
				System.err.println("\nException occured:");
				e.printStackTrace();
				console.putString(0, 0, "Connection to " + strHost + ":" + nPort + " refused.", 0x07);
				console.redraw();
				return;
			}

			try {
				if (new Telnet().Logon(socket, console)) {
					Reader reader = new Reader(socket, console);
					Writer writer = new Writer(socket, console);
					reader.start();
					writer.start();
					reader.join();
					writer.interrupt();
				}
				socket.close();
			} catch (Exception e) {
				System.err.println("\nException occured:");
				e.printStackTrace();
			}

			console.clearScreen();
			console.setCursorPos(0, 0);
			console.redraw();
		} while (bStandAlone);
	}

	public String getParameter(String strName) {
		String strValue = (String) htParams.get(strName);
		if (strValue != null || bStandAlone)
			return strValue;
		return super.getParameter(strName);
	}

	// putParameter - sets a parameter; null removes it
	public void putParameter(String strName, String strValue) {
		if (strValue == null)
			htParams.remove(strName);
		else
			htParams.put(strName, strValue);
	}

	// getCodeBase - stand-alone, the folder of the jar or of the classes
	public URL getCodeBase() {
		if (!bStandAlone)
			return super.getCodeBase();
		try {
			return new URL(GSJC.class.getProtectionDomain().getCodeSource().getLocation(), ".");
		} catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			return null;
		}
	}

	public Image getImage(URL url, String strName) {
		if (!bStandAlone)
			return super.getImage(url, strName);
		try {
			return Toolkit.getDefaultToolkit().getImage(new URL(url, strName));
		} catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			return null;
		}
	}

	// setCaption - sets the caption of the console and redraws it
	static void setCaption(String strCaption) {
		thisInstance.console.setCaption(strCaption);
		thisInstance.console.redraw();
	}

	// main - the stand-alone start; arguments are name=value parameters
	public static void main(String[] args) {
		GSJC gsjc = new GSJC();
		gsjc.bStandAlone = true;
		for (int i = 0; i < args.length; i++) {
			int nIdx = args[i].indexOf('=');
			if (nIdx > 0)
				gsjc.putParameter(args[i].substring(0, nIdx), args[i].substring(nIdx + 1));
		}
		showInFrame(gsjc, "GSJC");
	}

	// showInFrame - puts the applet in a window of its own, closing which ends the program, then starts it
	public static void showInFrame(Applet applet, String strTitle) {
		Frame frame = new Frame(strTitle);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				System.exit(0);
			}
		});
		frame.add("Center", applet);
		frame.setSize(680, 480);
		applet.init();
		frame.setVisible(true);
		applet.start();
	}
}

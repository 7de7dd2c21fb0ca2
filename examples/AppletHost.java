import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

// AppletHost does a browser's part for the GSJC applet: a Frame holding it, an AppletStub
// whose parameters are the name=value arguments, the code base (the folder of the jar and
// the frame images) and an AppletContext that loads images; then init() and start().
@SuppressWarnings({ "removal", "unchecked" })
public class AppletHost implements AppletStub, AppletContext {
	private Hashtable htParams = new Hashtable();
	private URL urlCodeBase;

	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost();
		for (int i = 0; i < args.length; i++) {
			int nIdx = args[i].indexOf('=');
			if (nIdx > 0)
				host.htParams.put(args[i].substring(0, nIdx), args[i].substring(nIdx + 1));
		}
		host.urlCodeBase = new URL(GSJC.class.getProtectionDomain().getCodeSource().getLocation(), ".");

		GSJC gsjc = new GSJC();
		gsjc.setStub(host);
		GSJC.showInFrame(gsjc, "GSJC applet");
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return urlCodeBase; }
	public URL getCodeBase() { return urlCodeBase; }
	public String getParameter(String strName) { return (String) htParams.get(strName); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String strName) { return null; }
	public Enumeration getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String strTarget) { }
	public void showStatus(String strStatus) { System.out.println(strStatus); }
	public void setStream(String strKey, InputStream stream) { }
	public InputStream getStream(String strKey) { return null; }
	public Iterator getStreamKeys() { return Collections.emptyIterator(); }
}

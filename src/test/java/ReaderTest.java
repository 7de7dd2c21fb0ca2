/*
 * Runs Reader against a loopback server socket that the test writes to directly. It sends one
 * screen whose row carries 260 bytes of text and attributes, more than 255, and checks that each
 * column arrives.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

// Reader on its own, fed by a server that this test plays over loopback
public class ReaderTest {
	@Test
	public void uncompressedLineOfMoreThan255BytesIsReadWhole() throws Exception {
		// Stand-alone, GSJC.getParameter answers from its own table and never asks an applet stub,
		// which is absent here.
		GSJC.thisInstance = new GSJC();
		GSJC.thisInstance.bStandAlone = true;
		Console console = new Console();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket peer = server.accept()) {
			Reader reader = new Reader(socket, console);
			reader.start();
			// a 130 by 2 screen, then row 1 as 130 characters and 130 attributes
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 163, (byte) 130, 0, 2, 0, (byte) 160, 0, 1, 0, 4, 1 });
			for (int i = 0; i < 260; i++)
				out.write(i < 130 ? 'a' + i % 26 : 0x07);
			peer.getOutputStream().write(out.toByteArray());
			// Shutting down the output ends Reader's input, and join gives up after 15 seconds, so
			// the test cannot hang.
			peer.shutdownOutput();
			reader.join(15000);
		}
		assertEquals(130, console.getColumns());
		assertEquals('a', console.getChar(0, 1));
		assertEquals('z', console.getChar(129, 1));
		assertEquals(0x07, console.getAttributes(129, 1));
	}
}

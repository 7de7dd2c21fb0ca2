/*
 * Runs as a thread that reads a stream of typed messages from a socket and applies them to a
 * Console. Each message starts with one type byte, followed by fields read with little-endian
 * helpers. A buffer-size message sets the width and the decode buffer that line messages rely on.
 * Until one arrives nBufferX is 0, so a line message draws no columns. When the encryptedSession
 * parameter is true, line payloads are unmangled by a GS_Crypt keyed from the shared byMangler
 * before they are run-length decoded. Print messages spool to a file that is handed to GS_Print,
 * and file-transfer requests are answered with a fixed notification.
 */
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Reader extends Thread implements Runnable
{

	private BufferedInputStream is;
	private BufferedOutputStream os;
	Console term;

	private final int SCREENXF_TYPE_LINE = 160;
	private final int SCREENXF_TYPE_CURSOR_INFO = 161;
	private final int SCREENXF_TYPE_CURSOR_POS = 162;
	private final int SCREENXF_TYPE_BUF_SIZE = 163;
	private final int SCREENXF_TYPE_BUF_END = 164;
	private final int SCREENXF_TYPE_PRINT_BEGIN = 165;
	private final int SCREENXF_TYPE_PRINT_COMMIT = 166;
	private final int SCREENXF_TYPE_PRINT_DATA = 167;
	private final int SCREENXF_TYPE_PRINT_CANCEL = 168;
	private final int SCREENXF_TYPE_BELL = 169;
	private final int SCREENXF_TYPE_CONSOLE_TITLE = 170;
	private final int SCREENXF_TYPE_FILE_XFER_BEGIN = 171;
	private final int SCREENXF_TYPE_FILE_XFER_COMMIT = 172;
	private final int SCREENXF_TYPE_FILE_XFER_CANCEL = 173;
	private final int SCREENXF_TYPE_FILE_XFER_DATA = 174;
	private final int SCREENXF_TYPE_FILE_XFER_GET_BEGIN = 175;
	private final int SCREENXF_TYPE_FILE_XFER_GET_CANCEL = 176;
	/**
	 * Besides heading the outgoing file-transfer notifications, this byte value is the escape
	 * marker in run-length encoded line payloads.
	 */
	private final byte SCREENXF_MSGID_FILE_XFER_NOTIFICATION = (byte) 0xDE;

	/**
	 * Console title and file-name blocks arrive as this many bytes plus one: a fixed-size block
	 * whose text ends at the first zero byte.
	 */
	private final int S_SCREENXF_MAX_CONSOLE_TITLE_BUF = 256;
	private final int S_SCREENXF_MAX_FILE_NAME = 256;

	private boolean bCompression;
	private int nCurrentRow;
	private int nBytesNeeded;

	/**
	 * Screen width and height in cells from the last buffer-size message; nBufferX sets how many
	 * columns each line message carries.
	 */
	private int nBufferX = 0;
	private int nBufferY = 0;
	/**
	 * Holds one decoded line, nBufferX character bytes followed by nBufferX attribute bytes, which
	 * is why it is sized at twice the width.
	 */
	private byte[] byDecompressedLine = null;

	/**
	 * Printer index and spool stream for the print job in progress; print-begin opens the stream
	 * and print-data writes to it.
	 */
	private int nPrinterIdx;
	private BufferedOutputStream bosFilePrint;
	private String strPrintFileName;

	/**
	 * Taken from the encryptedSession parameter at the start of run, which Telnet.ReadParms sets
	 * from the host's parameter block.
	 */
	private boolean bEncryptedSession;

	/**
	 * Wraps both socket streams in buffers; the output side is used only by the file-transfer
	 * replies, which flush explicitly.
	 */
	Reader(Socket socket, Console t) throws IOException
	{
		term = t;
		is = new BufferedInputStream(socket.getInputStream());
		os = new BufferedOutputStream(socket.getOutputStream());
	}

	/**
	 * Reads a single byte with one read call, without looping through ReceiveNBytes as the other
	 * helpers do.
	 */
	byte ReceiveByte() throws IOException
	{
		byte[] b = new byte[1];
		is.read(b);
		return b[0];
	}

	/**
	 * Assembles four bytes little-endian, low byte first: bytes 01 02 00 00 give 1 + 2*256 = 513.
	 */
	int ReceiveDWORD() throws IOException
	{
		byte[] b = new byte[4];
		ReceiveNBytes(b, 4);
		return (0xff & b[0]) + 256 * (0xff & b[1])
				+ 256 * 256 * (0xff & b[2]) + 256 * 256 * 256 * (0xff & b[3]);
	}

	/**
	 * Two bytes little-endian, giving 0 to 65535: bytes FF 00 give 255 and bytes 00 01 give 256.
	 */
	int ReceiveShort() throws IOException
	{
		byte[] b = new byte[2];
		ReceiveNBytes(b, 2);
		return (0xff & b[0]) + 256 * (0xff & b[1]);
	}

	/**
	 * Loops because a socket read can return fewer bytes than asked for; each pass asks only for
	 * the remainder at the current offset, and end of stream ends the session with an IOException.
	 */
	void ReceiveNBytes(byte[] b, int nBytesNeeded) throws IOException
	{
		int nOffset = 0;
		int nRead;
		int nNeeded = nBytesNeeded;

		while (nOffset < nBytesNeeded)
		{
			nRead = is.read(b,nOffset,nNeeded);
			if (nRead == -1)
				throw new IOException("Connection closed by the server.");
			nOffset += nRead;
			nNeeded -= nRead;
		}
	}

	/**
	 * Sets up unmangling first, then reads one type byte per message and dispatches on it until
	 * the stream ends or a read fails.
	 */
	public void run()
	{
		byte[] b;
		boolean bDone = false;
		int nCnt;

		b = new byte[1];

		GS_Crypt gsc = null;

		/* Check to see if the user wants an encrypted session or not. */
		try
		{
			// The key comes from byMangler, which Telnet.Logon fills with the logon key and user
			// name, so the logon must complete before this thread reads encrypted lines.
			String strEncryptedSession = GSJC.thisInstance.getParameter("encryptedSession");
			bEncryptedSession = Boolean.valueOf(strEncryptedSession).booleanValue();

			if (bEncryptedSession)
			{
				try
				{
					gsc = (GS_Crypt) GSJC.thisInstance.classGS_Crypt.newInstance();
				}
				catch (Exception e)
				{
					System.err.println("\nException occured(1):");
					e.printStackTrace();
					return;
				}

				gsc.gscPrepareKey(GSJC.thisInstance.byMangler, GS_Crypt.S_LRAENC_LOGON_KEY);
			}
		}
		catch (Exception e)
		{
			System.err.println("\nException occured(2):");
			e.printStackTrace();
			return;
		}

		try
		{
			while (!bDone)
			{
				try
				{
					// A failed read of the type byte pauses two seconds and then leaves the loop;
					// an exception inside a handler instead reaches the outer catch and ends the
					// thread.
					nCnt = is.read(b);
				}
				catch (Exception e)
				{
					System.err.println("\nException occured(read):");
					e.printStackTrace();
					Thread.sleep(2000);
					break;
				}
				if (nCnt == 0 || nCnt == -1)
				{
					System.err.println("Connection closed by the server.");
					bDone = true;
				}
				else
				{
					byte byC;
					int nLen;
					byte[] byHeader;

					switch (b[0] & 0xff)
					{
						// Line message: a compression flag byte, the row, the payload length, then
						// the payload, which is unmangled into bLine when the session is
						// encrypted.
						case SCREENXF_TYPE_LINE:
							byC = ReceiveByte();
							bCompression = (byC != 0);
							nCurrentRow = ReceiveShort();
							nBytesNeeded = ReceiveShort();

							byte[] bLine = new byte[nBytesNeeded];

							if (bEncryptedSession)
							{
								byte[] bEncLine = new byte[nBytesNeeded];
								ReceiveNBytes(bEncLine, nBytesNeeded);

								gsc.gscUnmangle(bEncLine, nBytesNeeded, false, bLine);
							}
							else
								ReceiveNBytes(bLine, nBytesNeeded);

							if (bCompression)
							{
								// Run-length decoding: marker, 16-bit count, byte to repeat.
								// A doubled marker stands for a literal marker byte.
								int t = 0;
								// Example: the payload M 03 00 41, with M the marker, reads M,
								// sees 03 is not M, takes count 3 + 256*0 = 3, moves s to 41 and
								// writes it three times, then the loop's s++ steps past it. The
								// payload M M writes one M.
								for (int s = 0; s < nBytesNeeded; s++)
								{
									if (bLine[s] != SCREENXF_MSGID_FILE_XFER_NOTIFICATION)
									{
										byDecompressedLine[t] = bLine[s];
										t++;
									}
									else
									{
										if (bLine[++s] != SCREENXF_MSGID_FILE_XFER_NOTIFICATION)
										{
											int nRepeatCount = (bLine[s] & 0xFF) + 256 * (bLine[s + 1] & 0xFF);
											s += 2;
											for (int i = 0; i < nRepeatCount; i++)
											{
												byDecompressedLine[t] = bLine[s];
												t++;
											}
										}
										else
										{
											byDecompressedLine[t] = bLine[s];
											t++;
										}
									}
								}

								int nCol;
								// Characters fill the first nBufferX bytes and attributes the next
								// nBufferX, so column c pairs byte c with byte c + nBufferX; with
								// width 80, column 5 uses bytes 5 and 85.
								for (nCol = 0; nCol < nBufferX; nCol++)
									term.putChar(nCol, nCurrentRow, (char) (byDecompressedLine[nCol] & 0xFF),
											byDecompressedLine[nCol + nBufferX]);
							}
							else
							{
								int nCol;
								for (nCol = 0; nCol < nBufferX; nCol++)
									term.putChar(nCol, nCurrentRow, (char) (bLine[nCol] & 0xFF), bLine[nCol + nBufferX]);
							}
							term.redraw();
							break;
						case SCREENXF_TYPE_CURSOR_INFO:
							int nCursorSize = ReceiveDWORD();
							boolean bCursorVisible = (ReceiveDWORD() != 0);
							term.setCursorVisible(bCursorVisible);
							// The modulo keeps a non-negative size within 0 to 100, so 150 becomes
							// 49.
							term.setCursorSize(nCursorSize % 101);
							term.redraw();
							break;
						case SCREENXF_TYPE_CURSOR_POS:
							int nCursorX = ReceiveShort();
							int nCursorY = ReceiveShort();
							term.setCursorPos(nCursorX, nCursorY);
							term.redraw();
							break;
						case SCREENXF_TYPE_BUF_SIZE:
							nBufferX = ReceiveShort();
							nBufferY = ReceiveShort();
							term.setWindowSize(nBufferX, nBufferY);
							// Reallocated on every size change so compressed lines decode into a
							// buffer that matches the new width.
							byDecompressedLine = new byte[nBufferX * 2];
							term.redraw();
							break;
						case SCREENXF_TYPE_PRINT_BEGIN:
							nPrinterIdx = ReceiveDWORD();

							// The job spools to spool.txt in the working directory, and opening it
							// replaces any earlier spool file.
							String strPrintFileDir = System.getProperty("user.dir");
							File filePrint = new File(strPrintFileDir, "spool.txt");
							strPrintFileName = filePrint.getPath();
							System.out.println("Spool file is " + strPrintFileName);

							bosFilePrint = new BufferedOutputStream(new FileOutputStream(filePrint));
							break;
						case SCREENXF_TYPE_PRINT_COMMIT:
							// Closing flushes the buffered spool data before the file path is
							// passed on for printing.
							bosFilePrint.close();
							GS_Print.print(strPrintFileName);
							break;
						case SCREENXF_TYPE_PRINT_DATA:
							nLen = ReceiveDWORD();
							byte[] byPrintData = new byte[nLen];
							ReceiveNBytes(byPrintData, nLen);
							bosFilePrint.write(byPrintData, 0, nLen);
							break;
						case SCREENXF_TYPE_PRINT_CANCEL:
							bosFilePrint = null;
							break;
						case SCREENXF_TYPE_BELL:
							Toolkit.getDefaultToolkit().beep();
							break;
						case SCREENXF_TYPE_CONSOLE_TITLE:
							// The title always arrives as a 257-byte block. The scan stops at the
							// first zero or after 256 bytes, and the text is decoded with the
							// platform default charset.
							byte[] byConsoleTitle = new byte[S_SCREENXF_MAX_CONSOLE_TITLE_BUF + 1];
							ReceiveNBytes(byConsoleTitle, S_SCREENXF_MAX_CONSOLE_TITLE_BUF + 1);

							int nIdx;
							for (nIdx = 0; nIdx < S_SCREENXF_MAX_CONSOLE_TITLE_BUF && byConsoleTitle[nIdx] != 0; nIdx++)
								;
							String strConsoleTitle = new String(byConsoleTitle, 0, nIdx);
							GSJC.setCaption(strConsoleTitle);
							break;
						case SCREENXF_TYPE_FILE_XFER_BEGIN:
							// The file-name block is read only to keep the stream aligned; the
							// request is answered with a notification instead.
							byte[] byFileData = new byte[S_SCREENXF_MAX_FILE_NAME + 1];
							ReceiveNBytes(byFileData, S_SCREENXF_MAX_FILE_NAME + 1);

							String strMessage = "File transfer to GS Java Client not implemented.";
							byte[] byMessage = strMessage.getBytes();
							// Reply layout: the marker, a length byte holding the total minus 3,
							// six fixed bytes, the message text and a closing zero. An L-byte
							// message gives 8 + L + 1 bytes with L + 6 in byte 1.
							byHeader = new byte[8 + byMessage.length + 1];
							byHeader[0] = SCREENXF_MSGID_FILE_XFER_NOTIFICATION;
							byHeader[1] = (byte) (byHeader.length - 3);
							byHeader[2] = 0;
							byHeader[3] = 16;
							byHeader[4] = 0;
							byHeader[5] = 0;
							byHeader[6] = 0;
							byHeader[7] = 0;
							System.arraycopy(byMessage, 0, byHeader, 8, byMessage.length);
							byHeader[byHeader.length - 1] = 0;
							os.write(byHeader);
							os.flush();

							break;
						case SCREENXF_TYPE_FILE_XFER_COMMIT:
							break;
						case SCREENXF_TYPE_FILE_XFER_CANCEL:
							break;
						case SCREENXF_TYPE_FILE_XFER_DATA:
							// The length, the extra byte and the data are read and discarded so
							// that the next type byte is found at the right place.
							nLen = ReceiveDWORD();
							byC = ReceiveByte();
							byte[] byFileXferData = new byte[nLen];
							ReceiveNBytes(byFileXferData, nLen);
							break;
						case SCREENXF_TYPE_FILE_XFER_GET_BEGIN:
							// Same reply layout as the upload request, with its own message text.
							byte[] byFileData2 = new byte[S_SCREENXF_MAX_FILE_NAME + 1];
							ReceiveNBytes(byFileData2, S_SCREENXF_MAX_FILE_NAME + 1);

							String strMessage2 = "File transfer from GS Java Client not implemented.";
							byte[] byMessage2 = strMessage2.getBytes();
							byHeader = new byte[8 + byMessage2.length + 1];
							byHeader[0] = SCREENXF_MSGID_FILE_XFER_NOTIFICATION;
							byHeader[1] = (byte) (byHeader.length - 3);
							byHeader[2] = 0;
							byHeader[3] = 16;
							byHeader[4] = 0;
							byHeader[5] = 0;
							byHeader[6] = 0;
							byHeader[7] = 0;
							System.arraycopy(byMessage2, 0, byHeader, 8, byMessage2.length);
							byHeader[byHeader.length - 1] = 0;
							os.write(byHeader);
							os.flush();

							break;
						case SCREENXF_TYPE_FILE_XFER_GET_CANCEL:
							break;
						default:
							// Unknown types are taken to carry a four-byte length and payload,
							// which are skipped, so any new type must follow that layout to be
							// passed over correctly.
							nLen = ReceiveDWORD();
							byte[] byUnknownData = new byte[nLen];
							ReceiveNBytes(byUnknownData, nLen);
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			System.err.println("\nException occured(3):");
			e.printStackTrace();
		}
	}
}

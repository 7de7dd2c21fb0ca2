// GS_Crypt is the base of the encryption algorithms of GSJC; the class
// to use is chosen by GSJC.init and kept in GSJC.classGS_Crypt
abstract class GS_Crypt {
	// Encryption on; when false the subclasses copy the data through
	static boolean s_bEnabled = true;
	// 40-bit key; gscInitUser128 clears it
	static boolean s_b40Bit = true;

	// Length of the logon key, and where Telnet copies the user name
	// into GSJC.byMangler (room for a 20-character Windows user name)
	static final int S_LRAENC_LOGON_KEY = 32;
	static final int LRAENC_LOGONNAME_POS = 8;
	// The fixed logon key
	static final byte[] LRAENC_LOGON_KEY = {
		(byte) 0x47, (byte) 0x53, (byte) 0x4A, (byte) 0x43, (byte) 0x9E, (byte) 0x21, (byte) 0xD4, (byte) 0x6B,
		(byte) 0x3C, (byte) 0xA7, (byte) 0x58, (byte) 0xF1, (byte) 0x0E, (byte) 0x92, (byte) 0x6D, (byte) 0xB3,
		(byte) 0x15, (byte) 0xE8, (byte) 0x7A, (byte) 0x44, (byte) 0xC9, (byte) 0x2F, (byte) 0x81, (byte) 0x5E,
		(byte) 0xBD, (byte) 0x03, (byte) 0x66, (byte) 0xFA, (byte) 0x29, (byte) 0x97, (byte) 0xD0, (byte) 0x4C
	};

	public abstract boolean gscPrepareKey(byte key_data_ptr[], int key_data_len);

	public abstract boolean gscInitUser128();

	public abstract boolean gscInitUser40();

	public abstract boolean gscMangle(byte buffer_ptr[], int buffer_len,
		boolean eof, byte encText[]);

	public abstract boolean gscUnmangle(byte encText[], int buffer_len,
		boolean eof, byte buffer_ptr[]);

	// gscBinToASCII writes two hex characters for each of the len bytes
	static void gscBinToASCII(byte bin[], int len, byte ascii[]) {
		final String strHex = "0123456789ABCDEF";
		for (int i = 0; i < len; i++) {
			ascii[2 * i] = (byte) strHex.charAt((bin[i] >> 4) & 0x0F);
			ascii[2 * i + 1] = (byte) strHex.charAt(bin[i] & 0x0F);
		}
	}
}

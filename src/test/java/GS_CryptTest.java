/*
 * Checks the ciphers against the JDK's own implementation. GS_CryptixCrypt must produce ARCFOUR
 * output keyed by the MD5 digest of the key data, cut to 5 digest bytes at 40 bits, and its stream
 * must run on across calls until one of them passes eof. GS_NullCrypt, and any cipher while
 * s_bEnabled is false, must copy the data through unchanged. gscBinToASCII must write two
 * upper-case hex digits for each byte. Both static flags are shared by all instances, so each test
 * restores them afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

public class GS_CryptTest {
	private static final byte[] PLAIN = "Plaintext of the session".getBytes();

	@After
	public void restore() {
		GS_Crypt.s_bEnabled = true;
		GS_Crypt.s_b40Bit = true;
	}

	// RC4 from the JDK, keyed with the MD5 digest of the key data and the given digest bytes kept
	private static byte[] jdkRc4(byte[] byKeyData, int nKeep, byte[] byPlain) throws Exception {
		byte[] byDigest = MessageDigest.getInstance("MD5").digest(byKeyData);
		// The key stays 16 bytes long: at 40 bits, digest bytes 5 to 15 are zeroed rather than
		// dropped.
		Arrays.fill(byDigest, nKeep, 16, (byte) 0);
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(byDigest, "ARCFOUR"));
		return cipher.doFinal(byPlain);
	}

	private static byte[] mangle(GS_Crypt gsc, byte[] byPlain) {
		// Preparing the key again on each call starts the keystream from its beginning, so each
		// result can be compared with a fresh JDK cipher.
		assertTrue(gsc.gscPrepareKey(GS_Crypt.LRAENC_LOGON_KEY, GS_Crypt.S_LRAENC_LOGON_KEY));
		byte[] byEnc = new byte[byPlain.length];
		assertTrue(gsc.gscMangle(byPlain, byPlain.length, true, byEnc));
		return byEnc;
	}

	@Test
	public void cryptixCipherIsRc4UnderTheMd5OfTheKeyAt128And40Bits() throws Exception {
		GS_Crypt gsc = new GS_CryptixCrypt();
		gsc.gscInitUser40();
		byte[] by40 = mangle(gsc, PLAIN);
		assertArrayEquals(jdkRc4(GS_Crypt.LRAENC_LOGON_KEY, 5, PLAIN), by40);

		// s_b40Bit is static, so switching the same instance to 128 bits changes the key of the
		// next mangle.
		gsc.gscInitUser128();
		byte[] by128 = mangle(gsc, PLAIN);
		assertArrayEquals(jdkRc4(GS_Crypt.LRAENC_LOGON_KEY, 16, PLAIN), by128);
		assertFalse(Arrays.equals(by40, by128));
	}

	@Test
	public void sessionStreamRunsOnUntilEofAndUnmangleReverses() throws Exception {
		GS_Crypt gsc = new GS_CryptixCrypt();
		gsc.gscInitUser128();
		gsc.gscPrepareKey(GS_Crypt.LRAENC_LOGON_KEY, GS_Crypt.S_LRAENC_LOGON_KEY);
		byte[] byFirst = new byte[PLAIN.length];
		byte[] bySecond = new byte[PLAIN.length];
		// Two calls without eof must equal one ARCFOUR pass over both copies, which shows that the
		// keystream carries on rather than restarting.
		gsc.gscMangle(PLAIN, PLAIN.length, false, byFirst);
		gsc.gscMangle(PLAIN, PLAIN.length, false, bySecond);
		byte[] byBoth = new byte[2 * PLAIN.length];
		System.arraycopy(byFirst, 0, byBoth, 0, PLAIN.length);
		System.arraycopy(bySecond, 0, byBoth, PLAIN.length, PLAIN.length);
		byte[] byPlainTwice = new byte[2 * PLAIN.length];
		System.arraycopy(PLAIN, 0, byPlainTwice, 0, PLAIN.length);
		System.arraycopy(PLAIN, 0, byPlainTwice, PLAIN.length, PLAIN.length);
		assertArrayEquals(jdkRc4(GS_Crypt.LRAENC_LOGON_KEY, 16, byPlainTwice), byBoth);

		GS_Crypt gscPeer = new GS_CryptixCrypt();
		// The peer calls no init method. The static s_b40Bit is still cleared by the
		// gscInitUser128 above, so the peer also works at 128 bits, and ARCFOUR decrypts with the
		// same keystream it encrypts with.
		gscPeer.gscPrepareKey(GS_Crypt.LRAENC_LOGON_KEY, GS_Crypt.S_LRAENC_LOGON_KEY);
		byte[] byBack = new byte[byBoth.length];
		assertTrue(gscPeer.gscUnmangle(byBoth, byBoth.length, true, byBack));
		assertArrayEquals(byPlainTwice, byBack);
	}

	@Test
	public void disabledEncryptionAndTheNullCipherCopyThrough() {
		byte[] byOut = new byte[PLAIN.length];
		assertTrue(new GS_NullCrypt().gscMangle(PLAIN, PLAIN.length, true, byOut));
		assertArrayEquals(PLAIN, byOut);
		byOut = new byte[PLAIN.length];
		assertTrue(new GS_NullCrypt().gscUnmangle(PLAIN, PLAIN.length, true, byOut));
		assertArrayEquals(PLAIN, byOut);

		// With encryption disabled, even GS_CryptixCrypt copies the data unchanged, although a key
		// was prepared.
		GS_Crypt.s_bEnabled = false;
		for (GS_Crypt gsc : new GS_Crypt[] { new GS_NullCrypt(), new GS_CryptixCrypt() }) {
			assertTrue(gsc.gscPrepareKey(GS_Crypt.LRAENC_LOGON_KEY, GS_Crypt.S_LRAENC_LOGON_KEY));
			byOut = new byte[PLAIN.length];
			gsc.gscMangle(PLAIN, PLAIN.length, true, byOut);
			assertArrayEquals(PLAIN, byOut);
			byOut = new byte[PLAIN.length];
			gsc.gscUnmangle(PLAIN, PLAIN.length, true, byOut);
			assertArrayEquals(PLAIN, byOut);
		}
	}

	@Test
	public void binToAsciiWritesTwoHexDigitsPerByte() {
		byte[] byAscii = new byte[10];
		// Only the first four of the five bytes are converted, so 0x3C never appears and bytes 8
		// and 9 stay 0. For 0x80 the right shift sign-extends, and the 0x0F mask still yields the
		// digit 8.
		GS_Crypt.gscBinToASCII(new byte[] { 0x00, 0x7F, (byte) 0x80, (byte) 0xFF, 0x3C }, 4, byAscii);
		assertEquals("007F80FF\0\0", new String(byAscii));
	}
}

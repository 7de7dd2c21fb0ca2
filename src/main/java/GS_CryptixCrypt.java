import cryptix.jce.provider.Cryptix;

import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// GS_CryptixCrypt is an encryption algorithm internal to GSJC
// It indirectly utilizes Cryptix's RC4 algorithm
class GS_CryptixCrypt extends GS_Crypt {
	public boolean gscPrepareKey(byte key_data_ptr[], int key_data_len) {
		// Check if encryption is enabled or not.  If not, return true
		if (s_bEnabled == false)
			return(true);

		// Setup a Cipher object to utilize RC4 and Cryptix
		try {
			itsocipher = Cipher.getInstance("RC4", "Cryptix");
		}

		// Handle Cipher creation exception
		catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			return(false);
		}
			
		// Create hash of key input
		MessageDigest md;
		try {
			md=MessageDigest.getInstance("MD5");
		}

		// Handle MessageDigest creation exception
		catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			return (false);
		}
		byte digest[]=md.digest(key_data_ptr);
		  
		// If we're playing 40-bit, then zero out the last 11 bytes
		// of the 128-bit key for 40-bit encryption
		if (s_b40Bit)
			for (byte i=5;i<16;i++)
				digest[i]=0;
		
		// Setup the secret key based on the key input
		SecretKey mykey=new SecretKeySpec(digest,0,16,"RC4");

		// Initialize the itsocipher to be in encryption mode using the secretkey
		try {
			itsocipher.init(Cipher.ENCRYPT_MODE, mykey);
			return(true);
		}

		// Handle cipher initialization exception
		catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			return(false);
		}	
	}

	public boolean gscInitUser128() {
		// Register the Cryptix provider and use the full 128-bit key
		Security.addProvider(new Cryptix());
		s_b40Bit=false;

		return(true);
	}

	public boolean gscMangle(byte buffer_ptr[], int buffer_len, 
		boolean eof, byte encText[]) {
		// Nothing to do for a buffer of 0 length
		if (buffer_len==0)
			return(true);

		// Check if encryption is enabled or not.
		if (s_bEnabled==false)
		{
		    System.arraycopy(buffer_ptr,0,encText,0,buffer_len);
			return(true);
		}


		// Perform the update on the incoming data based on size
		try {
			itsocipher.update(buffer_ptr, 0, buffer_len, encText);

			// If it's the end of the file, then perform the final encryption
			if (eof)
				itsocipher.doFinal();
		}

		// Handle update or doFinal exception
		catch (Exception e) {
			System.err.println("\nException occured:");
			e.printStackTrace();
			return(false);
		}

		return(true);
	}
	
	public boolean gscInitUser40() {
		// Register the Cryptix provider and use a 40-bit key
		Security.addProvider(new Cryptix());
		s_b40Bit=true;
		return(true);
		}

	  public boolean gscUnmangle(byte encText[], 
	      int buffer_len, boolean eof, byte buffer_ptr[]) {
	        // Nothing to do for a buffer of 0 length
	        if (buffer_len==0)
	            return(true);

	        // Check if encryption is enabled or not.
	        if (s_bEnabled==false)
	        {
				System.arraycopy(encText,0,buffer_ptr,0,buffer_len);
	            return(true);
	        }

			// Perform the update on the incoming data based on size
	        try {
				itsocipher.update(encText, 0, buffer_len, buffer_ptr);

			// If it's the end of the file, then perform the final encryption
	            if (eof)
	                itsocipher.doFinal();
	        }

	        // Handle update or doFinal exception
	        catch (Exception e) {
	            System.err.println("\nException occured:");
	            e.printStackTrace();
	            return(false);
	        }

	        return(true);
	    }
	    
	private Cipher itsocipher;
}

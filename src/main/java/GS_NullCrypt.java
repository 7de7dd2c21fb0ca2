class GS_NullCrypt extends GS_Crypt {
	public boolean gscPrepareKey(byte key_data_ptr[], int key_data_len) {
		// Check if encryption is enabled or not; do nothing
		// if not.
		if (s_bEnabled==false)
			return(true);

		// Preparing the key requires no processing when
		// using null encryption
		return(true);
	}

	public boolean gscInitUser128() {
		// Appears to require no processing for this
		// operation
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

		// No encryption is performed, so the data is copied
		// as it is
		System.arraycopy(buffer_ptr,0,encText,0,buffer_len);
		return(true);
	}
	
	public boolean gscInitUser40() {
		// Key preparation for gscMangle() not needed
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

	        // No encryption is performed, so the data is copied
	        // as it is
			System.arraycopy(encText,0,buffer_ptr,0,buffer_len);
	        return(true);
	    }
}

// Stand-in for the Cryptix JCE provider, which no package registry serves: a provider
// named "Cryptix" that offers the cipher "RC4" and hands the work to Bouncy Castle's RC4.
package cryptix.jce.provider;

import java.security.Provider;

public final class Cryptix extends Provider {
	public Cryptix() {
		super("Cryptix", "1.0", "Cryptix stand-in: RC4 through Bouncy Castle");
		put("Cipher.RC4", "org.bouncycastle.jcajce.provider.symmetric.ARC4$Base");
	}
}

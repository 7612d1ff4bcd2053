/*
 * Supplies Apache HttpClient with NTLM authentication, each request getting a new NTLMScheme
 * backed by a fresh JCIFSEngine; params are ignored.
 */
package onsite.common.custom.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {
	@Override
	public AuthScheme newInstance(HttpParams params) {
		return new NTLMScheme(new JCIFSEngine());
	}
}

package org.vellera.service.support;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.vellera.core.io.Base64;
import org.vellera.service.SOAPRequest;
import org.vellera.service.SOAPResponse;
import org.vellera.service.ServiceFilter;
import org.vellera.service.ServiceFilterChain;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 	This class adds authentication validation to a service by implementing the doFilter
 * 	method which calls on a stub method to perform the actual authentication implementation.
 * 	Subclasses need to implement validateCredentials.
 */
public abstract class AbstractAuthFilter implements ServiceFilter {
	
	private final static Log log = LogFactory.getLog(AbstractAuthFilter.class);	
	/**
	 * Result codes shared by the two inner authenticators.
	 */
	private static final int AUTHENTICATION_NOT_FOUND = 0;
	private static final int AUTHENTICATION_SUCCESS = 1;
	private static final int AUTHENTICATION_FAILED = 2;
	
	private boolean _enabled = true;
	
	/**
	 * Basic auth is tried first, and WS-Security only when no Basic credentials are found. Any
	 * result other than success sets status 401 and stops the chain before the service runs. When
	 * disabled, the request passes straight through.
	 */
	public boolean doFilter(SOAPRequest request, SOAPResponse response, ServiceFilterChain chain) throws Exception {
		
		if(isEnabled()) {
			//check for basic auth
			BasicAuth auth = new BasicAuth();
			int result = auth.authenticate(request);
			if(result == AUTHENTICATION_NOT_FOUND) {
				WSSecurityAuth wsauth = new WSSecurityAuth();
				result = wsauth.authenticate(request);
			}
			
			if(result != AUTHENTICATION_SUCCESS) {
				chain.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			}
		}
		return chain.doFilter( request, response);		
	}
	
	/**
	 * This is the callback method all it needs to do is 
	 * validate the incoming credentials and indicate
	 * a pass or fail.  The creds may come from the
	 * basicauth request header or the ws-security 
	 * soap header.
	 * 
	 * FAILURE: <code>false</code> indicates the authentication was attempted and failed
	 * SUCCESS: <code>true</code> indicates the authentication was attempted and succeeded
	 * NOT ATTEMPTED: this method is only called if authentication was provided
	 * 
	 * @param userName
	 * @param password
	 * @param request additional information about the request may be retrieved from this.  (headers/parameters etc)
	 * @return true if login succeeded, otherwise false;
	 */
	protected abstract boolean validateCredentials(String userName, String password, SOAPRequest request);
	
	/**
	 * This class reprsents a crude way to pass back
	 * decoded username and password information
	 */
	private static class Creds {
		public String username;
		public String password;
	}
	
	/**
	 * Private inner class for handling basic auth
	 */
	private class BasicAuth {
		
		private static final String AUTH_HEADER = "Authorization";
		
		/**
		 * Looks for the auth header and returns success
		 * or fail in accordance with the validateCredentials result
		 * @param request
		 * @return AUTHENTICATION_NOT_FOUND, AUTHENTICATION_SUCCESS or AUTHENTICATION_FAILED
		 */
		public int authenticate(SOAPRequest request) {		
			
			Map mimeHeaders = request.getRequestMessage().getMimeHeaders();
			String authString = (String)mimeHeaders.get(AUTH_HEADER);
			if(authString == null) {
				// Only "Authorization" and "authorization" are looked up; other casings count as
				// no header.
				authString = (String)mimeHeaders.get(AUTH_HEADER.toLowerCase());
			}	
			
			//extract parts from encoded auth string
			Creds creds = decodeAuthHeader(authString);
			if(creds == null) {
				return AUTHENTICATION_NOT_FOUND;
			}
			
			boolean valid = false;			
			try {
				// An exception from validateCredentials is logged and counts as a failed login,
				// not as missing credentials.
				valid = validateCredentials(creds.username, creds.password, request);
			} catch(Throwable t) {
				log.error(t.getMessage(), t);
			}
			
			return valid ? AUTHENTICATION_SUCCESS : AUTHENTICATION_FAILED;
		}
		
		private Creds decodeAuthHeader(String encodedAuthHeader) {
			log.debug("EncodedAuthHeader " + (encodedAuthHeader == null ? "missing" : "present"));
			
			Creds creds = null;
			if(encodedAuthHeader == null) return null;				
			// Only the first token other than "Basic" is decoded; for example "Basic dXNlcjpwYXNz"
			// yields "user:pass". A decoded value that is empty or holds no colon gives null,
			// meaning no credentials.
			StringTokenizer tokenizer = new StringTokenizer(encodedAuthHeader, " ");
			while(tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if(token.equalsIgnoreCase("Basic")) continue;
				String decoded = new String(Base64.decode(token));
				log.debug("Decoded Basic auth credentials");
				// Splits at the first colon, so the password itself may contain colons.
				int sepidx = decoded.indexOf(":");
				if(sepidx >= 0) {
					String username = decoded.substring(0, sepidx);
					String password = decoded.substring(sepidx+1);
					creds = new Creds();
					creds.username = username;
					creds.password = password;
				}
				break;
			}
				
			return creds;
		}
		
	}
	
	/**
	 * Private inner class for handling ws-security
	 */
	private class WSSecurityAuth {
		
		private boolean validNamespace(String string) {
			if(string == null) return false;
			if(string.startsWith("http://schemas.xmlsoap.org/ws/200") && string.endsWith("/secext")) return true;
			return false;
		}
		
		public int authenticate(SOAPRequest request) {		
		
			List headers = request.getRequestMessage().getHeaders();
			Creds creds = null;
			
			for(Iterator it=headers.iterator(); it.hasNext(); ) {
				XmlObject header = (XmlObject)it.next();
				// A header read from a message is a document of its own; its element is examined.
				Node headerNode = header.newDomNode();
				if(headerNode instanceof Document) headerNode = ((Document)headerNode).getDocumentElement();
				
				String ns = headerNode.getNamespaceURI();
				String local = headerNode.getLocalName();
				
				// Only the first matching Security header is used; the loop stops after it.
				if(!validNamespace(ns) || !"Security".equals(local)) continue;
				log.debug("Found <Security> element");
				
	      // <Security> Node Detected - deeper into WS-Security now
	      // Now handle <wsse:UsernameToken> Node
	      Node token = headerNode.getFirstChild();
	      // Text and comments before it, such as indentation, are skipped.
	      while(token != null && token.getNodeType() != Node.ELEMENT_NODE) token = token.getNextSibling();
	      // The UsernameToken must be the first child element of Security. Otherwise this
	      // IllegalArgumentException leaves doFilter instead of setting 401.
	      if(token == null || !validNamespace(token.getNamespaceURI()) || !"UsernameToken".equals(token.getLocalName())) {
	      	throw new IllegalArgumentException("No WS-Security <UsernameToken> element found");
	      }
	      log.debug("Found <UsernameToken> element");
	      
        creds = handleUsernameToken(token);
        break;
			}
			if(creds == null) {
				return AUTHENTICATION_NOT_FOUND;
			}
			
			boolean valid = false;
			try {
				valid = validateCredentials(creds.username, creds.password, request);
			} catch(Throwable t) {
				log.error(t.getMessage(), t);
			}    

			return valid ? AUTHENTICATION_SUCCESS : AUTHENTICATION_FAILED;
		}

    /**
     * Needs a wsse Username and a Password whose Type attribute ends with PasswordText; other
     * password types are skipped. If either appears more than once, the last one wins. A missing
     * Username or Password throws IllegalArgumentException.
     */
    private Creds handleUsernameToken(Node token) {
      Node username = null;
      Node password = null;
      
      NodeList children = token.getChildNodes();
      for(int i=0; i<children.getLength(); i++) {
          Node n = children.item(i);
 
          // looking for <wsse:Username>
          if(validNamespace(n.getNamespaceURI()) && "Username".equals(n.getLocalName())) {
          	log.debug("Found <Username> element");
          	username = n;
          }  
          
          // looking for <wsse:Password> (no nonce support)
          if(validNamespace(n.getNamespaceURI()) && "Password".equals(n.getLocalName())) {
          	// looking for Type="...#PasswordText"
          	NamedNodeMap nl = n.getAttributes();
          	Node pwtype = nl.getNamedItem("Type");
          	if(pwtype == null || pwtype.getNodeValue() == null || !pwtype.getNodeValue().endsWith("PasswordText")) continue;
          	log.debug("Found cleartext <Password> element");
          	password = n;
          }
      } 
     
      if(username == null) {
      	throw new IllegalArgumentException("No <Username> element found in WS-Security header");
      }
      if(password == null) {
      	throw new IllegalArgumentException("No cleartext <Password> element found in WS-Security header");
      }
      
      Creds creds = new Creds();
      // The value is taken from the element's first child node.
      creds.username = username.getFirstChild().getNodeValue();
      creds.password = password.getFirstChild().getNodeValue();
      
      return creds;
    }
		
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		this._enabled = enabled;
	}
}

package selroto;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents a simple HTTP client that can connect to a URL and send GET
 * parameters
 * 
 */
public class SimpleHttpClient {

    
    private String url; // base url for supplied parameters to be appended to
    /**
     * Kept in insertion order. A name added twice is sent twice.
     */
    private ArrayList<NameValuePair> parameters; // GET params for URL
    
    /**
     * Creates a new instance of the client.
     * 
     * @param url A base url for supplied parameters to be appended too.
     */
    public SimpleHttpClient(String url) {
        
        parameters = new ArrayList<NameValuePair>();
        this.url = url;
    }

    /**
     * Adds a GET parameter to be set on the supplied URL.
     * 
     * @param name parameter name.
     * @param value parameter value.
     */
    public void addParameter(String name, String value) {

        parameters.add( new BasicNameValuePair(name, value) );
    }

    /**
     * Sends the parameters to the server.
     * 
     * @return Returns response body or null if there was an error.
     */
    public String submit() {
        
        HttpClient httpclient = new DefaultHttpClient();
        try {
            
            // Pairs are form-encoded as UTF-8 after "?", so name "a b" with value "x&y" becomes
            // "a+b=x%26y". With no parameters the URI ends in a bare "?".
            URI uri = new URI(url + "?" + URLEncodedUtils.format(parameters, "UTF-8"));
            HttpGet httpget = new HttpGet(uri);
            // Create a response handler
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            // Execute and get the response.
            return httpclient.execute(httpget, responseHandler);


        } catch (ClientProtocolException ex) {

            // BasicResponseHandler throws a subclass of this for status 300 or above, so such
            // replies also return null.
            return null;

        } catch (URISyntaxException ex) {

            return null;

        } catch (IOException ex) {

            // Network failures return null too. Callers get no cause.
            return null;

        } finally {

            // Each call builds its own client, so its connections are closed here.
            httpclient.getConnectionManager().shutdown();
        }
    }
}

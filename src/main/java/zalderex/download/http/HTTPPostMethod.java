package zalderex.download.http;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Extends the PostMethod to ensure content type header
 * and to allow redirection support even for non POST operations
 */

public class HTTPPostMethod extends PostMethod
{
    /**
     * True to force to follow redirection
     */
    private boolean forceFollowRedirects = false;
    
    /**
     * Default no arguments constructor
     */
    public HTTPPostMethod()
    {
        super();
    }
    
    /**
     * Constructor specifying a URI
     * @param uri URI to use.
     */
    public HTTPPostMethod(String uri)
    {
        super(uri);
    }

    /**
     * Override of default PostMethod implementation to add 
     * the content type header that is required for POST operations
     */    
    protected void addRequestHeaders(HttpState state, HttpConnection conn) throws IOException, HttpException 
    {  
        super.addRequestHeaders(state, conn);
        // Runs after the parent adds its headers, and setRequestHeader replaces any Content-Type
        // already set, so callers' text/html Content-Type headers are overwritten and every
        // request goes out form-encoded.
        setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    }
    
    /**
     * Returns true to force follow redirects
     */
    public boolean getFollowRedirects()
    {
        // Overrides the inherited value. It stays false until forceFollowRedirects(true) is
        // called.
        return forceFollowRedirects;
    }
    
    /**
     * Flag to force follow redirect, even if it is not a POST
     */
    public void forceFollowRedirects(boolean follow)
    {
        forceFollowRedirects = follow;
    }
}

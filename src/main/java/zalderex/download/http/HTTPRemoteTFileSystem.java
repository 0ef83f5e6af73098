/*
 * Presents a remote directory tree reached over HTTP as a TFileSystem, where each file operation
 * is one form POST to the URL stored by init() or loadURL(). The command name goes in the cmd
 * parameter and the paths go in val1 and val2. listFiles, mkDir, rename, delete, custom and ext
 * all follow one pattern: build an HTTPPostMethod, tag it with the runtime class name in a
 * filesystem header, run it through the inherited client, judge the status code and release the
 * connection in finally. Listing parses the reply body into HTTPRemoteTFile objects, while the
 * other requests return a flag or the reply text. Exceptions are logged and passed to registered
 * listeners as failed TFileSystemEvents rather than thrown.
 */
package zalderex.download.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import zalderex.download.core.TFile;
import zalderex.download.core.TFileSystem;
import zalderex.download.core.TFileSystemEvent;
import zalderex.download.core.TFileSystemListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.http.HTTPTransfer;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the TFileSystem interface to support 
 * directories on distribute http file system
 *  
 */
public class HTTPRemoteTFileSystem extends HTTPTransfer implements TFileSystem 
{

    /**
     * Logging instance
     */
    private static final Log log = LogFactory.getLog(HTTPRemoteTFileSystem.class);
       
    /**
     * Filesystem property name
     */
    public static final String FILESYSTEM = "filesystem";
    
    /**
     * Command property name
     */
    public static final String COMMAND  = "cmd";
    
    /**
     * Parameter1 property name
     */
    public static final String PARAM1  = "val1";
    
    /**
     * Parameter2 property name
     */
    public static final String PARAM2  = "val2";
        
    /**
     * List directory command name
     */
    public static final String LIST  = "list";
    
    /**
     * Delete file command name
     */
    public static final String DELETE  = "del";

    /**
     * Rename file command name
     */
    public static final String RENAME  = "move";
    
    /**
     *  Make directory command name
     */
    public static final String MAKEDIR = "mkdir";
    
    /**
     * Copy file command name
     */
    public static final String COPY  = "copy";
    
    /**
     * Custom command name
     */
    private String customCommand  = "custom";
    
    /**
     * External command name
     */
    private String extCommand  = "ext";

    /**
     * Account name for user home
     */
    private String home = null;
    
    /**
     * HTTP link parameters
     */
    private HashMap params = null;
    
    /**
     * List of attached listeners
     */
    private List listeners = null;
    
    /**
     * Current url
     */
    private String url = null;
    
    /**
     *  Default constructor
     */
    public HTTPRemoteTFileSystem()
    {
        // Both collections are created here and never reassigned, so the listener methods and
        // getParameters() never see a null field.
        listeners = new ArrayList();
        params = new HashMap();
    }
    
     
    /**
     * Init method
     */
    public void init() throws ClientException {
        super.init();
        
        // Only the first entry of the target list is used as the URL; any further entries are
        // ignored.
        List target = getTarget();
        if (target != null && target.size()>0)
        {
            // The raw target is stored first, then replaced by its encoded form inside loadURL().
            url = (String) target.get(0);
            loadURL(url);
        }
        else
        {
            // A null or empty target list makes init() fail, so no request URL is ever set on this
            // path.
            throw new ClientException("HTTP url is missing");
        }
    }
    
    /**
     * Loading an url
     */    
    public void loadURL(String url) throws ClientException
    {
        // The parameter shadows the field, so the encoded result must be written through this.url
        // for the request methods to see it.
        try {
            // The path and query are percent-encoded with the transfer's charset; for example, a
            // space in the path becomes %20.
            this.url = URIUtil.encodePathQuery(url, getEncoding() );
        } catch (URIException e) {
            // An encoding failure is logged and rethrown as a ClientException, leaving the url
            // field as it was before this call.
            log.error(e);
            throw new ClientException (e);
        }
        
        // When the dynamic parameters yield a map, its account entry becomes the home path, which
        // may be null; getDefaultDirectory() later normalises it.
        HashMap dynamicParams = getParameters( "dynamic" );
        if ( dynamicParams != null ) {
            this.home = (String) dynamicParams.get("account");
        }
        
        // Proxy and server authentication are both set to null each time a URL is loaded.
        setProxyAuthentication(null);
        
        setWWWAuthentication(null);
        
    }
    
    /**
     * Returns the same map instance created in the constructor, so changes made by a caller are
     * shared with this object.
     */
    public Map getParameters()
    {
        return params;
    }
     
    /**
     * Adds a attached listener to the file system
     */
    public void addListener(TFileSystemListener listener)
    {
        // Duplicates are ignored, so a listener registered twice is still notified only once per
        // event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
    
    /**
     * Removes a attached listener to the file system
     */
    public void removeListener(TFileSystemListener listener)
    {
        // Removing a listener that was never added does nothing.
        if (listeners.contains(listener))
            listeners.remove(listener);
    }
    
    /**
     * Private method used to notify a command performed to all attached listener
     */
    private void notifyListener(TFileSystemEvent e)
    {
        // Listeners are called in registration order on the caller's thread. Because every caller
        // runs this inside a catch block, an exception thrown by a listener escapes the file
        // operation.
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            ((TFileSystemListener) it.next()).commandPerformed(e);    
        }
    }

    /**
     * Returns true if supported the specified operation, false otherwise
     */
    public boolean isSupported(int opId) {
        boolean result = true;
        
        // Copy, open and chmod are reported as unsupported. Every other id is reported as
        // supported.
        if ( opId == COPY_OPERATION )
            result = false;
        else if ( opId == OPEN_OPERATION )
            result = false;
        else if ( opId == CHMOD_OPERATION )
            result = false;
        
        return result;
    }

    /**
     * Returns the list of root files
     */    
    public List listRoots()
    {
        // Returns null rather than an empty list, so callers must handle a null result.
        return null;
    }

    /**
     * Returns the list of files belonging to the specified directory
     * @param dir directory file to use.
     */            
    public List listFiles(TFile dir)
    {
        // This list is always returned. It stays empty when dir or its path is null, when the
        // status is not 200, or when the request throws before any entry is parsed.
        ArrayList filesList = new ArrayList();
        
        if (dir != null) {
            
            String dirname = dir.getAbsolutePath();
            
            if (dirname != null) {
                PostMethod post = null;
                try
                {
                    post = new HTTPPostMethod(url);
                    // getClass() gives the runtime class, so a subclass would send its own fully
                    // qualified name in this header.
                    post.setRequestHeader(FILESYSTEM, getClass().getName() );
                    post.addRequestHeader("Content-Type", "text/html; charset=" + getEncoding());
                    // The command goes in cmd and the directory path in val1.
                    post.addParameter( COMMAND, LIST );
                    post.addParameter( PARAM1, dirname );
                
                    /**
                     * Executes operation
                     */
                    int code = getClient().executeMethod(post);
                
                    // Only 200 is accepted here; any other status returns the empty list without
                    // notifying listeners.
                    if ( code == HttpStatus.SC_OK )
                    {
                        String response = post.getResponseBodyAsString();

                        final String tagstart = "<pre>";
                        final String tagend = "</pre>";
                    
                        // Only the text between the first "<pre>" and the first "</pre>" is
                        // parsed; everything outside that block is discarded.
                        int startIdx = response.indexOf( tagstart );
                        int endIdx = response.indexOf( tagend );
                    
                        // A missing tag, or a closing tag before the opening one, is reported as a
                        // failed listing instead of being parsed.
                        if ( startIdx >= 0 && endIdx > startIdx )
                        {
                            response = response.substring( startIdx + tagstart.length(), endIdx );
                        
                            int start = 0;
                            int end;
                            // Each entry ends with "<br>". Text after the last "<br>" is ignored.
                            // An entry reads "type lastModified size name". For example, "file
                            // 1024 2048 a.txt<br>" gives type FILE, lastModified 1024, size 2048 and
                            // name "a.txt".
                            while ((end = response.indexOf("<br>", start)) != -1)
                            {
                                // start always moves forward past a "<br>" and indexOf never
                                // returns a value below start, so this guard does not end the loop
                                // during normal parsing.
                                if (start < 0 || end < start) {
                                    break;
                                }
                                
                                // Two "<br>" tags in a row give an empty entry; start moves past
                                // the four characters of "<br>" and nothing is added.
                                if (end == start) {
                                    // skip empty entries
                                    start = end + 4;
                                    continue;
                                }
                                
                                // The entry excludes the "<br>" itself, and end is then advanced
                                // past it so the next search starts after this tag.
                                String entry = response.substring(start, end);
                                end += 4;

                                // These defaults stand for any field that is absent or cannot be
                                // parsed: a plain file with unknown time and size.
                                int type = TFile.FILE;
                                long lastModified = -1;
                                long fileSize = -1;
                                String filename = null;
                                
                                // Each of the three field steps consumes one leading token only
                                // when a space appears after at least one character. For example,
                                // "dir docs" gives type FOLDER and name "docs", with lastModified
                                // and size left at -1.
                                int space = entry.indexOf(" ");
                                
                                // When the entry starts with a space, space is 0 and nothing is
                                // consumed, so the leading space stays part of the remaining text.
                                if ( space > 0 )
                                {
                                    String token = entry.substring(0, space).trim();
                                    // Matching ignores case. An unknown type word leaves type FILE,
                                    // so the entry is treated as a file.
                                    if ( token.equalsIgnoreCase("dir") )
                                        type = TFile.FOLDER;
                                    else if ( token.equalsIgnoreCase("file") )
                                        type = TFile.FILE;
                                                                        
                                    entry  = entry.substring( space+1, entry.length() );
                                }
                            
                                // The second token is read as lastModified.
                                space = entry.indexOf(" ");
                            
                                if ( space > 0 )
                                {
                                    String token = entry.substring(0, space).trim();
                                    if ( token != null )
                                    {
                                        try   { 
                                            // A token that fails to parse is still consumed in the
                                            // step below, so the following fields keep their
                                            // positions and lastModified stays -1.
                                            lastModified = Long.parseLong( token ); 
                                        } 
                                        catch (NumberFormatException nfe) 
                                        {
                                            log.debug("Cannot parse date", nfe);
                                        }  
                                    }
                                                                    
                                    // The lastModified token is dropped from the entry whether or
                                    // not it parsed.
                                    entry  = entry.substring( space+1, entry.length() );
                                }
                            
                                // The third token is read as the size in the same way, and a bad
                                // value leaves -1.
                                space = entry.indexOf(" ");
                            
                                if ( space > 0 )
                                {
                                    String token = entry.substring(0, space).trim();
                                    if ( token != null )
                                    {                                    
                                        try  { 
                                            fileSize = Long.parseLong( token ); 
                                        } 
                                        catch (NumberFormatException nfe) {
                                            log.debug("Cannot parse size", nfe);
                                        }
                                    }
                                    // Whatever text remains after this point, spaces included,
                                    // becomes the name; for example, "file 1 2 my doc.txt" gives
                                    // the name "my doc.txt".
                                    entry  = entry.substring( space+1, entry.length() );
                                }
                            
                                // An entry that is used up by the earlier steps, such as "file 5 "
                                // after trimming fields, yields no name and is skipped.
                                if ( entry.length() > 0 ) {
                                    filename = entry;
                                }
                                
                                if (filename != null) {
                                    String path = null;
                                    // The child path is joined with exactly one slash: "/docs"
                                    // plus "a.txt" gives "/docs/a.txt", and "/" plus "a.txt" gives
                                    // "/a.txt".
                                    if (!dirname.endsWith("/")) {
                                        path = dirname  + "/" + filename;
                                    } else {
                                        path = dirname  + filename;
                                    }                                    
                                    
                                    HTTPRemoteTFile file = new HTTPRemoteTFile(path, filename, lastModified, fileSize, type);
                                    filesList.add(file);
                                }
                                
                                // end already points past the "<br>", so the next search begins
                                // with the following entry.
                                start = end;
                            }                            
                        }                    
                        else
                        {       
                            // This reply came back with status 200 but has no usable pre block, so
                            // the listing is reported as failed to the listeners.
                            response = "Cannot change directory to "+ dirname;
                            log.error(response);
                            notifyListener( new TFileSystemEvent( this, TFileSystemEvent.LISTCOMPLETED, false, response ) );
                        }
                    }                    
                    
                } catch (Exception e) {
                    // Any exception, including an I/O failure in executeMethod, is logged and
                    // reported as a failed listing; the entries collected so far are still
                    // returned.
                    log.error(e);
                    notifyListener( new TFileSystemEvent( this, TFileSystemEvent.LISTCOMPLETED, false, e.getMessage() ) );
                } finally {
                    if (post != null) { 
                        // Releasing the connection in finally frees it whether the request
                        // succeeded, returned an error status or threw.
                        post.releaseConnection();
                    } 
                }
            }
        }
        
        return filesList;
    }
    
    /**
     *  Implements abstract method to return user home root
     */
    public TFile getHomeDirectory()
    {
        // The home directory and the default directory are the same object, built by
        // getDefaultDirectory().
        return getDefaultDirectory();
    }

    /**
     * Calling this normalises the home field in place, so later getParent() comparisons see the
     * home path with its leading slash.
     */
    public TFile getDefaultDirectory(){
        // No account gives "/" as home, and an account without a leading slash gets one; for
        // example, "user1" becomes "/user1".
        if ( home == null ) {
            home = "/";
        } else if ( !home.startsWith("/") ) {
            home = "/"+home;
        }
        // The display name is always "/", whatever the home path.
        return new HTTPRemoteTFile(home, "/", -1L, -1L, TFile.FOLDER);
    }
    
    /**
     *  Implements abstract method to return the name to display for the root node
     */
    public String getSystemDisplayName(TFile directory)
    {
        // Returns null, so callers must supply their own display name for the root node.
        return null;
    }

    /**
     *  Implements abstract method to return the icon to display for the root node
     */
    public Icon getSystemIcon(TFile directory)
    {
        // Returns null, meaning no icon is given for the root node.
        return null;
    }
    
    /**
     *  Implements abstract method to return the description of the 
     *  directory type to display for the root node
     */
    public String getSystemTypeDescription(TFile directoryFile) 
    {
        // Returns null, meaning no type description is given for the root node.
        return null;
    }
    
    /**
     * Implements abstract method to return the parent to specified directory file
     * @param dir directory file to use.
     */
    public TFile getParent(TFile dir)
    {
        // dir must not be null, because its path is read on the next line before any check.
        HTTPRemoteTFile parent = null;
        // A null path gives a null parent.
        String abspath = dir.getAbsolutePath();
        
        if (abspath != null )  {
            // The parent name stays empty when the path holds only one segment.
            String parentname = "";
            // The root and the stored home path have no parent. They produce a file with a null
            // path rather than a null result.
            if ( !abspath.equals("/") && !abspath.equals(home) ) {
                // Trace for "/a/b/c": cutting at the last slash gives "/a/b", and the segment
                // after its last slash gives the name "b".
                int idx = abspath.lastIndexOf("/");
                if ( idx >= 0) {
                    abspath = abspath.substring(0, idx);
                    idx = abspath.lastIndexOf("/");
                    if ( idx >= 0 ) {
                        parentname = abspath.substring(idx+1, abspath.length());
                    }
                    // For "/a" the cut leaves an empty string, which is turned back into the root
                    // "/" with an empty name.
                    if ( abspath.equals("") ) {
                        abspath = "/";
                    }
                }
                
            } else {
                abspath = null;
            }
            // The parent's time and size are unknown, so -1 is passed for both.
            parent = new HTTPRemoteTFile(abspath, parentname, -1, -1, TFile.FOLDER);
        }
        return parent;
    }

    
    /**
     * Implements abstract method to create a directory using the specified node
     * @param newDir directory file to use.
     */
    public boolean mkDir(TFile newDir)
    {
        // Stays false unless the server answers 200 or 204.
        boolean result = false;
        
        if (newDir!=null)
        {
            String dirname = newDir.getAbsolutePath();
            if (dirname != null)
            {
                PostMethod post = null;
                try
                {                    
                    post = new HTTPPostMethod(url);
                    post.setRequestHeader(FILESYSTEM, getClass().getName() );
                    post.addRequestHeader("Content-Type", "text/html; charset=" + getEncoding());
                    post.addParameter( COMMAND, MAKEDIR );
                    post.addParameter( PARAM1, dirname );

                    // Any other status returns false without notifying listeners; only exceptions
                    // produce a failed MKDIR event.
                    int code = getClient().executeMethod(post);
                    if ( code == HttpStatus.SC_NO_CONTENT || code == HttpStatus.SC_OK)
                    {
                        result = true;
                    } 
                    
                } catch (Exception e) {
                    log.error(e);
                    notifyListener( new TFileSystemEvent( this, TFileSystemEvent.MKDIR, false, e.getMessage() ) );
                } finally {
                    if (post != null) { 
                        post.releaseConnection();
                    } 
                }
            }
        }

        return result;
    }
        
    /**
     * Implements abstract method to rename the specifed file to
     * @param from node to rename.
     * @param to new node name
     */
    public boolean rename(TFile from, TFile to)
    {
        // Both files and both paths must be non-null, or no request is sent and false is returned.
        boolean result = false;
        
        if ( from!=null && to!=null )
        {
            String fromname = from.getAbsolutePath();
            String toname = to.getAbsolutePath();
                        
            if ( fromname != null && toname != null )
            {
                PostMethod post = null;
                try
                {                    
                    post = new HTTPPostMethod(url);
                    post.setRequestHeader(FILESYSTEM,  getClass().getName() );
                    post.addRequestHeader("Content-Type", "text/html; charset=" + getEncoding());
                    // The server's move command receives the source path in val1 and the target
                    // path in val2.
                    post.addParameter( COMMAND, RENAME );
                    post.addParameter( PARAM1, fromname );
                    post.addParameter( PARAM2, toname );

                    int code = getClient().executeMethod(post);
                    // As with the other commands, success is a 200 or 204 status, and any other
                    // code returns false silently.
                    if ( code == HttpStatus.SC_NO_CONTENT || code == HttpStatus.SC_OK)
                    {
                        result = true;
                    } 
                    
                } catch (Exception e) {
                    log.error(e);
                    notifyListener( new TFileSystemEvent( this, TFileSystemEvent.RENAME, false, e.getMessage() ) );
                } finally {
                    if (post != null) { 
                        post.releaseConnection();
                    } 
                }
            }
        }
        return result;
    }

    /**
     * Implements abstract method to delete the specifed file/folder
     * @param filedir filedir node to delete.
     * @param recursive true to enable recursive delete (if directory is not empty)
     */
    public boolean delete(TFile filedir, boolean recursive)
    {
        // Stays false unless the server answers 200 or 204.
        boolean result = false;
        
        if (filedir!=null)
        {
            String dirname = filedir.getAbsolutePath();
            if (dirname != null)
            {
                PostMethod post = null;
                try
                {                    
                    post = new HTTPPostMethod(url);
                    post.setRequestHeader(FILESYSTEM, getClass().getName() );
                    post.addRequestHeader("Content-Type", "text/html; charset=" + getEncoding());
                    post.addParameter( COMMAND, DELETE );
                    post.addParameter( PARAM1, dirname );
                    // The recursive flag travels as a request header with the value "true" or
                    // "false", not as a form parameter.
                    post.addRequestHeader("recursive", String.valueOf(recursive));
                    
                    int code = getClient().executeMethod(post);
                    // A status other than 200 or 204 returns false without an event; only
                    // exceptions notify listeners of a failed DELETE.
                    if ( code == HttpStatus.SC_NO_CONTENT || code == HttpStatus.SC_OK)
                    {
                        result = true;
                    } 
                    
                } catch (Exception e) {
                    log.error(e);
                    notifyListener( new TFileSystemEvent( this, TFileSystemEvent.DELETE, false, e.getMessage() ) );
                } finally {
                    if (post != null) { 
                        post.releaseConnection();
                    } 
                }
            }
        }
        
        return result;
    }


    /**
     * Implements abstract method to perform custom operation on specified node
     * @param filedir filedir node to use.
     */
    public Object custom(TFile filedir)
    {
        // Stays null when the node or its path is null, when the status is not 200 or 204, or when
        // the request throws.
        Object result = null;
        
        if (filedir!=null)
        {
            String dirname = filedir.getAbsolutePath();
            if (dirname != null)
            {
                PostMethod post = null;
                try
                {                    
                    post = new HTTPPostMethod(url);
                    post.setRequestHeader(FILESYSTEM, getClass().getName() );
                    post.addRequestHeader("Content-Type", "text/html; charset=" + getEncoding());
                    // The command name comes from setCustom() and defaults to "custom".
                    post.addParameter( COMMAND, customCommand );
                    post.addParameter( PARAM1, dirname );

                    int code = getClient().executeMethod(post);
                    if ( code == HttpStatus.SC_NO_CONTENT || code == HttpStatus.SC_OK)
                    {
                        // The raw reply body is returned unparsed as the result.
                        result = post.getResponseBodyAsString();
                    } 
                    
                } catch (Exception e) {
                    log.error(e);
                    notifyListener( new TFileSystemEvent( this, TFileSystemEvent.CUSTOM, false, e.getMessage() ) );
                } finally {
                    if (post != null) { 
                        post.releaseConnection();
                    } 
                }
            }
        }

        return result;
    }
   
    /**
     * Set custom HTTP post command
     */
    public void setCustom(String custom)
    {
        // Replaces the value sent in cmd by later custom() calls; the current value is sent as
        // given, null included.
        this.customCommand = custom;
    }
   
    /**
     * Implements abstract method to perform external operation on specified node
     * @param filedir filedir node to use.
     */
    public Object ext(TFile filedir)
    {
        // Stays null when the node or its path is null, when the status is not 200 or 204, or when
        // the request throws.
        Object result = null;
        
        if (filedir!=null)
        {
            String dirname = filedir.getAbsolutePath();
            if (dirname != null)
            {
                PostMethod post = null;
                try
                {                    
                    post = new HTTPPostMethod(url);
                    post.setRequestHeader(FILESYSTEM, getClass().getName() );
                    post.addRequestHeader("Content-Type", "text/html; charset=" + getEncoding());
                    // The command name comes from setExt() and defaults to "ext".
                    post.addParameter( COMMAND, extCommand );
                    post.addParameter( PARAM1, dirname );

                    int code = getClient().executeMethod(post);
                    if ( code == HttpStatus.SC_NO_CONTENT || code == HttpStatus.SC_OK)
                    {
                        // The raw reply body is returned unparsed as the result.
                        result = post.getResponseBodyAsString();
                    } 
                    
                } catch (Exception e) {
                    log.error(e);
                    notifyListener( new TFileSystemEvent( this, TFileSystemEvent.EXT, false, e.getMessage() ) );
                } finally {
                    if (post != null) { 
                        post.releaseConnection();
                    } 
                }
            }
        }

        return result;
    }
   
    /**
     * Set external HTTP post command
     */
    public void setExt(String ext)
    {
        // Replaces the value sent in cmd by later ext() calls.
        this.extCommand = ext;
    }
    
    /**
     * Copy is not supported, always returns false
     * @param sourcefile file to copy.
     * @param destfile destination file
     */
    public boolean copy(TFile sourcefile, TFile destfile)
    {
        // This matches isSupported(), which reports the copy operation as unsupported.
        return false;
    }
    
    /**
     * Changing permissions is not supported, always returns false
     * @param dir filedir node.
     * @param perm permission container.
     */
    public boolean chmod(TFile dir, Object perm)
    {
        // This matches isSupported(), which reports the chmod operation as unsupported.
        return false;
    }
    
    /**
     * Does nothing here; every request is sent at the moment its file operation is called.
     */
    public void begin() {
    }

    /**
     * Does nothing, so a request already running is not interrupted.
     */
    public void cancel() {
    }

    /**
     * Returns null without sending anything; file operations are made through the methods above
     * instead.
     */
    public Object execute() throws ClientException {
        return null;
    }


    /**
     * Always reports false, and no connection is closed here; each request releases its own
     * connection when it finishes.
     */
    public boolean disconnect() {
        return false;
    }


}

package zalderex.download.http;

import zalderex.download.core.TFile;

/**
 * Extension of the TFile interface to support 
 * file and directory on distribute http file system
 *
 */
public class HTTPRemoteTFile implements TFile
{

    /**
     * Cached name
     */
    private String _name = null; 
    
    /**
     * Cached absolute path
     */
    private String _absolutePath = null;
        
    /**
     * Cached last modified property
     */
    private long _lastModified = -1L;
    
    
    /**
     * Cached file size property
     */
    private long _size = -1L;
    
    /**
     * Cached file type property
     */
    private int _type = FILE;
        
    /**
     * Unknown lastModified or size is passed as -1. listFiles uses type FOLDER for a directory
     * and FILE for a file.
     */
    public HTTPRemoteTFile(String absolutePath, String name, long lastModified, long fileSize, int fileType) 
    {
        _absolutePath = absolutePath;
        _name = name;
        _size = fileSize;
        _type = fileType;
        _lastModified = lastModified;
    }
    
    
    public String getName()
    {
      return _name;
    }

    public String getAbsolutePath() 
    {
        return _absolutePath;
    }
    
    public long getLastModified()
    {
      return _lastModified;
    }
    
    public long getSize()
    {
        return _size;
    }
    
    public int getType() {
        return _type;
    }
    
    /**
     * Grants every access and mode without any check.
     */
    public boolean hasPermission(int access, int mode) {
        return true;
    }
    
}

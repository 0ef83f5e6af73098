package zalderex.download.ftp;

import zalderex.download.core.TFile;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Class to encapsulate remote FTP files in a generic interface
 */
public class FTPRemoteTFile implements TFile {
	/**
	 * Either wraps an FTPFile and reads its values live, or holds the values given to the second
	 * constructor. The absolute path is set only by the second constructor.
	 */
	private FTPFile _file = null;
	private String _absolutePath = null;
	private String _name = null;
	private long _lastModified = -1;
	private long _size = -1;
	private int _type = 0;
	private boolean[][] _permissions = null;

	public FTPRemoteTFile(FTPFile file) {
		_file = file;
	}

	public FTPRemoteTFile(String absolutePath, String name, long lastModified,
						  long size, int type, boolean[][] permissions) {
		_absolutePath = absolutePath;
		_name = name;
		_size = size;
		_type = type;
		_lastModified = lastModified;
		_permissions = permissions;
	}

	public String getName() {
		String result = null;

		if (_file != null) {
			result = _file.getName();
		} else {
			result = _name;
		}

		return(result);
	}

	/**
	 * Method getAbsolutePath.
	 * @return String
	 */
	 public String getAbsolutePath() {
		 return(_absolutePath);
	 }

	public long getLastModified() {
		long result = -1;

		// An entry whose listing date could not be read has no timestamp and keeps -1.
		if (_file != null) {
		   if (_file.getTimestamp() != null) {
			   result = _file.getTimestamp().getTimeInMillis();
		   }
		} else {
			result = _lastModified;
		}

		return(result);
	}

	public long getSize() {
   	   long result = -1;

	   if (_file != null) {
		   result = _file.getSize();			
	   } else {
		   result = _size;
	   }

	   return(result);
	}

	/**
	 * Method getType.
	 * @return int
	 */
	public int getType() {
	   // A wrapped entry that is neither a directory nor a file reports FILE.
	   int result = FILE;

		if (_file != null) {
			if (_file.isDirectory()) {
				result = FOLDER;
			} else if (_file.isFile()) {
				result = FILE;
			}			
		} else {
			result = _type;
		}

		return(result);
	}

	public boolean hasPermission(int access, int permission) {
		boolean result = false;

		if (_file != null) {
			result = _file.hasPermission(access, permission);
		} else {
			// Indexed as [access][permission] in the array given to the constructor.
			result = _permissions[access][permission]; 
		}

		return(result);
	}

}

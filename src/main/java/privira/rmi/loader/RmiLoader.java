/*
 * Boots a client application whose classes are loaded over the network by a FileServerClassLoader.
 * A constructor takes either a codebase URL with an optional query or command-line arguments with
 * "/MXJ_..." prefixes; both install a permissive RMI security manager and record the codebase. The
 * static mxProperties table holds the codebase, the servlet-download marker and the file server
 * site for other classes to read. startRunning must follow construction: it chooses the file
 * server site, creates the loader, makes it the thread's context loader, and then instantiates and
 * runs the named Runnable.
 */
package privira.rmi.loader;

import java.net.URL;
import java.rmi.RMISecurityManager;
import java.security.Permission;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class RmiLoader 
{
	public final static String MXJ_ARGS_CLASS_NAME = "/MXJ_CLASS_NAME:";
	public final static String MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL = "/MXJ_FILE_SERVER_REMOTE_SITE_URL:";
	public final static String propertyFILE_SERVER_REMOTE_SITE_URL = "privira.application.codebase.remote.site";
	public final static String MXJ_ARGS_SERVLET_DOWNLOAD = "/MXJ_SERVLET_DOWNLOAD:";


	
	
	
    /**
     * Static, so it is shared by every RmiLoader instance and read by
     * FileServerGenericLoader.fileServletDownload; the presence of a servlet-download value
     * switches how files are requested.
     */
    protected static Hashtable mxProperties;
    protected URL urlJarFile;
    protected URL urlFileServerSite;
    protected String strClientClassName;
    protected FileServerClassLoader fileServerClassLoader;
    
    static
    {
		mxProperties = new Hashtable();
    }

	protected RmiLoader(String strURL, String strClientClassName) throws Exception
	{
		System.setSecurityManager(new RMIClientBootstrapSecurityManager());
		this.strClientClassName = strClientClassName;
		int index = strURL.indexOf("?");
		if (index != -1)
		{
			Map mapParameter = new HashMap();
			String strQuery = strURL.substring(index + 1);
			for (StringTokenizer stk = new StringTokenizer(strQuery, "&"); stk.hasMoreElements();)
			{
				String str = (String) stk.nextElement();
				// a parameter without '=' carries no value
				if (str.indexOf("=") == -1)
				{
					continue;
				}
				String strName = str.substring (0, str.indexOf("="));
				String strValue = str.substring (str.indexOf("=") + 1);
				mapParameter.put (strName.trim(), strValue.trim());
			}
			strURL = strURL.substring (0, index);
			// Only the File parameter is kept; if it is absent the value is null, and
			// Hashtable.put throws NullPointerException.
			mxProperties.put (MXJ_ARGS_SERVLET_DOWNLOAD, mapParameter.get(FileServerGenericLoader.tagFile));
		}
		initURL(strURL);
	}

    /**
     * Arguments are matched by prefix and the rest of the argument is the value; a repeated prefix
     * overrides earlier ones, and arguments without a known prefix are ignored.
     */
    protected RmiLoader(String [] strArgs) throws Exception 
    {
    	System.setSecurityManager(new RMIClientBootstrapSecurityManager());
		for(int i=0; i < strArgs.length; i++)
		{
			if (strArgs[i].startsWith(MXJ_ARGS_CLASS_NAME))
			{
				strClientClassName = strArgs[i].substring(MXJ_ARGS_CLASS_NAME.length());
			}
			else if(strArgs[i].startsWith(MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL))
			{
				urlFileServerSite = new URL (strArgs[i].substring(MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL.length()));
			}
			else if (strArgs[i].startsWith(MXJ_ARGS_SERVLET_DOWNLOAD))
			{
				mxProperties.put(MXJ_ARGS_SERVLET_DOWNLOAD, strArgs[i].substring(MXJ_ARGS_SERVLET_DOWNLOAD.length()));
			}
		}

		mxProperties.put ("privira.rmi.loader.RmiLoader.arguments", strArgs);

		Properties p = System.getProperties();
		// privira.application.codebase wins over java.rmi.server.codebase; when neither is set,
		// initURL throws.
		String strURL = ((p.getProperty("privira.application.codebase") == null) ?
						 p.getProperty("java.rmi.server.codebase")
						  : p.getProperty("privira.application.codebase"));

		initURL (strURL);
	}

	
	private void initURL (String strURL) throws Exception
		{
			if (strURL == null)
			{
                throw new Exception (" no codebase specified.");
			}
			
			mxProperties.put ("privira.application.codebase", strURL);
			urlJarFile = new URL (strURL);
			
		}
	
	
	public static Hashtable getMxProperties()
	{
		return mxProperties;
	}

	/**
	 * The file server site comes from the constructor argument, then a property stored in
	 * mxProperties, which is removed once used, and then the system property; it may remain null.
	 */
	public Object startRunning() throws Exception 
	{
		Object clientObject = null;
		if ((strClientClassName != null)
			&& (!strClientClassName.equals("")))
		{
			// get the url of the remote file server site from the properties
			if ((mxProperties.get(MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL) != null)
				&& (urlFileServerSite == null))
			{
				urlFileServerSite = new URL ((String) mxProperties.remove(MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL));			
			}

			// try to get the host and port of the file server in the system property
			if (urlFileServerSite == null)
			{
				Properties p = System.getProperties();
				String strFileServerSite = (String) p.get(propertyFILE_SERVER_REMOTE_SITE_URL);
				if (strFileServerSite != null)
				{
					urlFileServerSite = new URL(strFileServerSite);
				}
				
			}

			if (urlFileServerSite != null)
			{
				mxProperties.put (RmiLoader.propertyFILE_SERVER_REMOTE_SITE_URL, urlFileServerSite.toString());
			}

			// create the file server  class loader with containing the url of the jar
			fileServerClassLoader = new FileServerClassLoader(urlJarFile, urlFileServerSite);
			// Set before the client class loads so that code asking for the context class loader
			// also resolves through the file server.
			Thread.currentThread().setContextClassLoader(fileServerClassLoader);

			Class clientClass = Class.forName(strClientClassName, true, fileServerClassLoader);
			// The class must implement Runnable and have an accessible no-argument constructor;
			// run() completes on this thread before the object is returned.
			Runnable client = (Runnable) clientClass.newInstance();
			client.run();
			
			clientObject = client;
		}
		else
		{
			throw new Exception("Class name not found");
		}

		return clientObject;
	}

	/**
	 * fileServerClassLoader is assigned only in startRunning, so calling this earlier throws
	 * NullPointerException.
	 */
	public Class findClass (String strClassName) throws Exception
		{
            return fileServerClassLoader.loadClass (strClassName);
		}

    /**
     * Every check method is overridden to return without throwing, so permission checks made
     * through this manager never fail.
     */
    private class RMIClientBootstrapSecurityManager extends RMISecurityManager
    {
	    public synchronized void checkCreateClassLoader() {}
	    public synchronized void checkConnect(String host, int port) {}
	    public synchronized void checkAccess(Thread t) {}
	    public synchronized void checkAccess(ThreadGroup g) {}
	    public synchronized void checkPropertiesAccess() {}
		public void checkPermission(Permission perm){}
		public void checkPermission(Permission perm, Object context) {}
    }

   
   
    /**
     * Any exception during construction or running prints its stack trace and ends the JVM with
     * status 1.
     */
    public static void main(String[] strArgs) 
    {
        try
        {
            RmiLoader rmiLoader = new RmiLoader(strArgs);
            rmiLoader.startRunning();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
}

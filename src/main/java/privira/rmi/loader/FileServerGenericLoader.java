/*
 * Downloads a file's bytes over HTTP from a file server, either as a direct path or through a
 * servlet whose use is signalled by the shared RmiLoader properties. getFileFromFileServer builds
 * the query string from the internal version and the optional version and checksum, sends the
 * request with caching off, and reads exactly Content-Length bytes through getBodyStream. When the
 * caller asks for a check but gives neither version nor checksum, getCheckSum derives one from the
 * local copy: a run of summed entry sizes for a jar, or the file length otherwise. A
 * Privira-Answer header equal to EXCEPTION turns the body into the message of a thrown Exception.
 */
package privira.rmi.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileServerGenericLoader
{
	// file server constants
	public final static String tagFile 					= "File";
	public final static String tagVersion 				= "Version";
	public final static String tagCheckSum 				= "CheckSum";
	public final static String tagException 			= "EXCEPTION";
	/**
	 * Response header read after the download; only the exact value EXCEPTION makes the body an
	 * error text, and any other value or no header returns the body as file content.
	 */
	public final static String tagPriviraAnswer 			= "Privira-Answer";

	/**
	 * Number of jar entries whose sizes getCheckSum adds before it appends the running sum to the
	 * checksum string.
	 */
	public final static int    nbFile 					= 30;

	/**
	 * Runs once when the class loads and installs a JVM-wide default Authenticator, but only when
	 * both proxy properties are set; with either one missing, no authenticator is installed.
	 */
	static
	{
		if ((System.getProperty ("privira.proxy.username") != null) &&
			(System.getProperty ("privira.proxy.password") != null))
			Authenticator.setDefault (new PasswordAuthenticator (
									  System.getProperty ("privira.proxy.username"),
									  System.getProperty ("privira.proxy.password")));
	}

	// **********************************************************************************************
	// An Authenticator inner class used to pass a username and password to use a proxy
	// **********************************************************************************************
	private static class PasswordAuthenticator extends Authenticator
	{
		private String strUsername;
		private String strPassword;
		private PasswordAuthentication passwordAuthentication;

		/**
		 * Create a new PasswordAuthenticator with given logon and password
		 * @param strUsername - A username to be used to logon on a proxy
		 * @param strPassword - A password used to logon on a proxy
		 */
		public PasswordAuthenticator(String strUsername, String strPassword)
		{
			// strPassword must not be null; the static block only builds this class after checking
			// both properties.
			passwordAuthentication = new PasswordAuthentication (strUsername, strPassword.toCharArray());
		}//PasswordAuthenticator()

		/**
		 * @return a PasswordAuthentication with given logon/password
		 * @see java.net.Authenticator#getPasswordAuthentication()
		 */
		protected PasswordAuthentication getPasswordAuthentication()
		{
			return passwordAuthentication;
		}//getPasswordAuthentication()

	}//PasswordAuthenticator


	public static byte[] getFileFromFileServer (URL url, String strFile, boolean doCheck, String strVersion, String strCheckSum) throws Exception
		{
			// Requests always use a path starting with '/'; an empty strFile throws
			// StringIndexOutOfBoundsException here.
			if (strFile.charAt(0) != '/')
			{
				strFile = "/" + strFile;
			}

			URL urlToFileServer = null;
			String strRequest = "";
			String strParameter = "";
			// Version and checksum are sent only when doCheck is true, joined by '&' when both are
			// given, e.g. "Version=2&CheckSum=abc".
			if (doCheck)
			{
				if (strVersion != null)
				{
					strParameter = tagVersion + "=" + strVersion;
				}

				if (strCheckSum != null)
				{
					if (strVersion != null)
					{
						strParameter = strParameter + "&";
					}
					strParameter = strParameter + tagCheckSum + "=" + strCheckSum;
				}


				// With neither value supplied, the checksum of the local copy is sent instead; if
				// getCheckSum returns null, no check parameter is added.
				if ((strVersion == null) && (strCheckSum == null))
				{
					strCheckSum = getCheckSum(strFile);
					if (strCheckSum != null)
					{
						strParameter = tagCheckSum + "=" + strCheckSum;
					}
				}
			}

			if (!strParameter.equals(""))
			{
				strParameter = "&" + strParameter;
			}
			// The internal version always comes first, so with version "2" and checksum "abc" the
			// parameter string becomes "InternalVersion=1&Version=2&CheckSum=abc".
			strParameter = Version.tagInternalVersion + "=" + Version.strVersion + strParameter;
			// In servlet mode the file goes in a File parameter on the base URL's path, e.g.
			// "/srv?File=/a.jar&InternalVersion=1"; otherwise the file itself is the path, e.g.
			// "/a.jar?InternalVersion=1".
			if (FileServerGenericLoader.fileServletDownload() != null)
			{
				strRequest = url.getFile();
				strRequest = strRequest + "?File=" + strFile;
				if (!strParameter.equals(""))
				{
                    strRequest = strRequest + "&" + strParameter;
                }
            }
            else
            {
                strRequest = strFile;
                if (!strParameter.equals(""))
                {
                    strRequest = strRequest + "?" + strParameter;
				}
			}


			// create a connection to the url and get the input stream
			urlToFileServer = new URL (url.getProtocol(), url.getHost(), url.getPort(), strRequest);
			URLConnection urlConnection = urlToFileServer.openConnection();
			urlConnection.setUseCaches(false);
			// Set client header for privira fileserver servlet
			urlConnection.setRequestProperty ("PRIVIRA-EXTENSION", "privira/privira.rmi.loader.FileServerGenericLoader");


			// get the input stream of the connection
			InputStream inputStream = urlConnection.getInputStream();

			// check the length of the file received
			if (urlConnection.getContentLength() == -1)
			{
				inputStream.close();
				throw new Exception("unable to get file " + strFile + " from " + url + ".");
			}

			// A length of -1 was rejected above, so both branches below get a non-negative byte
			// count for getBodyStream.
			String strStatus = urlConnection.getHeaderField(tagPriviraAnswer);

			if ((strStatus != null) && (strStatus.equals(tagException)))
			{
                // read the stream
                byte [] inputFile = getBodyStream(inputStream, urlConnection.getContentLength());
                inputStream.close();
                throw new Exception(new String(inputFile));
			}
			else
			{
                // put the file received in a byte array
                byte [] inputFile = getBodyStream(inputStream, urlConnection.getContentLength());
                inputStream.close();
                return inputFile;
			}
		}


	public static byte[] getFileFromFileServer (URL url, String strFile) throws Exception
		{
            return getFileFromFileServer(url, strFile, false, null, null);
		}


	public static String fileServletDownload()
		{
			return (String) RmiLoader.getMxProperties().get(RmiLoader.MXJ_ARGS_SERVLET_DOWNLOAD);
		}

	/**
	 * Returns null when the destination file cannot be read, because every exception is swallowed;
	 * an empty jar gives "" rather than null.
	 */
	public static String getCheckSum (String strFile)
		{
			String strCheckSum = null;
			if (FileServerClassLoader.isInJarFolder (strFile))
			{
				try
				{
					String strDestFile = FileServerClassLoader.getDestFileName (strFile);
					JarFile jarFile = new JarFile (strDestFile);

					Enumeration enumeration = jarFile.entries();

					StringBuffer result = new StringBuffer();

					int nb = 0;

					long sum = 0;
					// The first 30 entry sizes are summed; when the next entry arrives the sum is
					// appended, that entry's size starts a new sum with nb reset to 0, and 30 more
					// entries are then added before the next append.
					while (enumeration.hasMoreElements())
					{
						JarEntry jarEntry = (JarEntry) enumeration.nextElement();
						if (nb < nbFile)
						{
                            sum = sum + jarEntry.getSize();
                            nb++;
                            continue;
						}
						else
						{
							result.append(sum);
							sum = jarEntry.getSize();
							nb = 0;
						}
					}
					// The last partial sum is appended only if non-zero, so a trailing run of
					// empty entries adds nothing.
					if (sum != 0)
					{
						result.append(sum);
					}

					jarFile.close();
					strCheckSum = result.toString();
				}
				catch (Exception e)
				{}
			}
			else
			{
				try
				{
					// For a file outside the jar folder, the checksum is its length as a decimal
					// string; File.length returns 0 for a file that does not exist.
					File file = new File(FileServerClassLoader.getDestFileName(strFile));
					strCheckSum = file.length() + "";
				}
				catch (Exception e)
				{}
			}
			return strCheckSum;
		}

	/**
	 * Fills a buffer of exactly count bytes; with count 0 the first read asks for 0 bytes, gets 0,
	 * and an empty array is returned.
	 */
	public static byte[] getBodyStream (InputStream inputStream, int count) throws IOException
		{
			byte [] tab = new byte[count];
			int iTempReceived = 0;
			int iReceived = 0;
			// The loop stops when the buffer is full, since a read of zero length then returns 0,
			// or when the stream ends and read returns -1.
			while (((iTempReceived = (inputStream.read (tab, iReceived, count - iReceived))) > 0))
			{
                iReceived = iReceived + iTempReceived;
			}
			if (iReceived < count)
			{
				throw new IOException("the connection ended after " + iReceived + " of " + count + " bytes.");
			}
			return tab;
		}
}

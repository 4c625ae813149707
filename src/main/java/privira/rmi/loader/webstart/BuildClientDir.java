/*
 * Prepares a per-user Windows client directory from launch arguments and then starts a client from
 * it. main checks that at least 16 arguments arrived. It then downloads two bootstrap jars from
 * the file server named by /FILE_SERVER= and /FILE_SERVER_PORT= into the client directory and its
 * mxdoc subfolder, writes the webclient.cmd and mxdoc\jmdbrowser.cmd batch scripts there, and runs
 * webclient.cmd. Each step reads its values again from the same argument array through getArgument
 * and derives the directory again with computeClientDirPath, so the steps share no state beyond
 * those arguments. The download steps must come first, because they create the folders the scripts
 * are written into.
 */
package privira.rmi.loader.webstart;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class BuildClientDir {
	/**
	 * Request parameter name, status value and header name of the file-server protocol used by
	 * getFileFromFileServer; a response whose tagPriviraAnswer header equals tagException carries
	 * an error text instead of the file.
	 */
	public static final String tagFile = "File";
	public static final String tagException = "EXCEPTION";
	public static final String tagPriviraAnswer = "Privira-Answer";

	/**
	 * Prefixes of the slash-style arguments read by getArgument; each ends in '=', so
	 * /FILE_SERVER= does not match an argument starting /FILE_SERVER_PORT=, and /MXDOC_SERVER=
	 * does not match /MXDOC_SERVER_PORT=.
	 */
	public static final String FILE_SERVER ="/FILE_SERVER=";
	public static final String FILE_SERVER_PORT ="/FILE_SERVER_PORT=";
	public static final String MXDOC_SERVER ="/MXDOC_SERVER=";
	public static final String MXDOC_SERVER_PORT ="/MXDOC_SERVER_PORT=";
	public static final String MXDOC_HTTP_PROXY_HOST = "/MXDOC_HTTP_PROXY_HOST=";
	public static final String MXDOC_HTTP_PROXY_PORT = "/MXDOC_HTTP_PROXY_PORT=";
	public static final String MXDOC_PROXY_AUTHENTIFICATION_NAME = "/MXDOC_PROXY_AUTHENTIFICATION_NAME=";
	public static final String MXDOC_PROXY_AUTHENTIFICATION_PASSWD = "/MXDOC_PROXY_AUTHENTIFICATION_PASSWD=";
	public static final String CLIENT_DIR ="/CLIENT_DIR=";
	/**
	 * Arguments with these prefixes are copied whole into the generated java command lines.
	 */
	public static final String JAVA_SECURITY_POLICY = "-Djava.security.policy=";
	public static final String RMI_SERVER_CODE_BASE = "-Djava.rmi.server.codebase=";

	/**
	 * Server-relative jar paths; each is used both as the URL path and as the File request
	 * parameter.
	 */
	public final static String MXJ_BOOT_URL_FROM_FS="webclient/jar/mxjboot.jar";
	public final static String MXJ_MXDOC_BOOT_URL_FROM_FS="webclient/mxdoc/mxjboot.jar";
	/**
	 * Prefixes of arguments that override the Java home and heap sizes in webclient.cmd.
	 */
	public final static String MXJ_JAVA_HOME="JAVA_HOME=";
	public final static String MXJ_JAVA_MAX_HEAP="JAVA_MAX_HEAPSIZE=";
	public final static String MXJ_JAVA_MIN_HEAP="JAVA_MIN_HEAPSIZE=";

	/** Start method */
	public static void main(String[] argv) {
		// Only the count is checked, not which prefixes are present.
		if (argv.length >= 16) {
			try {
				BuildClientDir buildClientDir = new BuildClientDir();
				// Any exception stops the remaining steps, so no script is written and no client
				// is launched after a failed download.
				buildClientDir.getBoot(argv);
				buildClientDir.getMxDocBoot(argv);
				File clientCmdFile = buildClientDir.createClientCmdFile(argv);
				buildClientDir.createMxDocCmdFile(argv);
				// launchWebClient ends the JVM through System.exit once the client process ends.
				buildClientDir.launchWebClient(clientCmdFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("Please Enter the minimum number of arguments in the JNLP file...");
		}
	}

	private BuildClientDir() {
	}

	/**
	 * Downloads the webclient bootstrap jar and stores it as mxjboot.jar in the client directory.
	 * The download happens before the directory check, so a failed download creates no directory.
	 */
	private void getBoot(String[] strArgs) throws Exception{
		
		URL servUrl = null;
		String strMxjBootUrl = "";
		byte []jarFile;

		String fileServerHost = getArgument(strArgs, FILE_SERVER);
		String fileServerPort = getArgument(strArgs, FILE_SERVER_PORT);
		String jnlpClientPath = (getArgument(strArgs, CLIENT_DIR));
		String clientPath = computeClientDirPath(jnlpClientPath);

		System.out.println(FILE_SERVER + fileServerHost);
		System.out.println(FILE_SERVER_PORT + fileServerPort);
		System.out.println(CLIENT_DIR + clientPath);

		strMxjBootUrl = new StringBuilder(64).append("http://").append(fileServerHost).append(":").append(fileServerPort).append("/").append(MXJ_BOOT_URL_FROM_FS).toString();
		servUrl = new URL(strMxjBootUrl);
		try {
			jarFile = getFileFromFileServer(servUrl, MXJ_BOOT_URL_FROM_FS);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			// Rethrown after logging, so main aborts all later steps.
			throw e;
		}
		
		File clientPathFile = new File(clientPath);
		// mkdirs also creates any missing parent folders; a false result aborts the whole setup.
		if (! clientPathFile.exists()) {
			boolean success = clientPathFile.mkdirs();
			if (success) {
				System.out.println ("The folder " + "CLIENT_DIR" + " has been created: " + clientPathFile);
			} else {
				throw new Exception("Failed to create " + "CLIENT_DIR" + ": " + clientPathFile);
			}
		}
		
		// Paths are joined with a backslash, so the generated layout uses Windows separators.
		String destJarFile = clientPath + "\\mxjboot.jar";
		createMxjBoot(jarFile, destJarFile);
	}

	private String computeClientDirPath(String jnlpPath) throws Exception {
		//Get the Client Path User.Name from the JNLP
		String returnedString = null;
		String rootClientPath = null;
		
		String userName = System.getProperty("user.name");
		
		if (jnlpPath.indexOf("\\USER.NAME") == -1) {
			returnedString = jnlpPath;
		} else {
			rootClientPath = jnlpPath.substring(0,jnlpPath.indexOf("\\USER.NAME"));
			returnedString = rootClientPath + "\\" + userName;
		}
		return returnedString;
	}

	
	/**
	 * Same steps as getBoot, but for the mxdoc bootstrap jar, which is stored in the mxdoc
	 * subfolder; mkdirs would also create the client directory itself if it were still missing.
	 */
	private void getMxDocBoot(String[] strArgs) throws Exception  {

		URL servUrl = null;
		String strMxjMxDocBootUrl = "";
		byte []jarFile;

		String fileServerHost = getArgument(strArgs, FILE_SERVER);
		String fileServerPort = getArgument(strArgs, FILE_SERVER_PORT);
		String jnlpClientPath = (getArgument(strArgs, CLIENT_DIR));
		String clientPath = computeClientDirPath(jnlpClientPath);
		String mxDocClientPath = clientPath + "\\mxdoc";
		
		strMxjMxDocBootUrl =  new StringBuilder(64).append("http://").append(fileServerHost).append(":").append(fileServerPort).append("/").append(MXJ_MXDOC_BOOT_URL_FROM_FS).toString();
		servUrl = new URL(strMxjMxDocBootUrl);		
		try {
			jarFile = getFileFromFileServer(servUrl, MXJ_MXDOC_BOOT_URL_FROM_FS);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw e;
		}

		File mxDocClientPathFile = new File(mxDocClientPath);
		if (! mxDocClientPathFile.exists()) {
			boolean success = mxDocClientPathFile.mkdirs();
			if (success) {
				System.out.println ("The folder "+  "mxdoc" + " has been created: " + mxDocClientPathFile);
			} else {
				throw new Exception("Failed to create " + "mxdoc" + ": " + mxDocClientPathFile);
			}
		}
		
		String destJarFile = mxDocClientPath + "\\mxjboot.jar";
		createMxjBoot(jarFile, destJarFile);
	}

	private static byte[] getFileFromFileServer(URL url, String strFile) throws Exception {
		// Requests the URL's own path with ?File=<strFile> appended, on the same protocol, host
		// and port, for example /webclient/jar/mxjboot.jar?File=webclient/jar/mxjboot.jar.
		String strRequest = new StringBuilder().append(url.getFile()).append("?").append(tagFile).append("=").append(strFile).toString();
		URL urlToFileServer = new URL(url.getProtocol(), url.getHost(), url.getPort(), strRequest);
		URLConnection urlConnection = urlToFileServer.openConnection();
		// Caching is switched off so the connection does not use cached content for the jar.
		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty("PRIVIRA-EXTENSION", "privira/privira.rmi.loader.FileServerGenericLoader");
		InputStream inputStream = urlConnection.getInputStream();
		// An unknown length (-1) is rejected because getBodyStream needs the exact byte count up
		// front.
		if (urlConnection.getContentLength() == -1) {
			inputStream.close();
			throw new Exception("unable to get file " + strFile + " from " + url + ".");
		}
		String strStatus = urlConnection.getHeaderField(tagPriviraAnswer);
		byte[] inputFile;

		// When the answer header says EXCEPTION, the whole body is read and becomes the thrown
		// exception's message.
		if (tagException.equals(strStatus)) {
			inputFile = getBodyStream(inputStream, urlConnection.getContentLength());
			inputStream.close();
			throw new Exception(new String(inputFile));
		}
		inputFile = getBodyStream(inputStream, urlConnection.getContentLength());
		// Close inputStream.
		inputStream.close();
		return inputFile;
	}

	/**
	 * Reads exactly iContentLength bytes, looping because one read may return fewer bytes than
	 * requested. The loop stops when read returns 0 or -1, so a stream that ends early raises an
	 * IOException. For length 0, the first read asks for 0 bytes and returns 0, so an empty array
	 * comes back.
	 */
	private static byte[] getBodyStream(InputStream inputStream, int iContentLength) throws IOException {
		byte[] tab = new byte[iContentLength];
		int iTempReceived = 0;
		int iReceived = 0;
		while ((iTempReceived = inputStream.read(tab, iReceived, iContentLength - iReceived)) > 0) {
			iReceived += iTempReceived;
		}
		if (iReceived < iContentLength) {
			throw new IOException("the connection ended after " + iReceived + " of " + iContentLength + " bytes.");
		}
		return tab;
	}

	/**
	 * An empty download writes nothing, so a jar already at strDestFile stays in place; otherwise
	 * the file is overwritten with the downloaded bytes.
	 */
	private void createMxjBoot(byte[] byteFile, String strDestFile) throws Exception {
		if (byteFile.length != 0) {
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(strDestFile);
				fos.write(byteFile);
				fos.close();
				System.out.println(strDestFile + " copied.");
			} catch (Exception e) {
				System.out.println(e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * Returns the text after the prefix of the first argument that starts with it, or null if none
	 * does; later duplicates are ignored. For example, /CLIENT_DIR=C:\clients with prefix
	 * /CLIENT_DIR= yields C:\clients.
	 */
	private static String getArgument(String[] strArgs, String neededArg) {
		for (int i=0; i < strArgs.length ;i++) {
			if (strArgs[i].startsWith(neededArg)) {
				return strArgs[i].substring(neededArg.length());
			}
		}
		return null;
	}

	/**
	 * Writes webclient.cmd into the client directory. The script puts the Java folders on PATH and
	 * runs RmiLoader from mxjboot.jar with the policy and codebase options plus every argument
	 * that passes the filter below.
	 */
	public File createClientCmdFile(String[] args) throws Exception {
		String jnlpClientPath = (getArgument(args, CLIENT_DIR));
		String destDir = computeClientDirPath(jnlpClientPath);
		File webclientCmd = new File(destDir, "webclient.cmd");
		// The launcher's own java.home is the default; a JAVA_HOME= argument replaces it.
		String javaHome = System.getProperty("java.home");
		String javaSecPolicy = "";
		String commandArgs = "";
		String rmiServerCodeBase = "";

		String strXmx = null;
		String strXms = null;

		// analyse arguments
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// The branches are exclusive and tested in order, so an argument matching an earlier
			// prefix never reaches the pass-through filter. For a repeated prefix the last
			// occurrence wins here, unlike in getArgument.
			if (arg.startsWith(JAVA_SECURITY_POLICY)) {
				javaSecPolicy = arg;
			} else if (arg.startsWith(RMI_SERVER_CODE_BASE)) {
				rmiServerCodeBase = arg;
			} else if (arg.startsWith(MXJ_JAVA_HOME)) {
				javaHome = arg.substring(MXJ_JAVA_HOME.length());
			} else if (arg.startsWith(MXJ_JAVA_MAX_HEAP)) {
				strXmx = arg.substring(MXJ_JAVA_MAX_HEAP.length());
			} else if (arg.startsWith(MXJ_JAVA_MIN_HEAP)) {
				strXms = arg.substring(MXJ_JAVA_MIN_HEAP.length());
			} else if ((arg.indexOf(FILE_SERVER) == -1) 
					&& (arg.indexOf(FILE_SERVER_PORT) == -1) 
					&& (arg.indexOf(CLIENT_DIR) == -1) 
					&& (arg.indexOf(MXDOC_HTTP_PROXY_HOST) == -1) 
					&& (arg.indexOf(MXDOC_HTTP_PROXY_PORT) == -1) 
					&& (arg.indexOf("-Djava") == -1)) {	// other -Djava options are not passed on
				// The filter tests indexOf, so a marker anywhere inside an argument excludes it.
				// /MXDOC_SERVER=, /MXDOC_SERVER_PORT= and the proxy authentication arguments are
				// not filtered, so they are appended, each with a leading space.
				commandArgs = commandArgs + " " + arg;
			}
		}

		String javaCmd = "java ";
		// Heap options appear only when given: JAVA_MAX_HEAPSIZE=512M adds -Xmx512M, and
		// JAVA_MIN_HEAPSIZE=256M adds -Xms256M.
		if (strXmx != null) {
			javaCmd = javaCmd + "-Xmx" + strXmx + " ";
		}
		if (strXms != null) {
			javaCmd = javaCmd + "-Xms" + strXms + " ";
		}

		// The classpath is relative, so the script has to run with the client directory as its
		// working directory, which launchWebClient arranges. A missing policy or codebase leaves
		// only an extra space.
		javaCmd = javaCmd + "-cp mxjboot.jar "
				+ javaSecPolicy
				+ " " + rmiServerCodeBase
				+ " privira.rmi.loader.RmiLoader"
				+ commandArgs;

		// The bin folder under the client directory is appended to PATH after the Java folders.
		String[] cmdFile = {
				"@ECHO OFF",
				"setlocal",
				"",
				"REM This file was created by the PRIVIRA JWS WEB CLIENT APPLICATION",
				"REM Please do not modify this file.",
				"",
				"set JAVAHOME=" + javaHome,
				"set PATH=%JAVAHOME%\\jre\\bin;%JAVAHOME%\\jre\\bin\\client;%JAVAHOME%\\bin;%JAVAHOME%\\bin\\client;%PATH%",
				"set "
						+ "PATH=%PATH%;"
						+ destDir
						+ File.separator
						+ "bin" + "\\",
				"",
				javaCmd,
				"",
				"endlocal"
		};
		writeToFile(cmdFile, webclientCmd);
		return webclientCmd;
	}

	/**
	 * Writes mxdoc\jmdbrowser.cmd in one of three variants that differ only in the proxy options
	 * on the java line. The codebase and -fs: server come from /MXDOC_SERVER= and
	 * /MXDOC_SERVER_PORT=, and %1 to %6 forward up to six script arguments.
	 */
	public void createMxDocCmdFile(String[] args) throws Exception {
		String mxDocServerHost = getArgument(args, MXDOC_SERVER);
		String mxDocServerPort = getArgument(args, MXDOC_SERVER_PORT);
		String mxDocHttpProxyHost = getArgument(args, MXDOC_HTTP_PROXY_HOST);
		String mxDocHttpProxyPort = getArgument(args, MXDOC_HTTP_PROXY_PORT);
		String mxDocProxyAuthentificationName = getArgument(args, MXDOC_PROXY_AUTHENTIFICATION_NAME);
		String mxDocProxyAuthentificationPass = getArgument(args, MXDOC_PROXY_AUTHENTIFICATION_PASSWD);
		String jnlpClientPath = (getArgument(args, CLIENT_DIR));
		String destDir = computeClientDirPath(jnlpClientPath).concat("\\mxdoc");
		File jmdbrowserCmd = new File(destDir, "jmdbrowser.cmd");
		String javaHome = System.getProperty("java.home");
		String javaSecPolicy = "";
		String rmiServerCodeBase = "";

		// analyse arguments
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Unlike in createClientCmdFile, both checks run for every argument, and the last
			// match of each prefix wins.
			if (arg.startsWith(JAVA_SECURITY_POLICY)) {
				javaSecPolicy = arg;

			}
			if (arg.startsWith(RMI_SERVER_CODE_BASE)) {
				rmiServerCodeBase = arg;
			}
		}

		// Each variant first changes into an mxdoc folder relative to its working directory and
		// switches the console to code page 437 before starting Java.
		String[] cmdFileNoProxy = { "@ECHO OFF",
				"setlocal",
				"",
				"REM This file was created by the PRIVIRA JWS WEB CLIENT APPLICATION.",
				"",
				"REM Do not remove the following line", "cd mxdoc", "",
				"set JAVAHOME=" + javaHome,
				"REM  (US character code)", "chcp 437",
				"set PATH=%JAVAHOME%\\bin;%JAVAHOME%\\bin\\client;%PATH%",
				"set " + "PATH=%PATH%;" + destDir + File.separator + "bin"
				+ "\\", "", "REM No HTTP Proxy used",
				"REM java -Xms256M -Xmx512M -Xss16M -cp ...",
				"java -cp mxjboot.jar " + javaSecPolicy
				+ " -Djava.rmi.server.codebase=http://" + mxDocServerHost
				+ ":" + mxDocServerPort
				+ "/privira.download.jmdbrowser.download"
				+ " privira.rmi.loader.RmiLoader /MXJ_CLASS_NAME:"
				+ "privira.JMDBrowser.JMDBrowser" + " -fs:"
				+ mxDocServerHost + ":" + mxDocServerPort + " %1 %2 %3 %4 %5 %6", 
				"",
				"endlocal" };
		String[] cmdFileProxy = { "@ECHO OFF",
				"setlocal",
				"",
				"REM This file was created by the PRIVIRA JWS WEB CLIENT APPLICATION.",
				"",
				"REM Do not remove the following line", "cd mxdoc", "",
				"set JAVAHOME=" + javaHome,
				"REM  (US character code)", "chcp 437",
				"set PATH=%JAVAHOME%\\bin;%JAVAHOME%\\bin\\client;%PATH%",
				"set " + "PATH=%PATH%;" + destDir + File.separator
				+ "bin" + "\\", "",
				"REM HTTP Proxy used without authentification",
				"java -Dhttp.proxyHost=" + mxDocHttpProxyHost
				+ " -Dhttp.proxyPort=" + mxDocHttpProxyPort
				+ " -cp mxjboot.jar "
				+ javaSecPolicy + " -Djava.rmi.server.codebase=http://"
				+ mxDocServerHost + ":" + mxDocServerPort
				+ "/privira.download.jmdbrowser.download"
				+ " privira.rmi.loader.RmiLoader /MXJ_CLASS_NAME:"
				+ "privira.JMDBrowser.JMDBrowser" + " -fs:"
				+ mxDocServerHost + ":" + mxDocServerPort + " %1 %2 %3 %4 %5 %6",
				"",
				"endlocal" };
		String[] cmdFileProxyAuthentification = { "@ECHO OFF",
				"setlocal",
				"",
				"REM This file was created by the PRIVIRA JWS WEB CLIENT APPLICATION.",
				"",
				"REM Do not remove the following line", "cd mxdoc", "",
				"set JAVAHOME=" + javaHome,
				"REM  (US character code)", "chcp 437",
				"set PATH=%JAVAHOME%\\bin;%JAVAHOME%\\bin\\client;%PATH%",
				"set " + "PATH=%PATH%;" + destDir + File.separator
				+ "bin" + "\\", "",
				"REM HTTP Proxy used with authentification",
				"java -Dhttp.proxyHost=" + mxDocHttpProxyHost
				+ " -Dhttp.proxyPort=" + mxDocHttpProxyPort
				+ " -Dprivira.proxy.username="
				+ mxDocProxyAuthentificationName
				+ " -Dprivira.proxy.password="
				+ mxDocProxyAuthentificationPass + " -cp mxjboot.jar "
				+ javaSecPolicy
				+ " -Djava.rmi.server.codebase=http://" + mxDocServerHost
				+ ":" + mxDocServerPort
				+ "/privira.download.jmdbrowser.download"
				+ " privira.rmi.loader.RmiLoader /MXJ_CLASS_NAME:"
				+ "privira.JMDBrowser.JMDBrowser" + " -fs:" + mxDocServerHost + ":"
				+ mxDocServerPort + " %1 %2 %3 %4 %5 %6", "",
				"endlocal" };

		// A value still equal to its placeholder text means the option was not configured. An
		// unreplaced proxy host selects the script without a proxy; otherwise, an unreplaced user
		// name selects the proxy script without credentials.
		if (mxDocHttpProxyHost.equals("%MXDOC_HTTP_PROXY_HOST_NAME%")) {
			writeToFile(cmdFileNoProxy, jmdbrowserCmd);
		} else {
			if (mxDocProxyAuthentificationName
					.equals("%MXDOC_PROXY_AUTHENTIFICATION_NAME%")) {
				writeToFile(cmdFileProxy, jmdbrowserCmd);
			} else {
				writeToFile(cmdFileProxyAuthentification, jmdbrowserCmd);
			}
		}
	}	

	/**
	 * Replaces the file with the given lines, ending each with the platform line separator. A file
	 * that cannot be opened raises a RuntimeException naming it.
	 */
	private static void writeToFile(String[] lines, File file) {
		System.out.println("Build " + file.getAbsolutePath());
		PrintWriter pw;
		if (file.exists())
			file.delete();
		try {
			pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		} catch (IOException e) {
			throw new RuntimeException("Failed to create writer to file: "
					+ file);
		}
		try {
			for (int i = 0; i < lines.length; i++) {
				pw.println(lines[i]);
			}
			pw.flush();
		} finally {
			pw.close();
		}
	}

	/**
	 * Runs the script with its own folder as working directory and copies its stdout and stderr to
	 * the console and to jws.log in that folder. It then waits for the process and exits the JVM
	 * with status 0 whatever the outcome. If exec fails, the method only logs and returns.
	 */
	void launchWebClient(File webClientCmdFile) {
		PrintWriter logFileWriter;
		Process xProcess;
		Thread stdoutThread = null;
		Thread stderrThread = null;
		File workingDir = webClientCmdFile.getParentFile();
		try {
			System.out.println("Exec: " + webClientCmdFile + ", in working dir: " + workingDir);
			xProcess = Runtime.getRuntime().exec(webClientCmdFile.getAbsolutePath(), null, workingDir);

		} catch(IOException e) {
			System.err.println("Failure executing process: " + webClientCmdFile.getAbsolutePath() + ", in working dir: " + workingDir);
			e.printStackTrace(System.err);
			return;
		}
		File logFile = new File(workingDir, "jws.log");
		System.out.println("Logging process output to file: " + logFile);
		try {
			logFileWriter = new PrintWriter(new FileOutputStream(logFile));
			// Each stream is drained on its own thread so the child cannot block on a full output
			// pipe. Both threads share one log writer, so their lines interleave in arrival order.
			ReaderWriterPipe stdoutReaderWriter = new ReaderWriterPipe(new BufferedReader(
					new InputStreamReader(xProcess.getInputStream())), logFileWriter);
			ReaderWriterPipe stderrReaderWriter = new ReaderWriterPipe(new BufferedReader(
					new InputStreamReader(xProcess.getErrorStream())), logFileWriter);
			stdoutThread = new Thread(stdoutReaderWriter, "stdoutReader");
			stderrThread = new Thread(stderrReaderWriter, "stderrReader");
			stdoutThread.start();
			stderrThread.start();
		} catch (FileNotFoundException e) {
			System.err.println("Failed to write to log file: " + logFile);
			e.printStackTrace(System.err);
			// Without a log file no reader threads start and stdoutThread stays null, so the joins
			// below are skipped.
			logFileWriter = null;
		}
		try {
			xProcess.waitFor();
			// the log is closed and the JVM ends only once both pipes have written their last lines
			if (stdoutThread != null) {
				stdoutThread.join();
				stderrThread.join();
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace(System.err);

		} finally {
			if (xProcess != null) {
				// destroy has no effect on a process that has already ended; it matters when the
				// wait was interrupted.
				xProcess.destroy();
				xProcess = null;
			}
			if (logFileWriter != null) {
				logFileWriter.close();
				logFileWriter = null;
			}
			// exit ends the JVM even if other non-daemon threads are still running.
			System.exit(0);
		}
	}

	/**
	 * Copies lines from one process stream to the console and to the shared log until end of
	 * stream. It flushes after each line so the log is current when System.exit runs.
	 */
	private static final class ReaderWriterPipe implements Runnable {
		private BufferedReader reader;
		private PrintWriter pw;
		public ReaderWriterPipe(BufferedReader reader, PrintWriter pw) {
			this.reader = reader;
			this.pw = pw;
		}
		public void run() {
			try {
				while (reader != null && pw != null) {
					String sLine = reader.readLine();
					if (sLine == null)
						return;
					System.out.println(sLine);
					pw.println(sLine);
					pw.flush();
				}
			} catch (IOException e) {
				e.printStackTrace(System.err);
			} finally {
				// Closing its own reader releases this pipe's process stream; a failure to close
				// is only printed.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace(System.err);
					}
					reader = null;
				}
				// the log writer is shared by both pipes: launchWebClient closes it
				if (pw != null) {
					pw.flush();
					pw = null;
				}
			}
		}
	}   

}

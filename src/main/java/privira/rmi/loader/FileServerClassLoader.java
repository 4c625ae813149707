/*
 * Prepares a local cache of jar and native files described by a manifest fetched from a file
 * server, then serves classes and resources from the opened jars, falling back to class bytes held
 * in memory. The constructor does all the work in one pass. It resolves the manifest path and
 * parses the manifest into physical and memory entries. It decides per physical entry whether to
 * download by comparing checksums or versions against the file.version records in jar/, bin/ and
 * the working directory, then rewrites those records, sets the RMI codebase property and fills the
 * memory table. findClass, findResource and findResources then read only the arrayJarFiles and
 * hashtableMemory state the constructor built, so they depend on construction having completed.
 * The static helpers map a manifest path to its local destination by extension.
 */
package privira.rmi.loader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import privira.rmi.loader.parser.CheckFile;
import privira.rmi.loader.parser.FileVersion;
import privira.rmi.loader.parser.Parser;
import privira.rmi.loader.parser.VersionParser;

/**
 * The class loader, a preloader kind in charge of downloading the jar
 * and native files locally, then loading the classes from these jars
 * or from the files kept in memory in a Hashtable
 */
public class FileServerClassLoader
    extends SecureClassLoader {
    /**
     * Folders are relative to the working directory; getDestFileName places jars under
     * strJarFolder and native files under strBinFolder, and each of those folders and the working
     * directory keeps its own strFileVersion record.
     */
    public final static String strJarFolder = "jar/";
    public final static String strBinFolder = "bin/";
    public final static String strFileVersion = "file.version";
    /**
     * Tag names used to write each file.version record as a Files element wrapping one File
     * element per kept file, with optional Version and CheckSum attributes and the manifest path
     * as text, each line ending in CRLF; VersionParser reads these files back.
     */
    public final static String tagFiles = "Files";
    public final static String tagFile = "File";
    public final static String tagVersion = "Version";
    public final static String tagCheckSum = "CheckSum";

    /**
     * Open jars kept in manifest order, for jar entries only; loadClassData and findResource take
     * the first jar that has the entry, so earlier manifest entries shadow later ones.
     */
    private JarFile[] arrayJarFiles;
    /**
     * Raw bytes of the memory-download files keyed by the path exactly as the manifest gives it;
     * loadClassData looks up keys of the form a/b/C.class, so only entries written that way can be
     * found as classes.
     */
    private Hashtable hashtableMemory;

    /**
     * Throws when neither the servlet nor the codebase URL names a manifest, and lets failures to
     * fetch the manifest, or in the non-jni branch to write or open a downloaded file, propagate;
     * a failure to fetch an individual file is only printed and that file is skipped.
     */
    FileServerClassLoader(URL url, URL urlFileServerSite) throws Exception {
        super(FileServerClassLoader.class.getClassLoader());

        // A manifest path supplied by the servlet download takes precedence; the URL's own file
        // part is used only when that is null, and then it must contain .download or .classpath.
        String fileClassPath = FileServerGenericLoader.fileServletDownload();

        if (fileClassPath == null) {
            if (url.getFile().trim().indexOf(".download") == -1 &&
                url.getFile().trim().indexOf(".classpath") == -1) {
                throw new Exception(" no file .download is specified in your codebase.");
            }
            fileClassPath = url.getFile();
        }

        // the dots before the extension are turned into path separators
        String strAdaptedFilePath = fileClassPath;
        // Example: x.y.z.classpath splits at its last dot into x.y.z and .classpath, giving
        // x/y/z.classpath; a path with no dot is kept as it is.
        int iLastSeparatorIndex = fileClassPath.lastIndexOf(".");
        if(iLastSeparatorIndex!=-1){
        	String strFilePathToAdapt = fileClassPath.substring(0, iLastSeparatorIndex);
			strFilePathToAdapt = strFilePathToAdapt.replace('.','/');
			strAdaptedFilePath = strFilePathToAdapt + fileClassPath.substring(iLastSeparatorIndex);
        }
        fileClassPath = strAdaptedFilePath;

        // The folders must exist before any FileOutputStream writes into jar/ or bin/; this runs
        // in jni mode too.
        createSubDirectories();
        // The manifest always comes from url, while physical files may come from
        // urlFileServerSite; its bytes are decoded with the platform default charset.
        byte[] jarListFile = FileServerGenericLoader.getFileFromFileServer(url, fileClassPath);
        String strJarListFile = new String(jarListFile);
        jarListFile = null;
        Parser parser = new Parser(strJarListFile);
        strJarListFile = null;
        // Physical entries are written to disk, and opened as jars when they belong in jar/;
        // memory entries are only held as bytes.
        CheckFile[] physical = parser.getPhysicalDownload();
        CheckFile[] memory = parser.getMemoryDownload();
        parser = null;

        // download the jar and native library files only if we are
        // not running in jni application
        boolean jni = (null != RmiLoader.getMxProperties().get("privira.application.jni"));
        // Physical files are fetched from the separate file server site when one is given; memory
        // files below are still fetched from url.
        URL physicalURL;
        if(urlFileServerSite != null) {
        	physicalURL = urlFileServerSite;
        } else {
        	physicalURL = url;
        }

        if (!jni) {
            // Each of the three version records is parsed only if present; a parse error is
            // printed and leaves that map null, which makes the checks below fall back to
            // computing checksums of the local files.
            String strBinFileVersion = strBinFolder + FileServerClassLoader.strFileVersion;
            File fBinFileVersion = new File(strBinFileVersion);
            StringBuffer binStringBuffer = null;
            Map binFileVersion = null;

            if(fBinFileVersion.exists()) {
                System.out.println("Opening " + strBinFileVersion + "..." );
                try {
                    VersionParser versionParser = new VersionParser(fBinFileVersion.getPath());
                    binFileVersion = versionParser.getFileVersion();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            String strJarFileVersion = strJarFolder + FileServerClassLoader.strFileVersion;
            File fJarFileVersion = new File(strJarFileVersion);
            StringBuffer jarStringBuffer = null;
            Map jarFileVersion = null;

            if(fJarFileVersion.exists()) {
                System.out.println("Opening " + strJarFileVersion + "..." );
                try {
                    VersionParser versionParser = new VersionParser(fJarFileVersion.getPath());
                    jarFileVersion = versionParser.getFileVersion();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // The third record sits in the working directory itself and covers files that are
            // neither jars nor native files.
            File fLocalFileVersion = new File(FileServerClassLoader.strFileVersion);
            StringBuffer localStringBuffer = null;
            Map localFileVersion = null;

            if(fLocalFileVersion.exists()) {
                System.out.println("Opening " + FileServerClassLoader.strFileVersion + "..." );
                try {
                    VersionParser versionParser = new VersionParser(fLocalFileVersion.getPath());
                    localFileVersion = versionParser.getFileVersion();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Each flag is set when a file of its group is downloaded, or later when that group's
            // record file is missing, and decides whether that record is rewritten.
            boolean bJFVdownload = false;
            boolean bBFVdownload = false;
            boolean bLFVdownload = false;

            System.out.println("Checking files...");
            // strCodebase collects one file:./jar/name.jar entry per kept jar, separated by
            // spaces, e.g. file:./jar/a.jar file:./jar/b.jar with a trailing space.
            ArrayList arrayJar = new ArrayList(physical.length);
            StringBuffer strCodebase = new StringBuffer("");

            // 1st step - download all the physical download files if needed
            // (a)  here  all  the jars  files  and  native dll  file
            // associated  are downloaded  by calling  the method
            // getFileFromFileServer(url,downloadClassname)
            // (b) the jar files are created with the JarFile constructor
            // (c) the codebase string is constructed
            for (int j = 0; j < physical.length; j++) {
                byte[] jarFile = null;
                String strFile = physical[j].getFile();
                String strDestFile = getDestFileName(strFile);

                // bGet defaults to true, so an entry whose check mode is null or other than N, Y
                // or A is downloaded every time.
                boolean bGet = true;
                String strCheck = physical[j].getCheck();
                String strCheckSum = null;
                String strVersion = null;

                // Mode N: download only when the local file is missing; an existing file is kept
                // without comparison, and a checksum is still looked up from the record or
                // computed so it can be written back to the record.
                if((strCheck != null) && strCheck.equals("N")) {
                    bGet = !(new File(strDestFile)).exists();
                    if (bGet) {
                        strCheckSum = physical[j].getCheckSum();
                    } else {
                        // The record consulted matches the destination folder, using the same
                        // extension rules as getDestFileName, so a .dll entry is looked up in
                        // bin/file.version.
                        Map map;
                        if(isInJarFolder(strFile)) {
                            map = jarFileVersion;
                        } else if(isInBinFolder(strFile)) {
                            map = binFileVersion;
                        } else {
                            map = localFileVersion;
                        }

                        if(map != null) {
                            FileVersion fv = (FileVersion) map.get(strFile);
                            if((fv != null) && (fv.getCheckSum() != null)) {
                                strCheckSum = fv.getCheckSum();
                            }
                        }

                        // For a kept file in mode N the checksum written back is the local one,
                        // preferring the recorded value over a computed one.
                        if(strCheckSum == null) {
                            strCheckSum = FileServerGenericLoader.getCheckSum(strFile);
                        }
                    }
                } else if((strCheck != null) && strCheck.equals("Y")) {
                    // Mode Y: download when the file is missing or the manifest has no checksum;
                    // otherwise compare the manifest checksum with the recorded one, or with a
                    // freshly computed one when the record has none.
                    strCheckSum = physical[j].getCheckSum();
                    if (!(new File(strDestFile)).exists()) {
                        bGet = true;
                    } else {
                        if(strCheckSum == null) {
                            bGet = true;
                        } else {
                            Map map;

                            if(isInJarFolder(strFile)) {
                                map = jarFileVersion;
                            } else if(isInBinFolder(strFile)) {
                                map = binFileVersion;
                            } else {
                                map = localFileVersion;
                            }

                            String strCheckSum2 = null;
                            if(map != null) {
                                FileVersion fv = (FileVersion) map.get(strFile);
                                if((fv != null) && (fv.getCheckSum() != null)) {
                                    strCheckSum2 = fv.getCheckSum();
                                }
                            }
                            if(strCheckSum2 == null){
                                strCheckSum2 = FileServerGenericLoader.getCheckSum(strFile);
                            }

                            // Example: manifest checksum abc against recorded abd gives bGet true,
                            // so the file is fetched again; equal strings keep the local copy.
                            bGet = !strCheckSum2.equals(strCheckSum);
                        }
                    }
                } else if((strCheck != null) && strCheck.equals("A")) {
                    // Mode A: a version match wins over checksums; checksums are compared only
                    // when either side lacks a version, and when the manifest gives neither
                    // version nor checksum bGet keeps its default and an existing file is fetched
                    // again.
                    if(physical[j].getVersion() != null) {
                        strVersion = physical[j].getVersion();
                    }
                    if(physical[j].getCheckSum() != null) {
                        strCheckSum = physical[j].getCheckSum();
                    }

                    if (!(new File(strDestFile)).exists()) {
                        bGet = true;
                    } else {
                        Map map;
                        if(isInJarFolder(strFile)) {
                            map = jarFileVersion;
                        } else if(isInBinFolder(strFile)) {
                            map = binFileVersion;
                        } else {
                            map = localFileVersion;
                        }

                        if(map != null) {
                            FileVersion fv = (FileVersion) map.get(strFile);
                            if(fv != null) {
                                // Versions compare only when both the manifest and the record
                                // carry one; otherwise the record's checksum, or a computed one
                                // when the record has none, is compared.
                                if((strVersion != null) && (fv.getVersion() != null)){
    	                            bGet = !fv.getVersion().equals(strVersion);
                                } else {
                                    if(strCheckSum != null) {
                                        if(fv.getCheckSum() != null){
                                            bGet = !fv.getCheckSum().equals(strCheckSum);
                                        } else {
                                            String strCheckSum2 = FileServerGenericLoader.getCheckSum(strFile);
                                            bGet = !strCheckSum2.equals(strCheckSum);
                                        }
                                    }
                                }
                            } else {
                                // No record entry for this file: only a computed checksum equal to
                                // the manifest's can keep the existing copy.
                                if(strCheckSum != null) {
                                    String strCheckSum2 = FileServerGenericLoader.getCheckSum(strFile);
                                    bGet = !strCheckSum2.equals(strCheckSum);
                                }
                            }
                        } else {
                            if(strCheckSum != null) {
                                String strCheckSum2 = FileServerGenericLoader.getCheckSum(strFile);
                                bGet = !strCheckSum2.equals(strCheckSum);
                            }
                        }
                    }
                }

                // A failed fetch leaves jarFile null, which drops the entry entirely: it is not
                // opened, not put in the codebase and not written to the version record.
                if (bGet) {
                    try {
                        jarFile = FileServerGenericLoader.getFileFromFileServer(physicalURL, strFile);
                    } catch (Exception err1) {
                        err1.printStackTrace();
                        jarFile = null;
                    }
                } else {
                    // An empty array marks a kept file: nothing is written, but it is still opened
                    // and recorded below.
                    jarFile = new byte[0];
                }

                if (jarFile != null) {
                    if (jarFile.length != 0) {
                        FileOutputStream jarFileOutputStream = new FileOutputStream(strDestFile);
                        jarFileOutputStream.write(jarFile);
                        jarFileOutputStream.close();
                        System.out.println(strDestFile + " copied.");
                    }

                    // sb points to the record buffer of the entry's group; each buffer gets its
                    // opening Files tag the first time an entry of that group is kept.
                    StringBuffer sb;
                    if (isInJarFolder(strFile)) {
                        if(bGet) {
                            bJFVdownload = true;
                        }
                        arrayJar.add(new JarFile(strDestFile));
                        // This is to generate the codebase string
                        strCodebase.append("file:./");
                        strCodebase.append(strDestFile);
                        strCodebase.append(" ");

                        if(jarStringBuffer == null) {
                            jarStringBuffer = new StringBuffer();
                            jarStringBuffer.append("<");
                            jarStringBuffer.append(tagFiles);
                            jarStringBuffer.append(">\r\n");
                        }
                        sb = jarStringBuffer;
                    } else if(isInBinFolder(strFile)) {
                        if(bGet) {
                            bBFVdownload = true;
                        }
                        if(binStringBuffer == null) {
                            binStringBuffer = new StringBuffer();
                            binStringBuffer.append("<");
                            binStringBuffer.append(tagFiles);
                            binStringBuffer.append(">\r\n");
                        }
                        sb = binStringBuffer;
                    } else {
                        if(bGet) {
                            bLFVdownload = true;
                        }
                        if(localStringBuffer == null) {
                            localStringBuffer = new StringBuffer();
                            localStringBuffer.append("<");
                            localStringBuffer.append(tagFiles);
                            localStringBuffer.append(">\r\n");
                        }
                        sb = localStringBuffer;
                    }

                    // Example: a kept lib/a.jar with checksum 12 and no version appends a File
                    // element with CheckSum="12" around lib/a.jar; strVersion is set only in mode
                    // A, so N and Y entries never carry a Version attribute.
                    sb.append("<");
                    sb.append(tagFile);
                    if(strVersion != null) {
                        sb.append(" ");
                        sb.append(tagVersion);
                        sb.append("=\"");
                        sb.append(strVersion);
                        sb.append("\"");
                    }
                    if(strCheckSum != null) {
                        sb.append(" ");
                        sb.append(tagCheckSum);
                        sb.append("=\"");
                        sb.append(strCheckSum);
                        sb.append("\"");
                    }
                    sb.append(">");
                    sb.append(strFile);
                    sb.append("</");
                    sb.append(tagFile);
                    sb.append(">\r\n");
                }
            }

            // A missing record forces it to be written even if every file of that group was kept.
            if(!fBinFileVersion.exists()){
            	bBFVdownload = true;
            }
            if(!fJarFileVersion.exists()){
            	bJFVdownload = true;
            }
            if(!fLocalFileVersion.exists()){
            	bLFVdownload = true;
            }

            // A record is rewritten only when its group has at least one kept entry and something
            // changed, and it is replaced as a whole by this run's entries; write errors print the
            // message and do not stop loading.
            if((binStringBuffer != null) && bBFVdownload) {
                binStringBuffer.append("</");
                binStringBuffer.append(tagFiles);
                binStringBuffer.append(">\r\n");
                try {
                    if(fBinFileVersion.exists()) {
                        fBinFileVersion.delete();
                    }
                    FileOutputStream jarFileOutputStream = new FileOutputStream(strBinFileVersion);
                    jarFileOutputStream.write(binStringBuffer.toString().getBytes());
                    jarFileOutputStream.close();
                    System.out.println(strBinFileVersion + " saved." );
                } catch(Exception e) {
                    System.out.println(e.getMessage());
                }
            }

            if((jarStringBuffer != null) && bJFVdownload) {
                jarStringBuffer.append("</");
                jarStringBuffer.append(tagFiles);
                jarStringBuffer.append(">\r\n");
                try {
                    if(fJarFileVersion.exists()) {
                        fJarFileVersion.delete();
                    }
                    FileOutputStream jarFileOutputStream = new FileOutputStream(strJarFileVersion);
                    jarFileOutputStream.write(jarStringBuffer.toString().getBytes());
                    jarFileOutputStream.close();
                    System.out.println(strJarFileVersion + " saved." );
                } catch(Exception e) {
                    System.out.println(e.getMessage());
                }
            }

            if((localStringBuffer != null) && bLFVdownload) {
                localStringBuffer.append("</");
                localStringBuffer.append(tagFiles);
                localStringBuffer.append(">\r\n");
                try {
                    if(fLocalFileVersion.exists()) {
                        fLocalFileVersion.delete();
                    }
                    FileOutputStream jarFileOutputStream = new FileOutputStream(FileServerClassLoader.strFileVersion);
                    jarFileOutputStream.write(localStringBuffer.toString().getBytes());
                    jarFileOutputStream.close();
                    System.out.println(FileServerClassLoader.strFileVersion + " saved." );
                } catch(Exception e) {
                    System.out.println(e.getMessage());
                }
            }

            // The codebase property is replaced, not appended to, so it lists only the jars kept
            // in this run.
            arrayJarFiles = (JarFile[]) arrayJar.toArray(new JarFile[0]);
            // replace the codebase property
            System.getProperties().put("java.rmi.server.codebase", strCodebase.toString());

            // all the files to cache inside memory are downloaded and registered inside a hashtable
            hashtableMemory = new Hashtable();
            // Memory files are always fetched from url without any version check; a failed fetch
            // is printed and the entry is left out of the table.
            for (int j = 0; j < memory.length; j++) {
                String strFile = memory[j].getFile();
                byte[] classFile = null;
                try {
                    classFile = FileServerGenericLoader.getFileFromFileServer(url, strFile);
                } catch (Exception err1) {
                    err1.printStackTrace();
                    classFile = null;
                }
                if (classFile != null) {
                    hashtableMemory.put(strFile, classFile);
                }
            }
        } else {

            // jni mode: no file is downloaded or written; the jars listed in the manifest are
            // opened from jar/ if they are there.
            StringBuffer strCodebase = new StringBuffer("");

            JarFile[] jarFile = new JarFile[physical.length];
            int iCount = 0;

            // 1st step - the physical jar files are not downloaded in jni
            // mode: the local jar files are opened and the codebase string
            // is constructed
            for (int j = 0; j < physical.length; j++) {
                try {
                    String strFile = physical[j].getFile();
                    if (isInJarFolder(strFile)) {
                        String strDestFile = getDestFileName(strFile);
                        // A jar that is missing or cannot be opened is skipped silently, leaving a
                        // null slot that neither counts toward iCount nor enters the codebase.
                        jarFile[j] = new JarFile(strDestFile);
                        iCount++;
                        strCodebase.append("file:./");
                        strCodebase.append(strDestFile);
                        strCodebase.append(" ");
                    }
                } catch (Exception e) {
                }
            }
            // replace the codebase property
            System.getProperties().put("java.rmi.server.codebase", strCodebase.toString());

            // 2nd step - remove the empty slots and keep only the valid jar files
            arrayJarFiles = new JarFile[iCount];
            // Copies the non-null slots in order, so arrayJarFiles holds exactly iCount jars in
            // manifest order.
            int j = 0;
            for (int i = 0; i < jarFile.length; i++) {
                if (jarFile[i] != null) {
                    arrayJarFiles[j] = jarFile[i];
                    j++;
                }
            }
            jarFile = null;
            strCodebase = null;

            // 3rd step - download all the memory download files
            hashtableMemory = new Hashtable();
            // Same as the non-jni table fill, except that failures are not printed.
            for (j = 0; j < memory.length; j++) {
                String strFile = memory[j].getFile();
                byte[] classFile = null;
                try {
                    classFile = FileServerGenericLoader.getFileFromFileServer(url, strFile);
                } catch (Exception err1) {
                    classFile = null;
                }
                if (classFile != null) {
                    hashtableMemory.put(strFile, classFile);
                }
            }
        }

        physical = null;
        memory = null;
    }

    /**
     * Find a class on the resources (jar file)
     */
    public Class findClass(String name)
        throws ClassNotFoundException {
        // Bytes come from the first jar holding the class, otherwise from the memory table; null
        // means neither has it.
        byte[] b = loadClassData(name);
        if (b == null) {
            throw new ClassNotFoundException(name);
        }
        // define the package of the class if needed
        int index = name.lastIndexOf('.');
        // A class in the default package has no dot and gets no package; otherwise the package is
        // defined once with no manifest attributes or seal URL, and later classes of the same
        // package reuse it.
        if (index != -1) {
            String pkgname = name.substring(0, index);
            // Check if package already loaded.
            Package pkg = getPackage(pkgname);
            if (pkg == null) {
                definePackage(pkgname,
                              null, null, null,
                              null, null, null, null);
            }
        }

        // The four-argument defineClass gives the class the default protection domain rather than
        // one derived from the jar.
        return defineClass(name, b, 0, b.length);
    }

    /**
     * Load the  class data in the  jar files otherwise  in the memory
     * files that should have been downloaded just before
     */
    private byte[] loadClassData(String name) {
        byte[] bytecodes = null;

        // Example: a.b.C becomes a/b/C.class, the entry name used both in the jars and as the
        // memory table key.
        name = name.replace('.', '/') + ".class";
        ZipEntry zipEntry;
        InputStream in1;
        DataInputStream in2;

        // The loop stops at the first jar that yields bytes; any exception while reading one jar
        // is ignored and the search goes on to the next.
        for (int i = 0; i < arrayJarFiles.length && bytecodes == null; i++) {
            try {
                zipEntry = arrayJarFiles[i].getEntry(name);
                if (zipEntry != null) {
                    in1 = arrayJarFiles[i].getInputStream(zipEntry);
                    in2 = new DataInputStream(in1);
                    // The array is sized from the entry's declared size and filled with readFully,
                    // so it holds exactly the class file.
                    bytecodes = new byte[(int) zipEntry.getSize()];
                    in2.readFully(bytecodes);
                    try {
                        in2.close();
                    } catch (Exception ee) {}
                }
            } catch (Exception e) {
            }
        }
        // try with the memory download files if it is not found inside the jar files
        if (bytecodes == null) {
            // Reached only when no jar held the entry; returns null when the memory table has no
            // such key either.
            bytecodes = (byte[]) hashtableMemory.get(name);
        }
        return bytecodes;
    }

    /**
     * Overrides both checkPermission variants with empty bodies, so no permission check made
     * through an instance of it throws.
     */
    private class ClassLoaderSecurityManager extends SecurityManager {
        public void checkPermission(Permission perm) {
        }

        public void checkPermission(Permission perm, Object context) {
        }
    }

    /**
     * Collects one jar URL per jar containing the entry, in jar order; an empty enumeration rather
     * than null is returned when none does.
     */
    protected Enumeration findResources(String name)
        throws IOException {
        Vector v = null;
        ZipEntry zipEntry;
        for (int i = 0; i < arrayJarFiles.length; i++) {
            try {
                zipEntry = arrayJarFiles[i].getEntry(name);
                if (zipEntry != null) {
                    if (v == null) {
                        v = new Vector();
                    }
                    // getName returns the path the jar was opened with, e.g. jar/a.jar, and
                    // getDestFileName maps it back to jar/a.jar, so the URL reads
                    // jar:file:./jar/a.jar!/name relative to the working directory.
                    v.add(new URL("jar:file:./" +
                                  getDestFileName(arrayJarFiles[i].getName()) +
                                  "!/" + name));
                }
            } catch (Exception e) {
            	 // Errors are printed only outside jni mode.
            	 if (null == RmiLoader.getMxProperties().get("privira.application.jni"))
                 e.printStackTrace();
            }
        }
        if (v != null) {
            return v.elements();
        }
        return new Vector().elements();
    }

    /**
     * Same URL form as findResources, but only for the first jar holding the entry; null when no
     * jar has it, and the memory table is never consulted.
     */
    protected URL findResource(String name) {
        URL url = null;
        ZipEntry zipEntry;
        for (int i = 0; i < arrayJarFiles.length && url == null; i++) {
            try {
                zipEntry = arrayJarFiles[i].getEntry(name);
                if (zipEntry != null) {

                    url = new URL("jar:file:./" +
                                  getDestFileName(arrayJarFiles[i].getName()) +
                                  "!/" + name);
                }
            } catch (Exception e) {
            	 if (null == RmiLoader.getMxProperties().get("privira.application.jni"))
                 e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Maps a manifest path to its local path by extension: native files go to bin/, names ending
     * in jar go to jar/, anything else goes to the working directory, keeping only the last path
     * segment.
     */
    public static String getDestFileName(String strFile) {
        String strDestFile;
        if (isInBinFolder(strFile)) {
            strDestFile = strBinFolder + FileServerClassLoader.getFileName(strFile);
        } else if (isInJarFolder(strFile)) {
            strDestFile = strJarFolder + FileServerClassLoader.getFileName(strFile);
        } else {
            strDestFile = FileServerClassLoader.getFileName(strFile);
        }
        return strDestFile;
    }

    /**
     * Matches any name ending in the three letters jar, with or without a dot before them.
     */
    public static boolean isInJarFolder(String strFile) {
        return strFile.endsWith("jar");
    }

    /**
     * Extensions treated as native files that belong in bin/.
     */
    public static boolean isInBinFolder(String strFile) {
        return ((strFile.endsWith(".dll")) ||
                (strFile.endsWith(".so")) ||
                (strFile.endsWith(".a")) ||
                (strFile.endsWith(".sl")) ||
                (strFile.endsWith(".exe")) ||
                (strFile.endsWith(".tlb")));
    }

    /**
     * mkdir creates one level only, relative to the working directory, and its result is not
     * checked; messages are printed only outside jni mode.
     */
    private static void createSubDirectories() {

        File fileJarFolder = new File(strJarFolder);
        if (!fileJarFolder.exists()) {
        	 if (null == RmiLoader.getMxProperties().get("privira.application.jni"))
            System.out.println("Creating folder "+strJarFolder);
            fileJarFolder.mkdir();
        }
        File fileBinFolder = new File(strBinFolder);
        if (!fileBinFolder.exists()) {
        	 if (null == RmiLoader.getMxProperties().get("privira.application.jni"))
            System.out.println("Creating folder "+strBinFolder);
            fileBinFolder.mkdir();
        }
    }

    /**
     * Returns the text after the last path separator, or the whole path when it has none.
     */
    private static String getFileName(String strPath) {
        String strFileName = strPath;
        int iSeparatorIndex = strPath.lastIndexOf("/");
        if (iSeparatorIndex != -1) {
            strFileName = strPath.substring(iSeparatorIndex + 1);
        }
        // The backslash result replaces the slash result when present: a/b\c.jar gives c.jar,
        // while a\b/c.jar gives b/c.jar.
        iSeparatorIndex = strPath.lastIndexOf("\\");
        if (iSeparatorIndex != -1) {
            strFileName = strPath.substring(iSeparatorIndex + 1);
        }
        return strFileName;
    }

}

/*
 * Holds one File entry from a version list: its name and its optional Version and CheckSum values,
 * kept as given.
 */
package privira.rmi.loader.parser;

public class FileVersion {
    private String strFile;
    private String strVersion;
    private String strCheckSum;

    public FileVersion(String _strFile, String _strVersion, String _strCheckSum) {
        strFile = _strFile;
        strVersion = _strVersion;
        strCheckSum = _strCheckSum;
    }

    public String getFile() {
        return strFile;
    }

    public String getVersion() {
        return strVersion;
    }

    public String getCheckSum() {
        return strCheckSum;
    }

    /**
     * Prints Version when it is non-null, otherwise CheckSum, even if that is null too, so never
     * both.
     */
    public String toString() {
        return "[File : " + strFile + (strVersion == null ? " , CheckSum : " + strCheckSum : " , Version : " + strVersion) + "]";
    }
}

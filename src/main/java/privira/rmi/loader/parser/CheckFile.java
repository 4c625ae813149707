/*
 * Immutable record of one File entry from a download list: its text name plus the Check, Version
 * and CheckSum attribute values, any of which may be null.
 */
package privira.rmi.loader.parser;

public class CheckFile {
    private String strFile;
    private String strCheck;
    private String strVersion;
    private String strCheckSum;

    public CheckFile(String _strFile, String _strCheck, String _strVersion, String _strCheckSum) {
        strFile = _strFile;
        strCheck = _strCheck;
        strVersion = _strVersion;
        strCheckSum = _strCheckSum;
    }

    public String getCheck() {
        return strCheck;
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
     * Null parts are left out, so a name a.jar with only Version 1.0 prints as [File : a.jar ,
     * Version : 1.0].
     */
    public String toString() {
        return "[File : " + strFile + (strCheck == null ? "" : " , Check : " + strCheck) + (strVersion == null ? "" : " , Version : " + strVersion) + (strCheckSum == null ? "" : " , CheckSum : " + strCheckSum) + "]";
    }
}

/*
 * Holds the loader's internal version number and prints a fixed description of how the loader
 * decides whether to download each file. FileServerGenericLoader sends strVersion in the
 * tagInternalVersion query parameter of every request, so the server sees which loader version is
 * asking.
 */
package privira.rmi.loader;

public class Version
	{
		// Internal version
	public final static String strVersion = "1";
	/**
	 * Query parameter name under which strVersion is sent, producing "InternalVersion=1" at the
	 * start of each request's parameters.
	 */
	public final static String tagInternalVersion = "InternalVersion";

	/**
	 * Writes only to standard output and reads nothing, so the text reflects only strVersion and
	 * the fixed wording below.
	 */
	public static void printVersion()
		{
			System.out.println ("The version of this class loader is " + strVersion + ".");
			System.out.println ("It downloads files which extensions are .download.");
			System.out.println ("This kind of files contains the list of files to be " +
								"downloaded with its checksums and versions " +
								"(if declared in the fileserver).");
			System.out.println ("It can download this file from a file server or " +
								"from a servlet.");
			System.out.println ("");
			System.out.println ("The downloading of a given file is decided by " +
							    "checking the Check attribute as follows : ");
			System.out.println ("");
			System.out.println ("    1-The attribute Check is set to N (No) :");
			System.out.println ("    -------------------------------------------");
			System.out.println ("    if the file exists nothing is done, if not the file is downloaded.");
			System.out.println ("");
			System.out.println ("    2-The attribute Check is set to Y (Yes) :");
			System.out.println ("    -------------------------------------------");
			System.out.println ("    if the file exists and the checksum is equal to the " +
								"one given by the fileserver nothing is done, if not " +
								"the file is downloaded.");
			System.out.println ("");
			System.out.println ("    3-The attribute Check is set to A (Automatic) :");
			System.out.println ("    -------------------------------------------");
			System.out.println ("    if the file has a version and is the same than " +
								"the one given by the fileserver nothing is done, " +
								"if not step 2 is done.");
			System.out.println ("");
			System.out.println ("At the end, versions and checksums are saved locally in files file.version.");
		}

	public static void main(String[] argv)
		{
            printVersion();
		}

	}

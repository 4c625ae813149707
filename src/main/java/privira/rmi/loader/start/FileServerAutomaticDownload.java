/*
 * Prints a fixed completion message, either from main or when run as a Runnable task.
 */
package privira.rmi.loader.start;

public class FileServerAutomaticDownload implements Runnable {

	public static void main(String[] args) {
		System.out.println("MX files were successfully downloaded...");
    }


	@Override
	public void run() {
		main(null);
	}
}

package privira.testapp;

/**
 * Served as a lone class file under ClassFiles, so the loader keeps it in memory.
 */
public class DownloadedHelper implements Runnable {
    public void run() {
        System.out.println("helper loaded by " + getClass().getClassLoader().getClass().getName());
    }
}

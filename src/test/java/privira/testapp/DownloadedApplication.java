package privira.testapp;

import java.io.InputStream;

/**
 * The application that the tests put in the served jar, beside message.txt; never on the class
 * path of the programs that they run.
 */
public class DownloadedApplication implements Runnable {
    public void run() {
        System.out.println("application started");
        new DownloadedHelper().run();
        try (InputStream in = getClass().getClassLoader().getResource("privira/testapp/message.txt").openStream()) {
            System.out.println("resource: " + new String(in.readAllBytes()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

// Does the native host's part, which a host program does through JNI: creates an RmiMxLoader,
// hands it arguments, starts the application and looks its class up.
// Run: java -cp target/mxjboot.jar examples/NativeHost.java URL [CLASS [NEED_JNI]] [NAME VALUE]...
// Each NAME begins with "/", as RmiLoader's argument names do.
import privira.xml.server.mx.mxnative.mxloader.RmiMxLoader;

public class NativeHost {
    public static void main(String[] args) {
        int i = 1;
        while (i < args.length && i < 3 && !args[i].startsWith("/")) {
            i++;
        }
        RmiMxLoader loader;
        if (i == 1) {
            loader = RmiMxLoader.create(args[0]);
        } else if (i == 2) {
            loader = RmiMxLoader.create(args[0], args[1]);
        } else {
            loader = RmiMxLoader.create(args[0], args[1], args[2]);
        }
        System.out.println("create: " + loader);
        if (loader == null) {
            return;
        }
        for (; i + 1 < args.length; i += 2) {
            loader.pushArguments(args[i + 1], args[i]);
        }
        System.out.println("commitArguments: " + loader.commitArguments());
        System.out.println("findClass: " + loader.findClass(i == 1 ? "privira.xml.server.mx.mxnative.MxHome" : args[1]));
    }
}

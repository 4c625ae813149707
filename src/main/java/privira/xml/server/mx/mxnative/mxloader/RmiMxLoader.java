/*
 * Wraps the RMI loader in factory and startup methods that never throw. Each create builds a
 * loader for an application class and may set the privira.application.jni property. pushArguments
 * adds name/value pairs to mxProperties, and commitArguments starts the application through
 * startRunning. Failures in construction, startup and class lookup go to printStackTrace and
 * produce null instead of an exception, so callers must check for null.
 */
package privira.xml.server.mx.mxnative.mxloader;

import java.io.PrintStream;

import privira.rmi.loader.RmiLoader;

public class RmiMxLoader extends RmiLoader
{
    protected RmiMxLoader(String jndi_url, String application_class_name) 
        throws Exception
    {
        super(jndi_url, application_class_name);
    }
    
    public static RmiMxLoader create(String jndi_url) 
    {
        RmiMxLoader  rmi_loader = null;
            
        try
        {
            // This form fixes the application class and always enables JNI; the property is set
            // only after construction succeeds.
            rmi_loader = new RmiMxLoader(jndi_url, "privira.xml.server.mx.mxnative.MxHome");
            mxProperties.put("privira.application.jni", "true");
        }
        catch(Exception e)
        {   printStackTrace(e);
        }
        return rmi_loader;
    }
    
    public static RmiMxLoader create(String jndi_url, String application_class_name) 
    {
        RmiMxLoader  rmi_loader = null;
            
        try
        {   rmi_loader = new RmiMxLoader(jndi_url, application_class_name);
        }
        catch(Exception e)
        {   printStackTrace(e);
        }
        return rmi_loader;
    }
    
    public static RmiMxLoader create(String jndi_url,
                                     String application_class_name,
                                     String need_jni) 
    {
        RmiMxLoader  rmi_loader = null;
            
        try
        {
            rmi_loader = new RmiMxLoader(jndi_url, application_class_name);
            
            // Only the exact, case-sensitive string "yes" enables JNI; null or any other value
            // leaves the property unset by this call.
            if (need_jni != null && need_jni.equals("yes"))
                 mxProperties.put("privira.application.jni", "true");
        }
        catch(Exception e)
        {   printStackTrace(e);
        }
        return rmi_loader;
    }

    // Stores the value under the given property name.
    public void pushArguments(String argument_value, String argument_name)
    {
        mxProperties.put(argument_name, argument_value);
    }

    public Object commitArguments()
    {
        Object rmi_application = null;
        
        try
        {   rmi_application = startRunning();
        }
        catch(Exception e)
        {   printStackTrace(e);
        }
        return rmi_application;
    }

    @Override
    public Class findClass(String className)
    {
        // A failed superclass lookup yields null here rather than propagating the exception.
        Class clazz = null;
        
        try
        {   clazz = super.findClass(className);
        }
        catch(Exception e)
        {   printStackTrace(e);
        }
        return clazz;
    }

    private static PrintStream printStream = null;

    public static void printStackTrace(Throwable e)
    {
        // With no stream set, traces and messages are dropped silently.
        if (printStream != null)
            e.printStackTrace(printStream);
    }

    public static void println(String text)
    {
        if (printStream != null)
            printStream.println(text);
    }
}

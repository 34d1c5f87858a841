package com.jaltatia.ssh;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.PluginUtilities;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;
import com.jaltatia.eclipse.plugin.operation.CEOperation;
import com.jaltatia.eclipse.plugin.util.CEPluginHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Provide JVM related algorithm to invoke maven task.
 */
public class MavenCommandline {
    
    /**
     * runtimePath path of the plug-in install location.
     */
    private String runtimePath;
    /**
     * tempPath, contain the path for elib temp source.
     */
    private String tempPath =  "/temp/elib/";
    
    /**
     * Constructor.
     * @param theRuntimePath is a path.
     * @param theTempPath is a path.
     */
    public MavenCommandline(String theRuntimePath, String theTempPath) {
        // The three jars copied below are later put on the classpath from tempPath. Existing files
        // are kept as they are.
        this.runtimePath = theRuntimePath;
        this.tempPath = theTempPath;
        File f = new File(this.tempPath);
        if (!f.exists()) {
            boolean isCompleted = f.mkdirs();
            if (isCompleted) {
                Activator
                        .log(IStatus.INFO, "Created path " + this.tempPath);
            }
        }
        f = new File(this.tempPath + "/logback-core.jar");
        if (!f.exists()) {
            // If the resource is absent, url is null and copyJAR only logs the error.
            copyJAR(getClass().getClassLoader().getResource("/lib/logback-core.jar"),
                    this.tempPath + "/logback-core.jar");
        }
        f = new File(this.tempPath + "/logback-classic.jar");
        if (!f.exists()) {
            copyJAR(getClass().getClassLoader().getResource("/lib/logback-classic.jar"),
                    this.tempPath + "/logback-classic.jar");
        }
        
        f = new File(this.tempPath + "/async-http-client.jar");
        if (!f.exists()) {
            copyJAR(getClass().getClassLoader().getResource("/lib/async-http-client.jar"),
                    this.tempPath + "/async-http-client.jar");
        }
    }
    
    /**
     * Copy the jar from the given url to the given path.
     * @param url is a url object from which file needs to be copied.
     * @param path is string contain the path where file is copied.
     */
    public final void copyJAR(URL url, String path) {
        FileOutputStream out = null;
        try {
            // CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
            byte[] bytes = new byte[1024];
            try (InputStream ins = url.openStream()) {
                out = new FileOutputStream(path);
                int read = -1;
                while ((read = ins.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
            }
        } catch (Exception e) {
            Activator.log(IStatus.ERROR, IStatus.OK, "Error copying jar", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Activator.log(IStatus.ERROR, IStatus.OK, "Error closing connection", e);
                }
            }
        }
    }
    
    
    /**
     * @return java class path with all jars required for maven invocation.
     */
    private String getClassPath() {
        // Strips a URL prefix, so "file:/C:/x" becomes "C:/x" and "file:/home/x" becomes "/home/x".
        // This changes the field itself, so later calls see the stripped path.
        if (runtimePath.indexOf("file:/") != -1) {
            runtimePath = (isWindows() ? "" : "/") + runtimePath.split("file:/")[1];
        }
        // A null prefix accepts every jar in the runtime directory.
        File[] f = loadJarsClassPath(runtimePath, null, ((String) null));
        
        // Classpath order is runtime jars, slf4j, javax.inject, com.jaltatia plugin jars, then the
        // temp jars. Earlier entries win for duplicate classes.
        f = checkAndAddInCP(f, "org.slf4j.api");
        
        f = checkAndAddInCP(f, "javax.inject");
        
        // Uses the plugins directory when it exists, otherwise dropins.
        if (new File(PluginUtilities.getInstance().getProjectLocation() + "/plugins").exists()) {
            f = loadJarsClassPath(PluginUtilities.getInstance()
                    .getProjectLocation() + "/plugins", f, "com.jaltatia.");
        } else {
            f = loadJarsClassPath(PluginUtilities.getInstance()
                    .getProjectLocation() + "/dropins", f, "com.jaltatia.");
        }
        
        f = loadJarsClassPath(this.tempPath, f, "");
        
        String separator = "";
        StringBuffer sb = new StringBuffer();
        for (File fa : f) {
            sb.append(separator).append(fa.getAbsolutePath());
            // The separator goes before every entry except the first: ';' on Windows, ':'
            // elsewhere.
            separator = isWindows() ? ";" : ":";
        }
        return sb.toString();
    }
    
    /**
     * Intialise the process to run maven task with all methods.
     * @param projectDir is a string, the project directory
     * @param action is a string, maven actions.
     * @param pr is a PrintWriter instance to write the output
     * @param mvnHelper mvnHelper
     * @return the integer i.e a process exitValue.
     */
    public int mvn(String projectDir, String action, PrintWriter pr, CEPluginHelper mvnHelper) {
        // The JAVA_HOME environment variable is tried first, then the server config property. If
        // both are empty, "java" is looked up through PATH.
        String javaCMD = System.getenv("JAVA_HOME");
        if (null == javaCMD || javaCMD.isEmpty()) {
            Activator.log(IStatus.ERROR, "JAVA HOME is not set");
            javaCMD = PropertyWindowEditor.getServerConfProperties().getProperty("JAVA_HOME");
        }
        
        if (null != javaCMD && !javaCMD.isEmpty()) {
            javaCMD += "/bin/java";
        } else {
            javaCMD = "java";
        }
        String command = "";
        if (isWindows()) {
            
            // The java path, classpath and project directory are quoted, and the whole command gets
            // one more pair of quotes that cmd.exe removes. action becomes args[0] and the project
            // directory args[1] of MavenStartPoint, so action must not contain spaces.
            command = "\"\"" + javaCMD + "\"" + " -classpath \"" + getClassPath() + "\""
                    + " -Dmaven.multiModuleProjectDirectory=\"" + projectDir + "\""
                    + " com.jaltatia.ssh.MavenStartPoint " + action + " \"" + projectDir + "\"\"";
            
        } else {
            // exec(String) splits on whitespace and does not honour quotes, so no quoting is added
            // here.
            command = javaCMD + " -classpath " + getClassPath()
                    + " -Dmaven.multiModuleProjectDirectory=" + projectDir
                    + " com.jaltatia.ssh.MavenStartPoint " + action + " " + projectDir;
        }
        Activator.log(IStatus.INFO, "command : " + command);
        return invoke(command, pr, mvnHelper);
    }
    
    /**
     * @param action is a string, specific action to be done by maven.
     * @param pr is a PrintWriter instance to write the output
     * @param mvnHelper mvnHelper
     * @return integer, the process exit value, or -1 on failure
     */
    public int invoke(String action, PrintWriter pr, CEPluginHelper mvnHelper) {
        try {
            Process p;
            if (isWindows()) {
                if (System.getenv("JAVA_HOME") != null) {
                    // Otherwise the child inherits the parent environment with JAVA_HOME and
                    // M2_HOME set on top of it.
                    p = Runtime.getRuntime().exec(new String[] {"cmd.exe", "/C", action });
                } else {
                    ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", action);
                    pb.environment().put("JAVA_HOME", String.valueOf(
                            PropertyWindowEditor.getServerConfProperties().getProperty("JAVA_HOME")));
                    pb.environment().put("M2_HOME", String.valueOf(PropertyWindowEditor.getMavenHome()));
                    p = pb.start();
                }
            } else {
                p = Runtime.getRuntime().exec(action);
            }
            
            // The child's output must be drained, or it can block on a full pipe and waitFor never
            // returns.
            if (mvnHelper != null) {
                mvnHelper.readVersion(p, pr);
            } else {
                startOutStreams(p, pr);
            }
            
            return p.waitFor();
            
        } catch (InterruptedException e) {
            Activator.log(IStatus.ERROR, IStatus.OK, "Error ", e);
        } catch (Exception e) {
            Activator.log(IStatus.ERROR, IStatus.OK, "Error ", e);
            CEOperation.openDialog("Maven Operation Failure", e.getMessage());
        }
        return -1;
    }
    
    /**
     * @param existing is a file[], existing class path obj.
     * @param list is a file[], the new list.
     * @return file[], the actual class path by including new list
     */
    private File[] loadJarsClassPath(File[] existing, File[] list) {
        // Concatenates existing then list. An empty side returns the other array itself, and null
        // is returned when both are empty and list is null.
        if ((list != null) && (list.length != 0)) {
            if ((existing != null) && (existing.length != 0)) {
                File[] finalList = new File[existing.length + list.length];
                System.arraycopy(existing, 0, finalList, 0, existing.length);
                System.arraycopy(list, 0, finalList, existing.length, list.length);
                return finalList;
            }
            return list;
        }
        if ((existing != null) && (existing.length != 0)) {
            return existing;
        }
        return list;
    }
    
    /**
     * @param location is the directory to scan for jars.
     * @param existing is the existing class path list.
     * @param startsWith obj
     * @return file[] the new class path.
     */
    private File[] loadJarsClassPath(final String location, File[] existing, final String startsWith) {
        File[] list = new File(location).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(startsWith == null ? "" : startsWith)
                        && name.endsWith(".jar");
            }
        });
        // listFiles returns null when location is not a directory, so that case becomes an empty
        // list.
        return loadJarsClassPath(existing, ((list == null) || (list.length == 0)) ? new File[] {}
                : list);
    }
    
    /**
     * @param p is a process instance.
     * @param pr is a PrintWriter instance to write the output
     */
    private static void startOutStreams(Process p, PrintWriter pr) {
        startStreamReader(p.getInputStream(), pr);
        startStreamReader(p.getErrorStream(), pr);
    }
    
    /**
     * @param ins is an InputStream instance.
     * @param pr is a PrintWriter instance to write the output
     */
    private static void startStreamReader(final InputStream ins, final PrintWriter pr) {
        // One thread per stream. Each byte read is passed on as one char.
        new Thread() {
            @Override
            public void run() {
                int i = -1;
                StringBuffer buf = new StringBuffer();
                char last = 0;
                try {
                    while ((i = ins.read()) != -1) {
                        synchronized (MavenCommandline.class) {
                            tempLogBuffer = buf;
                            lastChar = last;
                            logConsole((char) i, pr);
                            buf = tempLogBuffer;
                            last = lastChar;
                        }
                    }
                } catch (IOException e) {
                    Activator.log(IStatus.ERROR, IStatus.OK, "Error ", e);
                }
            }
        } .start();
    }
    
    /**
     * @return string , os name.
     */
    public static String getOsName() {
        return System.getProperty("os.name");
    }
    
    /**
     * @return boolean , true if windows else false
     */
    public static boolean isWindows() {
        return getOsName().toLowerCase().contains("windows");
    }
    
    /**
     * buffer for last log line.
     */
    private static StringBuffer tempLogBuffer = new StringBuffer();
    /**
     * last char reference.
     */
    private static char lastChar;
    
    /**
     * @param c is a char , char data that needs to be processed.
     * @param pr is a PrintWriter instance to write the output
     */
    public static synchronized void logConsole(char c, PrintWriter pr) {
        // A CR-LF or LF-CR pair counts as one line break, so the second char of the pair is
        // swallowed. This state is static; each stream reader swaps its own state in and out.
        if (((c == '\r') && (lastChar == '\n')) || ((c == '\n') && (lastChar == '\r'))) {
            lastChar = c;
            return;
        }
        lastChar = c;
        if ((c == '\n') || (c == '\r')) {
            // Text after the last line break stays buffered until the next break arrives.
            pr.println(tempLogBuffer.toString());
            tempLogBuffer = new StringBuffer();
        } else {
            tempLogBuffer.append(c);
        }
    }
    
    /**
     * @param f is a File[].
     * @param bundleName ,a string specific to perticular bundle.
     * @return File[]
     */
    private File[] checkAndAddInCP(File[] f, String bundleName) {
        
        // A bundle in the running platform wins. Otherwise the plugins directory is searched for
        // jars whose names start with bundleName.
        String jarPath = getPath(bundleName);
        if(jarPath!=null) {
            return loadJarsClassPath(f, new File[] { new File(jarPath) });    
        }
        return loadJarsClassPath(PluginUtilities.getInstance().getProjectLocation() + "/plugins", f, bundleName);
        
    }
    
    /**
     * @param bundleName ,a string specific to perticular bundle.
     * @return String , path where bundles resides.
     */
    private String getPath(String bundleName) {
        // "/" is the bundle root, so the result is the bundle's jar or directory. Returns null
        // when the bundle is absent or resolution fails.
        Path path = new Path("/");
        Bundle bundle = Platform.getBundle(bundleName);
        if(bundle != null) {
            try {
                URL fileUrl = FileLocator.find(bundle, path, null);
                
                return new File(FileLocator.toFileURL(fileUrl)
                        .toURI()).getAbsolutePath();
                
            } catch (URISyntaxException | IOException e) {
                Activator.log(IStatus.ERROR, IStatus.OK, "Error ", e);
            }
        }
        return null;
        
        
    }
}

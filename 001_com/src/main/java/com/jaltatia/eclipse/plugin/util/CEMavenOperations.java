/*
 * Runs Maven goals for a project's pom.xml and returns the process exit code, with -1 when the run
 * could not be started or finished. The boolean overload of mavenAction picks between the Maven
 * runtime bundled with the m2e plug-in and an external mvn found under the configured Maven home.
 * The external path starts mvn through cmd.exe or sh, and copies its stdout and stderr line by
 * line to the caller's PrintWriter. When a CEPluginHelper is passed in, the process output is
 * instead handed to that helper so it can read a version.
 */
package com.jaltatia.eclipse.plugin.util;

import com.jaltatia.eclipse.plugin.Activator;
import com.jaltatia.eclipse.plugin.PropertyWindowEditor;
import com.jaltatia.eclipse.plugin.operation.CEOperation;
import com.jaltatia.ssh.MavenCommandline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class CEMavenOperations {
    /**
     * Goal names passed as the action argument. An action may hold several goals, separated by
     * commas or whitespace.
     */
    public static final String MAVEN_INSTALL = "install";
    public static final String MAVEN_CLEAN = "clean";
    public static final String MAVEN_PACKAGE = "package";
    /**
     * Overwritten from PropertyWindowEditor.getMavenHome() on every external run, so this initial
     * path only holds until the first call.
     */
    private static String mavenHome = "c:/apache-maven-3.0.4/";
    private static CEMavenOperations instance = null;

    /**
     * Lazily creates one shared instance. Once setInstance has stored an object, that object is
     * returned instead.
     */
    public static CEMavenOperations getInstance() {
        if (instance == null) {
            instance = new CEMavenOperations();
        }
        return instance;
    }
    
    /**
     * Replaces the shared instance. Storing null makes the next getInstance build a new one.
     */
    public static void setInstance(CEMavenOperations instance) {
        CEMavenOperations.instance = instance;
    }

    CEMavenOperations() {
    }

    public int mpackage(String pathtoPomXmlFile, PrintWriter pr) {
        return mavenAction(pathtoPomXmlFile, MAVEN_PACKAGE, pr, false);
    }

    public int clean(String pathtoPomXmlFile, PrintWriter pr) {
        return mavenAction(pathtoPomXmlFile, MAVEN_CLEAN, pr, false);
    }

    public int install(String pathtoPomXmlFile, PrintWriter pr) {
        return mavenAction(pathtoPomXmlFile, MAVEN_INSTALL, pr, false);
    }

    /**
     * The embedded branch passes the action on unchanged. The external branch first turns commas
     * into spaces, so "clean,install" becomes "clean install" before oldMavenAction splits it into
     * two arguments.
     */
    public int mavenAction(String pathtoPomXmlFile, String action, PrintWriter writer, boolean isMavenCli) {

        if (isMavenCli) {
            writer.println("Embedded maven...");
            return mavenAction(pathtoPomXmlFile, action, writer, null);
        }
        writer.println("External maven...");

        if(action != null){
            action = action.replace(",", " ");
        }
        return oldMavenAction(pathtoPomXmlFile, action, writer, null);
    }

    /**
     * Same embedded/external choice as mavenAction, but the helper goes along so the process
     * output is read as a version instead of being printed.
     */
    public int version(String pathtoPomXmlFile, String action, PrintWriter writer, boolean isMavenCli, CEPluginHelper mvnHelper) {
        int exitCode = -1;
        if (isMavenCli) {
            exitCode = mavenAction(pathtoPomXmlFile, action, writer, mvnHelper);
        } else {
            exitCode = oldMavenAction(pathtoPomXmlFile, action, writer, mvnHelper);
        }
        return exitCode;
    }
    public int mavenAction(String pathtoPomXmlFile, String action, PrintWriter pr, CEPluginHelper mvnHelper) {
        try {
            try {
                // Resolves the "jars/" folder inside the m2e Maven runtime bundle to a file-system
                // path. That path and the workspace root location set up MavenCommandline, which
                // runs the goal in the pom's parent directory.
                Bundle bundle = Platform.getBundle("org.eclipse.m2e.maven.runtime");

                Path path = new Path("jars/");
                File baseFolder = new File(ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toString());
                MavenCommandline mc = new MavenCommandline(new File(FileLocator.toFileURL(FileLocator.find(bundle, path, null)).toURI()).getAbsolutePath(), baseFolder.getAbsolutePath());
                return mc.mvn(new File(pathtoPomXmlFile).getParent(), action, pr, mvnHelper);
            } catch (Exception e) {
                Activator.log(IStatus.ERROR, IStatus.OK, "Error getting maven action", e);
                return -1;
            }
        } catch (Exception e) {
            Activator.log(IStatus.ERROR, IStatus.OK, "Error in maven action", e);
            return -1;
        }
    }

    private int oldMavenAction(String pathtoPomXmlFile, String action, PrintWriter pr, CEPluginHelper mvnHelper) {
        // Rebuilds the quoted program path "<mavenHome>/bin/mvn" on every call, so a changed Maven
        // home setting takes effect at once.
        mavenHome = PropertyWindowEditor.getMavenHome();
        String command = null;
        String mvncmd = "/bin/mvn";

        StringBuffer sb = new StringBuffer("\"");
        sb.append(mavenHome);
        sb.append(mvncmd);
        sb.append("\"");
        command = sb.toString();

        // A null or blank action yields no goal arguments at all. Otherwise, for example, " clean
        // install " splits into ["clean", "install"].
        String[] actionArgs = (action == null || action.trim().isEmpty()) ? new String[0] : action.trim().split("\\s+");

        try {
            Process p;
            if (isWindows()) {
                // The whole command line is wrapped in one extra pair of quotes, so cmd /C keeps
                // the inner quotes around the program path and each argument. quoteForCmd quotes
                // every argument.
                StringBuilder cmdLine = new StringBuilder("\"");
                cmdLine.append(command).append(" -f ").append(quoteForCmd(pathtoPomXmlFile));
                for (String arg : actionArgs) {
                    cmdLine.append(" ").append(quoteForCmd(arg));
                }
                cmdLine.append("\"");
                // If JAVA_HOME is already in this process's environment, the child inherits it.
                // Otherwise JAVA_HOME comes from the server configuration properties and M2_HOME
                // from the Maven home setting.
                if (System.getenv("JAVA_HOME") != null) {
                    p = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/C", cmdLine.toString()});
                } else {
                    ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", cmdLine.toString());
                    pb.environment().put("JAVA_HOME", String.valueOf(PropertyWindowEditor.getServerConfProperties().getProperty("JAVA_HOME")));
                    pb.environment().put("M2_HOME", String.valueOf(PropertyWindowEditor.getMavenHome()));
                    p = pb.start();
                }
            } else {
                // On other systems mvn runs through sh, and each argument goes as its own array
                // element, so no quoting is added.
                List<String> cmdArgs = new ArrayList<String>();
                cmdArgs.add("sh");
                cmdArgs.add(mavenHome + "/bin/mvn");
                cmdArgs.add("-f");
                cmdArgs.add(pathtoPomXmlFile);
                for (String arg : actionArgs) {
                    cmdArgs.add(arg);
                }
                p = Runtime.getRuntime().exec(cmdArgs.toArray(new String[cmdArgs.size()]));
            }

            // Output is consumed before waitFor, either by the version reader or by the two reader
            // threads, and waitFor then returns mvn's exit code.
            if (mvnHelper != null) {
                mvnHelper.readVersion(p, pr);
            } else {
                startOutStreams(p, pr);
            }
            return p.waitFor();
        } catch (InterruptedException e) {
            Activator.log(IStatus.ERROR, IStatus.OK, "Error in maven operation", e);
        } catch (Exception e) {
            CEOperation.openDialog("Maven Operation Failure", e.getMessage());
        }
        return -1;
    }

    private static String quoteForCmd(String arg) {
        // Strips any embedded double quotes and wraps the result, so a\"b becomes "ab".
        return "\"" + arg.replace("\"", "") + "\"";
    }

    private static void startOutStreams(final Process p, final PrintWriter pr) {
        startStreamReader(p.getInputStream(), pr);
        startStreamReader(p.getErrorStream(), pr);
    }

    private static void startStreamReader(final InputStream ins, final PrintWriter pr) {
        // One thread per stream. Each thread keeps its own partial line and last character, and
        // swaps them into the shared static fields only while holding the class lock. That way
        // stdout and stderr text never mixes within one printed line.
        new Thread() {
            @Override
            public void run() {
                int i = -1;
                StringBuffer buf = new StringBuffer();
                char last = 0;
                try {
                    while ((i = ins.read()) != -1) {
                        synchronized (CEMavenOperations.class) {
                            tempLogBuffer = buf;
                            lastChar = last;
                            CEMavenOperations.logConsole((char) i, pr);
                            buf = tempLogBuffer;
                            last = lastChar;
                        }
                    }

                } catch (IOException e) {
                    Activator.log(IStatus.ERROR, IStatus.OK, "Error ", e);
                }
            }
        }.start();
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static boolean isWindows() {
        return getOsName().toLowerCase().contains("windows");
    }

    /**
     * Scratch state that logConsole works on. It is only valid while a reader thread holds the
     * class lock.
     */
    private static StringBuffer tempLogBuffer = new StringBuffer();
    private static char lastChar;

    public static void logConsole(char c, PrintWriter writer) {
        // A CR LF or LF CR pair counts as a single line break. For "ab\r\n", the \r prints "ab"
        // and the following \n is skipped.
        if ((c == '\r' && lastChar == '\n') || (c == '\n' && lastChar == '\r')) {
            lastChar = c;
            return;
        }
        lastChar = c;
        if (c == '\n' || c == '\r') {
            writer.println(tempLogBuffer.toString());
            tempLogBuffer = new StringBuffer();
        } else {
            tempLogBuffer.append(c);
        }

    }
}

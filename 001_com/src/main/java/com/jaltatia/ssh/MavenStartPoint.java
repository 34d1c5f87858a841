package com.jaltatia.ssh;

import org.apache.maven.cli.MavenCli;

/**
 * Main method to start maven invocation.
 */
public final class MavenStartPoint {
    
    /**
     * Private constructor because it should be a utility class.
     */
    private MavenStartPoint() {
        //not called
    }
    
    /** 
     * Main method to invoke maven.
     * @param args is a string[], args[0] is maven options and args[1] is the working directory.
     */
    public static void main(String[] args) {
        MavenCli cli = new MavenCli();
        // Both args are required. "clean,install" becomes the goals ["clean","install"], and
        // args[1] is the working directory.
        String[] options = args[0].split(",");
        String workingDirectory = args[1];
        System.exit(cli.doMain(options, workingDirectory, System.out, System.out));
    }
}

/*
 * Builds a class loader from given jar files plus the jars their manifests name in Class-Path,
 * following those manifests recursively. Manifest entries are found by bare file name in a fixed
 * list of directories. load then creates an instance of a named class through a chosen loader,
 * using a public constructor. createCustomClassLoader calls allURLsOf for each jar; allURLsOf uses
 * classPathInManifest to read the attribute and findFile to locate each entry.
 */
package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class CustomClassLoadingUtil {
  private static final Logger log = AsmLogger.getLogger(CustomClassLoadingUtil.class);

  /**
   * Only these directories are searched for manifest entries; an entry's directory part is
   * dropped, so "lib/a.jar" is looked up as a.jar in each listed directory.
   */
  private static final List<File> JAR_SEARCH_DIRS = Arrays.asList(new File(
      "/opt/Jaltatia/CommonServerPlatform/lib/jgroups"));

  private static final String CLASS_PATH_ATTR = "Class-Path";

  private static boolean debug = false;

  public static ClassLoader createCustomClassLoader(File[] customJars) {
    // A set, so a jar reached both directly and through another jar's manifest goes to the loader
    // once; the order of the URLs handed over does not follow the input order.
    final Set<URL> allURLs = new HashSet<URL>();
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < customJars.length; i++) {
      File customJar = customJars[i];

      try {
        if (customJar.exists()) {
          // Builds a comma-separated list of names used only for the fine log below.
          sb.append(customJar.getName() + (i + 1 == customJars.length ? "" : ", "));
          allURLs.add(customJar.getAbsoluteFile().toURI().toURL());
          allURLs.addAll(allURLsOf(customJar));
        } else {
          log.warn(customJar.getName() + " does not exist.");
        }
      } catch (Exception e) {
        log.warn("Failed to find or read the file (" + customJar.getPath() + "): " + e + ": "
            + e.getCause());
        // A failure on one file is logged and skipped, so the remaining files still get a loader;
        // any URL already added for that file stays in the set.
        continue;
      }
    }

    if (log.isFineEnabled()) log.fine("Custom loading jars: " + sb.toString());

    // The parent of the new loader is the loader that loaded this utility class.
    return new CustomClassLoader(
        allURLs.toArray(new URL[allURLs.size()]), CustomClassLoadingUtil.class.getClassLoader());
  }

  public static Object load(final String className,
                            final Class<?>[] ctrArgs,
                            final Object[] ctrVal,
                            ClassLoader classLoader) throws Exception {
    // Logging needs both finest level and the debug flag; the loop reads ctrVal at each index of
    // ctrArgs.
    if (log.isFinestEnabled() && debug) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < ctrArgs.length; i++) {
        sb.append(ctrArgs[i] + "=" + ctrVal[i] + (i + 1 == ctrArgs.length ? "" : "\n"));
      }
      log.finest("Trying to construct " + className + " with provided args: " + sb.toString());
    }

    // Passing true runs the class's static initializers. getConstructor needs a public constructor
    // whose parameter types match ctrArgs exactly, and failures propagate to the caller.
    final Class<?> clazz = Class.forName(className, true, classLoader);
    final Constructor<?> constructor = clazz.getConstructor(ctrArgs);

    // An exception thrown by the constructor itself arrives wrapped in InvocationTargetException.
    return constructor.newInstance(ctrVal);
  }

  protected static List<URL> allURLsOf(File file) {
    final List<URL> dependencies = new ArrayList<URL>();

    // A directory is not read for a manifest, so only its own URL is returned and no recursion
    // follows.
    if (file.isDirectory()) {
      try {
        dependencies.add(file.getAbsoluteFile().toURI().toURL());
        if (log.isFinerEnabled()) log.finer("Adding directory " + file.getAbsolutePath() + " to the set");
      } catch (MalformedURLException e) {
        log.warn("Not able to make URL out of " + file.getAbsolutePath(), e);
      }
      return dependencies;
    }

    // Entries are split on single spaces, and the empty strings left by repeated spaces are
    // skipped next. A missing manifest or attribute yields "", so there are no entries.
    for (String entry : classPathInManifest(file).split(" ")) {
      if (entry.equals("")) continue;
      if (entry.equals(file.getName())) entry = file.getName();
      if (log.isFineEnabled()) log.fine(file.getName() + " depends on ~" + entry + "~");

      /*
       * Look for the entry (sans any path) in JAR_SEARCH_DIRS.
       */
      File jar = findFile(new File(entry).getName());

      if (jar == null) {
        if (log.isFineEnabled()) log.finer("Didn't find copy of " + entry + " anywhere");
        continue;
      }

      try {
        // This duplicate check covers only this call's list; the caller's set removes repeats that
        // come from separate calls.
        if (dependencies.contains(jar.getAbsoluteFile().toURI().toURL())) {
          if (log.isFinerEnabled()) log.finer("Skipping " + jar.getAbsolutePath() + " - already in the list");
          continue;
        }

        if (log.isFinerEnabled()) log.finer("Adding " + jar.getAbsolutePath() + " to set");
        dependencies.add(jar.getAbsoluteFile().toURI().toURL());
      } catch (MalformedURLException e) {
        log.warn("Not able to make URL out of " + file.getAbsolutePath(), e);
      }

      // Recurses into the found jar's own manifest unless the entry names the current file, so a
      // jar that lists itself is not walked again.
      if (!file.getName().equals(entry)) dependencies.addAll(allURLsOf(jar));
    }

    if (log.isFineEnabled()) log.fine("Returning these URLs: " + Arrays.toString(dependencies.toArray()));

    return dependencies;
  }

  private static File findFile(final String name) {
    File file = null;
    // Returns the first directory that holds the name, or null; resetting to null stops a
    // nonexistent last candidate from being returned.
    for (final File dir : JAR_SEARCH_DIRS) {
      if (log.isFinestEnabled()) log.finest("Looking for " + name + " in " + dir.getAbsolutePath());
      file = new File(dir.getAbsolutePath() + "/" + name);
      if (file.exists()) {
        if (log.isFinestEnabled()) log.finest("Found " + file.getAbsolutePath());
        break;
      }
      file = null;
    }
    return file;
  }

  private static String classPathInManifest(final File file) {
    String classPath = "";
    JarFile jar = null;
    try {
      jar = new JarFile(file);
      final Manifest manifest = jar.getManifest();

      if (manifest != null) {
        // Keys are compared by their string form, exactly, against "Class-Path"; only the first
        // match is kept.
        for (final Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
          if (entry.getKey().toString().equals(CLASS_PATH_ATTR)) {
            if (log.isFinestEnabled()) log.finest("Returning " + (String)entry.getValue());
            classPath = (String) entry.getValue();
            break;
          }
        }
      }
    } catch (IOException e) {
      log.warn("Not able to read from " + file.getAbsolutePath(), e);
    } finally {
      // The jar is closed whether or not reading succeeded; an unreadable file yields an empty
      // class path.
      if (jar != null) {
        try {
          jar.close();
        } catch (IOException e) {
          log.error("CustomClassLoadingUtil: Error closing JAR " + file, e);
        }
      }

    }
    return classPath;
  }

}

package com.jaltatia.collaboration.util;

import com.jaltatia.common.logging.client.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * The Class SystemStatus.
 */
public final class SystemStatus {

  /** The Constant LOG. */
  private final static Logger LOG = Logger.getLogger(SystemStatus.class);

  /** The SOL pipe. */
  private String SOL_PIPE = "/var/jaltatia/sol_pipe";

  /** The INSTALLPROPS. */
  private static String INSTALLPROPS = "/opt/Jaltatia/install.properties";

  /** The Constant DEFAULTPLATFORMVERSION. */
  private final static String DEFAULTPLATFORMVERSION = "3.0.0.0.0";

  /** The Constant DEFAULTSDKAPIVERSION. */
  private final static String DEFAULTSDKAPIVERSION = "3.0";

  /** The Constant RETRY_WAIT. */
  private final static int RETRY_WAIT = 5000; // 5 seconds

  /** The is overloaded. */
  private volatile boolean isOverloaded = false;

  /** The is in deny new service. */
  private volatile boolean isInDenyNewService = false;

  /** The platform version. */
  private String platformVersion;

  /** The sdk api version. */
  private String sdkApiVersion;

  /** The cpu occupancy. */
  private volatile int cpuOccupancy = 0;

  /** The memory utilization. */
  private volatile int memoryUtilization = 0;

  /** The max disk utilization. */
  private volatile int maxDiskUtilization = 0;

  /** The disk utilization. */
  private final int[] diskUtilization = new int[DiskVolume.getSize()];

  /** The status message. */
  private volatile String statusMessage;

  /** The only me. */
  private static final SystemStatus onlyMe = new SystemStatus();

  static {
    // Install properties are read before the listener starts, so the version getters have values
    // as soon as the class is initialised.
    onlyMe.readInstallProperties();
    onlyMe.startListener();

  }

  /**
   * Instantiates a new system status.
   */
  private SystemStatus() {}

  /**
   * The Enum DiskVolume.
   */
  public enum DiskVolume {

    /** The var. */
    VAR("/var"),
    /** The root. */
    ROOT("/"),
    /** The data. */
    DATA("/data"),
    /** The home. */
    HOME("/home"),
    /** The temp store. */
    TEMP_STORE("/data/activemq/temp_store");

    /** The Constant SIZE. */
    private static final int SIZE = values().length;

    /** The disk. */
    private final String disk;

    /**
     * Instantiates a new disk volume.
     *
     * @param disk
     *          the disk
     */
    private DiskVolume(String disk) {
      this.disk = disk;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public String getValue() {
      return this.disk;
    }

    /**
     * Gets the size.
     *
     * @return the size
     */
    public static int getSize() {
      return SIZE;
    }

  }

  /**
   * Gets the default platform version.
   *
   * @return the default platform version
   */
  protected static String getDEFAULTPLATFORMVERSION() {
    return DEFAULTPLATFORMVERSION;
  }

  /**
   * Gets the default sdk api version.
   *
   * @return the default sdk api version
   */
  protected static String getDEFAULTSDKAPIVERSION() {
    return DEFAULTSDKAPIVERSION;
  }

  /**
   * Checks if is overloaded.
   *
   * @return true, if is overloaded
   */
  public static boolean isOverloaded() {
    return onlyMe.isOverloaded;
  }

  /**
   * Checks if is in deny new service.
   *
   * @return true, if is in deny new service
   */
  public static boolean isInDenyNewService() {
    return onlyMe.isInDenyNewService;
  }

  /**
   * Gets the cpu occupancy.
   *
   * @return the cpu occupancy
   */
  public static int getCpuOccupancy() {
    return onlyMe.cpuOccupancy;
  }

  /**
   * Gets the memory utilization.
   *
   * @return the memory utilization
   */
  public static int getMemoryUtilization() {
    return onlyMe.memoryUtilization;
  }

  /**
   * Gets the max disk utilization.
   *
   * @return the max disk utilization
   */
  public static int getMaxDiskUtilization() {
    return onlyMe.maxDiskUtilization;
  }

  /**
   * Gets the disk utilization.
   *
   * @param vol
   *          the vol
   * @return the disk utilization
   */
  public static int getDiskUtilization(DiskVolume vol) {
    // Indexed by ordinal, so the order of DiskVolume constants must match the order of the
    // per-volume fields in each pipe line.
    return onlyMe.diskUtilization[vol.ordinal()];
  }

  /**
   * Gets the status message.
   *
   * @return the status message
   */
  public static String getStatusMessage() {
    return onlyMe.statusMessage;
  }

  /**
   * Gets the platform version.
   *
   * @return the platform version
   */
  public static String getPlatformVersion() {
    return onlyMe.platformVersion;
  }

  /**
   * Gets the sdk version on platform.
   *
   * @return the sdk version on platform
   */
  public static String getSdkVersionOnPlatform() {
    return onlyMe.sdkApiVersion;
  }

  /**
   * Sets the pipe.
   *
   * @param pipe
   *          the new pipe
   */
  protected static void setPipe(String pipe) {
    onlyMe.SOL_PIPE = pipe;
  }

  /**
   * Sets the install props.
   *
   * @param prop
   *          the new install props
   */
  protected static void setINSTALLPROPS(String prop) {
    INSTALLPROPS = prop;
  }

  /**
   * Start listener.
   */
  private void startListener() {
    Thread t = new Thread(new Runnable() {
      public void run() {
        listener();
      }
    });
    // Daemon, so a listener blocked on the pipe does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  /**
   * Listener.
   */
  private void listener() {
    LOG.info("Now listening for System Status updates.");
    // Opening a FIFO blocks until a writer opens it, and readLine returns null once the writer
    // closes it. SOL_PIPE is read here on each pass, so setPipe takes effect on the next reopen.
    try (BufferedReader in = new BufferedReader(new FileReader(SOL_PIPE))) {
      String line;
      while ((line = in.readLine()) != null) {
        if (LOG.isFineEnabled()) {
          LOG.fine("Got an update: " + line);
        }

        // Fields are '|'-separated, in this order:
        // cpuOccupancy| isOverloaded| isInDenyNewService| memoryUtilization|
        // maxDiskUtilization| statusMessage| then one value per DiskVolume

        String[] parms = line.trim().split("[|]+");
        int parm = 0;

        cpuOccupancy = Integer.parseInt(parms[parm++]);
        isOverloaded = Boolean.parseBoolean(parms[parm++]);
        isInDenyNewService = Boolean.parseBoolean(parms[parm++]);
        memoryUtilization = Integer.parseInt(parms[parm++]);
        maxDiskUtilization = Integer.parseInt(parms[parm++]);
        statusMessage = parms[parm++];

        // The remaining fields are the per-volume disk utilizations
        int nextParm = parm;
        // Values beyond the number of volumes are ignored, and volumes with no value keep their
        // previous reading. Position i maps to the DiskVolume with ordinal i.
        for (int i = 0; i < this.diskUtilization.length && nextParm < parms.length; i++, nextParm++) {
          this.diskUtilization[i] = Integer.parseInt(parms[nextParm]);
        }
      }
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
      // A malformed number or a short line ends this pass. Fields assigned earlier on the same line keep their new
      // values, and the pipe is reopened after the wait.
      LOG.error("Error reading " + SOL_PIPE + " " + nfe);
    } catch (FileNotFoundException fne) {
      LOG.error("Cannot open " + SOL_PIPE + " for reading: " + fne);
    } catch (IOException ioe) {
      LOG.error("IO exception " + SOL_PIPE + " for reading: " + ioe);
    }

    try {
      // If interrupted, the wait ends early and the listener restarts anyway. The interrupt flag
      // stays set on this thread only.
      Thread.sleep(RETRY_WAIT);
    } catch (InterruptedException px) {
      // just keep the interrupt for later
      Thread.currentThread().interrupt();
    }
    // Each pass ends by starting a fresh daemon thread and letting this one finish, so the pipe is
    // reopened every RETRY_WAIT ms after end of input or a caught error, for the life of the JVM.
    startListener();
  }

  /**
   * Read install properties.
   */
  private void readInstallProperties() {
    FileInputStream fis = null;

    try {
      fis = new FileInputStream(INSTALLPROPS);
      final Properties installProps = new Properties();
      installProps.load(fis);

      // The lookup order is patchVersionInstall, then Release, then the built-in default.
      this.platformVersion = installProps.getProperty("patchVersionInstall");

      if (this.platformVersion == null) {
        this.platformVersion = installProps.getProperty("Release");
        if (this.platformVersion == null) {
          this.platformVersion = DEFAULTPLATFORMVERSION;
        }
      }

      this.sdkApiVersion = installProps.getProperty("SdkApiVersion");
      if (this.sdkApiVersion == null) {
        this.sdkApiVersion = DEFAULTSDKAPIVERSION;
      }

    } catch (final Exception ex) {
      LOG.error("Unable to load release version from " + INSTALLPROPS + ":" + ex.getLocalizedMessage(), ex);
      // set defaults
      if (this.platformVersion == null) {
        this.platformVersion = DEFAULTPLATFORMVERSION;
      }

      if (this.sdkApiVersion == null) {
        this.sdkApiVersion = DEFAULTSDKAPIVERSION;
      }
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (final IOException ex) {
        LOG.error("Failed to close " + INSTALLPROPS, ex);
      }
    }

    LOG.finest("Platform Version = " + this.platformVersion + " and sdkapiversion = " + this.sdkApiVersion);
  }

  /**
   * Re read install properties.
   */
  protected static void reReadInstallProperties() {
    onlyMe.readInstallProperties();
  }
}

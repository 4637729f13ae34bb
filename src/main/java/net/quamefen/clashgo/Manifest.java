package net.quamefen.clashgo;

/**
 * Wrapper class for the application manifest values so that they may be
 * easily used from elsewhere in the application code.
 */
public final class Manifest {
  /**
   * Mirrors the manifest permission section; the value is the package name plus the permission
   * name.
   */
  public static final class permission {
    public static final String C2D_MESSAGE =
      "net.quamefen.clashgo.permission.C2D_MESSAGE";
  }
}

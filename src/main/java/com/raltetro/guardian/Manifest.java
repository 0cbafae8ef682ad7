package com.raltetro.guardian;

/**
 * Holds the app's custom permission name.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Callers check or request the permission by exactly this string.
     */
    public static final String CORE = "com.raltetro.permission.CORE";
  }
}

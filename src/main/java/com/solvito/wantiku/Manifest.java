/*
 * Exposes one custom permission name as a constant string, nested under permission.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.solvito.WNKhushi.permission.JPUSH_MESSAGE";
  }
}

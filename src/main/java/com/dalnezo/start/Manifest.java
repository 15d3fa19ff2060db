/*
 * Exposes one permission name as a string constant for code to reference.
 */
package com.dalnezo.start;

public final class Manifest {
  public static final class permission {
    public static final String ins = "com.ymtx.snyx.huawei.com.huawei.openaliance.ad.app.ins";
  }
}

/*
 * Holds the custom C2D_MESSAGE permission name as a string constant that code can refer to.
 */
package com.beltatro.university;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.beltatro.easystaff.unibs.permission.C2D_MESSAGE";
  }
}

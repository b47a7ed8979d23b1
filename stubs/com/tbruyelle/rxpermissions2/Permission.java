// Stand-in for com.tbruyelle.rxpermissions2.Permission (RxPermissions, not served by Maven Central): the result
// of one permission request.
package com.tbruyelle.rxpermissions2;

public class Permission {

    /** The permission, e.g. "android.permission.ACCESS_FINE_LOCATION". */
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}

// Stand-in for RxPermissions' Permission (com.tbruyelle.rxpermissions2), the library is not served:
// one answer of the system permission prompt.
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}

// Stand-in for com.tbruyelle.rxpermissions2.Permission (RxPermissions, not served by Maven Central) under
// the shrunk name the app calls, u7.a_2: the result of one permission request.
package u7;

public class a_2 {

    /** name: the permission, e.g. "android.permission.ACCESS_FINE_LOCATION". */
    public final String a;
    /** granted */
    public final boolean b;

    public a_2(String a, boolean b) {
        this.a = a;
        this.b = b;
    }
}

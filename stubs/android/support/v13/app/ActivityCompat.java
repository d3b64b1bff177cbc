// Stand-in for support-v13's android.support.v13.app.ActivityCompat: not served by any registry
// here at any version. material-dialogs' FileChooserDialog calls only its static
// checkSelfPermission(Context, String), which is inherited from the served
// android.support.v4.app.ActivityCompat (via ContextCompat).
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}

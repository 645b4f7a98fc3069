package device.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the phone's gallery app (not this project's code): asked to pick an image, the user
 * picks {@link #picked}, or backs out when there is none.
 */
public class GalleryActivity extends Activity {
    /** The image the user picks. */
    public static Uri picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (picked != null) {
            setResult(RESULT_OK, new Intent().setData(picked));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

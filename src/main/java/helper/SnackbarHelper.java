package helper;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

/**
 * One message at a time at the foot of the screen: a hint, or an error that stays until dismissed.
 */
public class SnackbarHelper {
    private Snackbar snackbar;

    public boolean isShowing() {
        return snackbar != null;
    }

    public void show(Activity activity, String message) {
        show(activity, message, Snackbar.LENGTH_INDEFINITE);
    }

    public void showError(Activity activity, String message) {
        show(activity, message, Snackbar.LENGTH_INDEFINITE);
    }

    public void hide(Activity activity) {
        activity.runOnUiThread(() -> {
            if (snackbar != null) snackbar.dismiss();
            snackbar = null;
        });
    }

    private void show(Activity activity, String message, int duration) {
        activity.runOnUiThread(() -> {
            snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, duration);
            snackbar.show();
        });
    }
}

// Stand-in for the support library's ActivityCompat permission calls, which the served support-v4 r7 lacks
// (its own ActivityCompat has none the app calls); hands on to the framework calls of API 23+.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * No fallback below API 23, unlike the support library.
 */
public class ActivityCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}

/*
 * Static checks for fingerprint use. Two of them always report true. The others ask
 * FingerprintManagerCompat whether hardware exists and fingerprints are enrolled, and ask
 * ActivityCompat whether USE_FINGERPRINT is granted. No state is kept between calls.
 */
package com.dranoren.dlt.biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class BiometricUtils {
	public static boolean isSdkVersionSupported() {
		// Fixed at true, whatever the device or Android version.
		boolean res = true;
		return res;
	}

	public static boolean isBiometricPromptEnabled() {
		boolean res = true;
		return res;
	}

	/*
	@return true if this device supports fingerprint
	*/
	public static boolean isHardwareSupported(Context context) {
		// A new manager is built from the context on each call; nothing is cached.
		FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
		return fingerprintManager.isHardwareDetected();
	}

	/*
	@return true if the user has enrolled fingerprints
	*/
	public static boolean isFingerprintAvailable(Context context) {
		FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
		return fingerprintManager.hasEnrolledFingerprints();
	}

	/*
	@return true if permission was granted
	*/
	public static boolean isPermissionGranted(Context context) {
		// Any result other than PERMISSION_GRANTED, including denied, gives false.
		return (ActivityCompat.checkSelfPermission(context,
				Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED);
	}
}

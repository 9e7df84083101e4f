/*
 * Subclass of the barcode scanner's CaptureActivity that adds no behavior.
 */
package com.dranoren.digitalwallet.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}

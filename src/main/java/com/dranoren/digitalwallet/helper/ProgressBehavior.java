/*
 * How ProgressHandler shows a task event; nothing also leaves the progress bar untouched.
 */
package com.dranoren.digitalwallet.helper;

public enum ProgressBehavior {
    label,
    hide,
    toast,
    dialog,
    nothing
}

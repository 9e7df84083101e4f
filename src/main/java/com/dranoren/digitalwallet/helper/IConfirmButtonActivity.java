package com.dranoren.digitalwallet.helper;

/**
 * The functions transaction UI components need from the parent activity to
 * display or hide its confirm button.
 */
public interface IConfirmButtonActivity {
    /**
     * Call this method when the user enters amounts or conditions on the UI
     * that are valid and should enable the confirm button.
     */
    void enableConfirmButton();

    /**
     * Call this method when the user enters amounts or conditions on the UI
     * that are invalid and prevent the confirm button from being used.
     */
    void disableConfirmButton();

}

package com.dranoren.digitalwallet.helper;

/**
 * Conformers to this interface get methods invoked upon
 * when buttons are clicked and the active buttons.
 */
public interface IAsssetButtonHandler {
    /**
     * Called when the charge button is clicked.
     */
    void onCharge();

    /**
     * Called when the transfer button is clicked.
     */
    void onTransfer();

    /**
     * Called when the pay button is clicked.
     */
    void onPay();

    /**
     * Called when the list transactions button is clicked.
     */
    void onListTransactions();

    /**
     * Called when the buy button is clicked.
     */
    void onBuy();

    /**
     * Called when the sell button is clicked.
     */
    void onSell();

    /** Called when the label of the asset buttons changes. */
    void onAssetLabelChanged(String newValue);
}

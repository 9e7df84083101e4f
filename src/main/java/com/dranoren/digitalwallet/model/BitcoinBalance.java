/*
 * Declares an empty model class with no fields or methods.
 */
package com.dranoren.digitalwallet.model;

public class BitcoinBalance {
}

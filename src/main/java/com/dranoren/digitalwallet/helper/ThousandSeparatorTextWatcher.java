/*
 * Reformats an amount field as the user types: it groups the integer part with ',' and keeps
 * whatever follows '.'. It reports the parsed amount to ITransactionHandler and mirrors the amount
 * times price into up to two TextViews. afterTextChanged detaches the watcher while it rewrites
 * the text, so its own setText calls do not re-enter it, and reattaches it on every path,
 * including exceptions.
 */
package com.dranoren.digitalwallet.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.dranoren.digitalwallet.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ThousandSeparatorTextWatcher implements TextWatcher {
  private final EditText editText;
  private final TextView tvUsdAmount;
  private final TextView tvReceiving;
  private final DecimalFormat df;
  /**
   * These two fields are static and shared by all instances. Every constructor writes the same US
   * symbols into them, ',' and '.'.
   */
  private static String thousandSeparator;
  private static String decimalMarker;
  private final float price;
  private int cursorPosition;
  private ITransactionHandler iTransactionHandler;

  public ThousandSeparatorTextWatcher(ITransactionHandler iTransactionHandler, EditText editText, TextView tvUsdAmount, TextView tvReceiving, float price) {
    this.iTransactionHandler = iTransactionHandler;
    this.editText = editText;
    this.tvUsdAmount = tvUsdAmount;
    this.tvReceiving = tvReceiving;
    this.price = price;
    this.df = new DecimalFormat("#,###.##", DecimalFormatSymbols.getInstance(Locale.US));
    this.df.setDecimalSeparatorAlwaysShown(true);
    thousandSeparator = Character.toString(this.df.getDecimalFormatSymbols().getGroupingSeparator());
    decimalMarker = Character.toString(this.df.getDecimalFormatSymbols().getDecimalSeparator());
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // The cursor is saved as its distance from the end so it survives the length change from added
    // separators. For example, "1234" with the cursor at the end saves 0, and after formatting to
    // "1,234" the selection returns to 5.
    cursorPosition = editText.getText().toString().length() - editText.getSelectionStart();
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    try {
      editText.removeTextChangedListener(this);
      String value = editText.getText().toString();
      if (!value.equals("")) {
        // The amount is parsed before any normalizing. Text that Double.parseDouble rejects jumps
        // to the catch block, which leaves the field as typed.
        iTransactionHandler.onAmountChanged(Double.parseDouble(getOriginalString(value)));
        // Any value starting with the marker is replaced by just "0.", so ".5" becomes "0.".
        if (value.startsWith(decimalMarker)) {
          value = "0" + decimalMarker;
          editText.setText(value);
        }
        if (value.startsWith("0") && !value.startsWith("0" + decimalMarker)) {
          int firstNotZeroDigit;
          for (firstNotZeroDigit = 0; firstNotZeroDigit < value.length(); firstNotZeroDigit++) {
            if (value.charAt(firstNotZeroDigit) != '0') {
              break;
            }
          }
          String onlyZero = Character.toString(value.charAt(0));
          if(firstNotZeroDigit != 0) {
            value = value.charAt(0) + value.substring(firstNotZeroDigit);
          } else {
            value = onlyZero;
          }
          editText.setText(value);
        }
        // The field is read again because the branches above may have rewritten it.
        value = editText.getText().toString();
        // The separator is removed as plain text, not as a regex.
        value = value.replace(thousandSeparator, "");
        // For example, "1234.5" is formatted as "1,234.5".
        String finalValue = getDecimalFormattedString(value);
        editText.setText(finalValue);
        // A price of exactly 1 mirrors the typed text unchanged. Any other price goes through
        // Float.toString: "2" at price 0.5 gives "1.0".
        String convertedValue = price != 1 ? String.valueOf(Float.parseFloat(value) * price) : value;
        finalValue = getDecimalFormattedString(convertedValue);
        if (tvReceiving != null) {
          tvReceiving.setText(finalValue);
        }
        if(tvUsdAmount != null) {
          tvUsdAmount.setText(finalValue);
        }
        // This end-of-text selection is replaced at the bottom of the try block by the position
        // restored from cursorPosition.
        editText.setSelection(editText.getText().toString().length());
      } else {
        // Empty input reports an amount of zero and shows the walletZeroBalance string in both
        // mirrors.
        iTransactionHandler.onAmountChanged(0d);
        if (tvReceiving != null) {
          tvReceiving.setText(R.string.walletZeroBalance);
        }
        if(tvUsdAmount != null) {
          tvUsdAmount.setText(R.string.walletZeroBalance);
        }
      }
      editText.setSelection(editText.getText().toString().length() - cursorPosition);
      editText.addTextChangedListener(this);
    } catch (Exception ex) {
      ex.printStackTrace();
      editText.addTextChangedListener(this);
    }
  }

  private static String getDecimalFormattedString(String value) {
    // Splits only on '.', so a locale whose decimal marker differs is never treated as having a
    // fraction. The limit keeps an empty fraction, so a just-typed "1234." gives "1,234.".
    String[] splitValue = value.split("\\.", -1);
    String decimalValue = null;

    if (splitValue.length == 2) {
      value = splitValue[0];
      decimalValue = splitValue[1];
    }

    String originalString = value;
    String returnString = "";
    int counter = 0;
    // Walks the integer digits from right to left and inserts a separator after every third one,
    // except before the first digit. For example, "1234567" becomes "1,234,567", while "123" stays
    // "123" because of the i > 0 check.
    for (int i = originalString.length() - 1; i >= 0; i--) {
      Character character = originalString.charAt(i);
      returnString = character + returnString;
      counter++;
      if (counter == 3) {
        if (i > 0) {
          returnString = thousandSeparator + returnString;
          counter = 0;
        }
      }
    }

    // The fraction is appended as typed, with no rounding, so "1.2345" gives "1.2345".
    if (decimalValue != null) {
      returnString += decimalMarker + decimalValue;
    }

    return returnString;
  }

  /**
   * Removes only the grouping separators, so "1,234.5" becomes "1234.5", which Double.parseDouble
   * accepts.
   */
  public static String getOriginalString(String formattedString) {
    return formattedString.replace(thousandSeparator, "");
  }
}

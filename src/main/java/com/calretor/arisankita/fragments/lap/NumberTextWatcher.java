package com.calretor.arisankita.fragments.lap;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Groups the whole part of the typed amount as it is typed, in the format FragmentBidding writes
 * and parses: '.' groups thousands and ',' is the decimal separator, e.g. "1500000,5" becomes
 * "1.500.000,5".
 */
public class NumberTextWatcher implements TextWatcher {
    private EditText mEditText;
    private DecimalFormat mFormat;

    public NumberTextWatcher(EditText editText) {
        mEditText = editText;
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        dfs.setGroupingSeparator('.');
        mFormat = new DecimalFormat("#,###", dfs);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        int comma = text.indexOf(',');
        String whole = (comma < 0 ? text : text.substring(0, comma)).replaceAll("[^0-9]", "");
        String formatted = whole.isEmpty() ? "" : mFormat.format(new BigInteger(whole));
        if (comma >= 0) {
            formatted += "," + text.substring(comma + 1).replaceAll("[^0-9]", "");
        }
        if (formatted.equals(text))
            return;

        // The cursor keeps its distance from the end of the text.
        int fromEnd = text.length() - mEditText.getSelectionEnd();
        mEditText.removeTextChangedListener(this);
        mEditText.setText(formatted);
        mEditText.setSelection(Math.max(0, Math.min(formatted.length(), formatted.length() - fromEnd)));
        mEditText.addTextChangedListener(this);
    }
}

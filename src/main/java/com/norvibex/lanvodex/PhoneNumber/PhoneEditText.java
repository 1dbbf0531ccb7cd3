package com.norvibex.lanvodex.PhoneNumber;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.norvibex.lanvodex.databinding.PhoneEditTextBinding;

/**
 * Phone number field: a text input layout around the phone_edit_text field. A number is read in
 * the default country (an ISO region code such as "US") unless it starts with "+". The field takes
 * no focus until enableView() is called.
 */
public class PhoneEditText extends TextInputLayout {

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private String defaultCountry;

    public PhoneEditText(Context context) {
        this(context, null);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        PhoneEditTextBinding.inflate(LayoutInflater.from(context), this);
        EditText editText = getEditText();
        if (editText != null) {
            editText.setFocusable(false);
        }
    }

    public void setDefaultCountry(String country) {
        defaultCountry = country;
    }

    public void enableView() {
        setEnabled(true);
        EditText editText = getEditText();
        if (editText != null) {
            editText.setEnabled(true);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
        }
    }

    public boolean isValid() {
        Phonenumber.PhoneNumber number = parse();
        return number != null && phoneNumberUtil.isValidNumber(number);
    }

    /**
     * The calling code of the typed number, or of the default country when the number can't be
     * read.
     */
    public int getCountryCode() {
        Phonenumber.PhoneNumber number = parse();
        if (number != null) {
            return number.getCountryCode();
        }
        return phoneNumberUtil.getCountryCodeForRegion(defaultCountry);
    }

    private Phonenumber.PhoneNumber parse() {
        EditText editText = getEditText();
        if (editText == null || editText.getText() == null) {
            return null;
        }
        try {
            return phoneNumberUtil.parse(editText.getText().toString(), defaultCountry);
        } catch (NumberParseException e) {
            return null;
        }
    }
}

package com.elmetia.text;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.controller.BaseController;
import com.elmetia.res.R;

/**
 * Holds the text of a field to a number of characters and shows how many are left.
 */
public class TextLengthWatcher implements TextWatcher {
    private final Context context;
    private TextView counter;
    private int max;

    public TextLengthWatcher(Context context) {
        this.context = context;
    }

    /**
     * @param controller the screen that the field belongs to
     */
    public void bind(BaseController controller, EditText field, TextView counter, int max) {
        this.counter = counter;
        this.max = max;
        // This replaces the field's filters with one of max characters, so typing never takes max
        // - length below zero.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        field.addTextChangedListener(this);
        // Called once here so the counter shows what the field already holds before any edit.
        afterTextChanged(field.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // For example, max 140 with 25 characters typed shows 115 left.
        counter.setText(context.getString(R.string.characters_left, max - s.length()));
    }
}

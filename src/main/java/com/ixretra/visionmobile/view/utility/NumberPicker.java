/*
 * Inflates a plus button, a minus button and a text field into this layout, and keeps an int
 * current between min and max, wrapping to the other end when a step goes past a bound. The
 * buttons, setValue and typed text all change current and then rewrite the field, so the field and
 * the value stay in step except after text that is not a number. min, max and current all start at
 * 0, so until setNumberBounds is called every step wraps back to 0.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixretra.visionmobile.R;

public class NumberPicker extends LinearLayout {

    private int min;
    private int max;
    private int current;
    private EditText text;

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public NumberPicker(Context context) {
        super(context);
        init(context);
    }

    private void init(Context c){
        final LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.module_numberpicker, this);

        Button plus = (Button) ll.findViewById(R.id.module_numerpicker_plus);
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                add();
            }
        });

        Button minus = (Button) ll.findViewById(R.id.module_numerpicker_minus);
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                subtract();
            }
        });

        text = (EditText) ll.findViewById(R.id.module_numerpicker_edit);
        // Written before the watcher is attached, so the initial 0 does not pass through
        // afterTextChanged.
        setTextToCurrent();

        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                try{
                    int newInt = Integer.valueOf(text.getText().toString());
                    // Rewriting the field here fires the watcher again; that second pass parses
                    // the same value and stops at this check. Example: with bounds 1 to 10, typing
                    // 15 wraps current to 1 and the field becomes "1".
                    if(newInt != current){
                        current = newInt;
                        evaluateBounds();
                        setTextToCurrent();
                    }
                }catch(NumberFormatException nfe){
                    // Empty or non-numeric text, such as after deleting every digit, sets current
                    // to min but leaves the field as typed.
                    current = min;
                }
            }
        });
    }

    private void add(){
        current++;
        evaluateBounds();
        setTextToCurrent();
    }

    private void subtract(){
        current--;
        evaluateBounds();
        setTextToCurrent();
    }

    public void setValue(int value){
        current = value;
        evaluateBounds();
        setTextToCurrent();
    }

    // values outside the bounds wrap around to the other end
    private void evaluateBounds(){
        // Example with bounds 1 to 10: 0 becomes 10 and 11 becomes 1; the second check reads the
        // result of the first.
        if(current < min) current = max;
        if(current > max) current = min;
    }

    /**
     * Checks current again against the new bounds, so narrowing the range can wrap the value.
     */
    public void setNumberBounds(int min, int max){
        this.min = min;
        this.max = max;
        evaluateBounds();
        setTextToCurrent();
    }

    private void setTextToCurrent(){
        text.setText(String.valueOf(current));
        // Puts the cursor after the last digit.
        text.setSelection(text.getText().toString().length());
    }

    public int getValue(){
        return current;
    }

}

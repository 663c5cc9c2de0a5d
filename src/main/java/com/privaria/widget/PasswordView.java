/*
 * A six-digit entry box that takes input three ways: the soft keyboard through its own
 * InputConnection, hardware keys in onKeyDown, and append from code. All of them go through append
 * or deleteLast, so the length cap, the digit filter and the listener callbacks are the same for
 * every path. Each change redraws the view and fires the listener methods in a fixed order. Focus
 * decides which box is highlighted.
 */
package com.privaria.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Six-digit password entry: one box per digit, typed on the numeric soft keyboard (shown on a
 * tap) or a hardware keyboard, or filled by code through append. The cipher mode draws a dot in
 * place of each digit.
 */
public class PasswordView extends View {

    /**
     * Every change is reported through all methods that fit it; a listener overrides the ones it
     * needs.
     */
    public interface PasswordChangeListener {
        /** The text after any change. */
        default void onTextChanged(String text) {
        }

        /** After a digit was added; complete tells whether all digits are in. */
        default void onPasswordInput(String password, boolean complete) {
        }

        /** After a digit was added. */
        default void onPasswordInput(String password) {
        }

        /** After a digit was added or removed; complete tells whether all digits are in. */
        default void onPasswordChanged(String password, boolean complete) {
        }

        /** The last digit was removed, or the view was cleared. */
        default void onPasswordCleared() {
        }

        /** All digits are in. */
        default void onComplete() {
        }
    }

    /**
     * Drives the length cap, the completeness check, the number of boxes and the measured width.
     */
    private static final int PASSWORD_LENGTH = 6;

    /**
     * When false the view takes no typed input; append still fills it.
     */
    public boolean editable = true;

    /**
     * Only ever holds '0'..'9' and never more than PASSWORD_LENGTH characters.
     */
    private StringBuilder password = new StringBuilder();
    private boolean cipherEnable = true;
    private PasswordChangeListener listener;
    private Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF boxRect = new RectF();

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Box outlines are 1 dp wide.
        float density = getResources().getDisplayMetrics().density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(density);
        boxPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Uses scaledDensity, so the digits follow the user's font-size setting.
        textPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
        // Focusable in touch mode so the requestFocus in onTouchEvent succeeds, the keyboard can
        // attach, and isFocused drives the highlight in onDraw.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
    }

    public void setPasswordListener(PasswordChangeListener listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return password.toString();
    }

    public void setCipherEnable(boolean cipherEnable) {
        this.cipherEnable = cipherEnable;
        invalidate();
    }

    /**
     * Adds the digits of text while there is room; other characters are ignored.
     */
    public void append(String text) {
        // Each accepted digit fires its own round of callbacks. With "12345" stored, append("678")
        // adds only '6', fires once with complete true, and drops the rest.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9' && password.length() < PASSWORD_LENGTH) {
                password.append(c);
                invalidate();
                notifyInput();
            }
        }
    }

    /**
     * Does nothing and fires nothing when already empty. Otherwise it reports "" with complete
     * false, then onPasswordCleared.
     */
    public void clear() {
        if (password.length() == 0) {
            return;
        }
        password.setLength(0);
        invalidate();
        if (listener != null) {
            listener.onTextChanged("");
            listener.onPasswordChanged("", false);
            listener.onPasswordCleared();
        }
    }

    /**
     * A no-op on empty. After a removal complete is always false, since the length is now below
     * six.
     */
    private void deleteLast() {
        if (password.length() == 0) {
            return;
        }
        password.deleteCharAt(password.length() - 1);
        invalidate();
        if (listener != null) {
            String text = password.toString();
            listener.onTextChanged(text);
            listener.onPasswordChanged(text, false);
            if (text.length() == 0) {
                listener.onPasswordCleared();
            }
        }
    }

    /**
     * Fires onTextChanged, both onPasswordInput forms, then onPasswordChanged. onComplete comes
     * last, and only when this digit made the length six.
     */
    private void notifyInput() {
        if (listener == null) {
            return;
        }
        String text = password.toString();
        boolean complete = text.length() == PASSWORD_LENGTH;
        listener.onTextChanged(text);
        listener.onPasswordInput(text);
        listener.onPasswordInput(text, complete);
        listener.onPasswordChanged(text, complete);
        if (complete) {
            listener.onComplete();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only on ACTION_UP. The event still goes to super, so click handling runs as usual.
        if (editable && isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Tells the input method framework this view takes text input.
        return editable;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With no connection, the soft keyboard has nothing to type into.
        if (!editable) {
            return null;
        }
        // Asks for a numeric password keyboard with a Done action. IME_FLAG_NO_EXTRACT_UI keeps
        // the keyboard from opening its full-screen editor.
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // A connection without a full editable buffer. Committed text goes through append, so
        // non-digits and overflow are dropped there.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                append(text.toString());
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Removes one digit per character before the cursor. afterLength is ignored
                // because the cursor is always at the end.
                for (int i = 0; i < beforeLength; i++) {
                    deleteLast();
                }
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (editable) {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                // KEYCODE_0..KEYCODE_9 are consecutive, so for example KEYCODE_7 minus KEYCODE_0
                // is 7, which gives '7'.
                append(String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_0)));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                deleteLast();
                return true;
            }
        }
        // Every other key, and every key when not editable, goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 288 dp by 48 dp; resolveSize lets the parent's constraints win. At density 2
        // that is 576 by 96 px.
        setMeasuredDimension(resolveSize((int) (PASSWORD_LENGTH * 48 * density), widthMeasureSpec),
                resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float gap = 6 * density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Six boxes share the width left after five gaps. With 576 px and a 12 px gap that is (576
        // - 60) / 6 = 86 px each.
        float boxWidth = (width - gap * (PASSWORD_LENGTH - 1)) / PASSWORD_LENGTH;
        float top = getPaddingTop();
        // ascent is negative and descent positive, so subtracting their half-sum puts the glyphs'
        // vertical centre at the box centre.
        float textY = top + height / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        // Once all six digits are in, i never equals password.length(), so no box is highlighted.
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            float left = getPaddingLeft() + i * (boxWidth + gap);
            boxRect.set(left, top, left + boxWidth, top + height);
            // The box for the next digit is marked while the view has the keyboard.
            boxPaint.setColor(isFocused() && i == password.length() ? Color.rgb(0x2e, 0x9b, 0xe6) : Color.GRAY);
            canvas.drawRect(boxRect, boxPaint);
            if (i < password.length()) {
                if (cipherEnable) {
                    // The dot has a 5 dp radius and uses the text paint, so it is filled in the
                    // text colour.
                    canvas.drawCircle(boxRect.centerX(), boxRect.centerY(), 5 * density, textPaint);
                } else {
                    canvas.drawText(String.valueOf(password.charAt(i)), boxRect.centerX(), textY, textPaint);
                }
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Redraws so the highlight follows focus.
        invalidate();
    }
}

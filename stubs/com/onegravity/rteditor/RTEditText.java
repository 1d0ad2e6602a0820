package com.onegravity.rteditor;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.onegravity.rteditor.api.format.RTFormat;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * An EditText that holds rich text as spans. It loads its text from HTML with android.text.Html,
 * gives it back as HTML or plain text, and reports every change of text or selection to the
 * {@link RTManager} it is registered with.
 */
public class RTEditText extends AppCompatEditText {

    /**
     * A private-use character marking, while HTML is parsed, where a block ended with one line
     * break.
     */
    private static final char SINGLE_BREAK = '\uE000';

    private RTManager manager;

    /**
     * While true, changes are made by this class or its manager and the watcher does not report
     * them one by one.
     */
    private boolean ignoreChanges;

    /**
     * The text and selection before the change being made, or null when none is in progress.
     */
    private Spannable before;
    private int beforeSelStart, beforeSelEnd;

    public RTEditText(Context context) {
        super(context);
        init();
    }

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RTEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!ignoreChanges && manager != null) {
                    startChange();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!ignoreChanges && manager != null) {
                    settleTypedSpans(s);
                    endChange();
                }
            }
        });
    }

    /**
     * A formatting span the manager left empty at the cursor takes typed text at both ends. Once
     * it holds text it grows only at its end, like the other formatting.
     */
    private static void settleTypedSpans(Editable text) {
        for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
            Class<?> kind = span.getClass();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if ((kind == StyleSpan.class || kind == UnderlineSpan.class
                    || kind == StrikethroughSpan.class || kind == ForegroundColorSpan.class)
                    && start < end && text.getSpanFlags(span) == Spanned.SPAN_INCLUSIVE_INCLUSIVE) {
                text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }

    /**
     * Replaces the text. With rich true the content is HTML (stored plan text, possibly ""),
     * otherwise plain text. Loading is not reported as a change and starts a new undo history.
     */
    public void setRichTextEditing(boolean rich, String content) {
        if (content == null) {
            content = "";
        }
        CharSequence text = rich ? fromHtml(content) : content;
        ignoreChanges = true;
        setText(text);
        ignoreChanges = false;
        if (manager != null) {
            manager.onTextLoaded(this);
        }
    }

    /**
     * Parses stored HTML. android.text.Html writes alignment as div align="...", but reads it
     * only from a text-align style, so the attribute is turned into the style first. It also
     * closes an aligned block whose text ends with one line break as "&lt;br&gt;\n&lt;/p&gt;",
     * which reads back as two breaks; a marker there lets the extra break be dropped. The
     * trailing line breaks that block tags leave are dropped too, so loading and saving again
     * gives the same HTML. Character formatting grows with text typed at its end, as the toolbar
     * shows.
     */
    private static Spanned fromHtml(String html) {
        html = html.replaceAll("<div align=\"left\"\\s*>", "<div style=\"text-align:start;\">")
                .replaceAll("<div align=\"center\"\\s*>", "<div style=\"text-align:center;\">")
                .replaceAll("<div align=\"right\"\\s*>", "<div style=\"text-align:end;\">")
                .replace("<br>\n</p>", SINGLE_BREAK + "</p>");
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == SINGLE_BREAK) {
                boolean doubled = i + 2 < text.length()
                        && text.charAt(i + 1) == '\n' && text.charAt(i + 2) == '\n';
                text.delete(i, doubled ? i + 2 : i + 1);
            }
        }
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }
        text.delete(end, text.length());
        // Html sets the inner of nested tags first, but writes the first set span outermost.
        // Setting them again in reverse keeps the nesting, so the HTML reads back the same.
        CharacterStyle[] spans = text.getSpans(0, text.length(), CharacterStyle.class);
        int[] starts = new int[spans.length];
        int[] ends = new int[spans.length];
        for (int i = 0; i < spans.length; i++) {
            starts[i] = text.getSpanStart(spans[i]);
            ends[i] = text.getSpanEnd(spans[i]);
            text.removeSpan(spans[i]);
        }
        for (int i = spans.length - 1; i >= 0; i--) {
            text.setSpan(spans[i], starts[i], ends[i], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return text;
    }

    /**
     * Returns a copy of the text with its formatting spans: no selection, watcher, composing or
     * empty spans, so it can be kept as a snapshot or converted to HTML.
     */
    public Spannable cloneSpannable() {
        Editable text = getText();
        SpannableStringBuilder copy = new SpannableStringBuilder(text.toString());
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            if (!(span instanceof CharacterStyle || span instanceof ParagraphStyle)
                    || span instanceof NoCopySpan) {
                continue;
            }
            int flags = text.getSpanFlags(span);
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if ((flags & Spanned.SPAN_COMPOSING) != 0 || start == end) {
                continue;
            }
            copy.setSpan(span, start, end, flags);
        }
        return copy;
    }

    /**
     * HTML gives Html.toHtml of {@link #cloneSpannable()}; PLAIN_TEXT gives the characters.
     */
    public String getText(RTFormat format) {
        if (format == RTFormat.HTML) {
            return Html.toHtml(cloneSpannable());
        }
        return getText().toString();
    }

    void setManager(RTManager manager) {
        this.manager = manager;
    }

    /**
     * Takes the snapshot a change is reported against. Changes made between this and
     * {@link #endChange()} are reported as one.
     */
    void startChange() {
        if (before == null) {
            before = cloneSpannable();
            beforeSelStart = getSelectionStart();
            beforeSelEnd = getSelectionEnd();
        }
    }

    /**
     * Reports the change since {@link #startChange()} to the manager, unless the text and its
     * formatting stayed the same.
     */
    void endChange() {
        if (before == null) {
            return;
        }
        Spannable prev = before;
        before = null;
        Spannable now = cloneSpannable();
        if (now.toString().equals(prev.toString())
                && Html.toHtml(now).equals(Html.toHtml(prev))) {
            return;
        }
        if (manager != null) {
            manager.onTextChanged(this, now, prev, beforeSelStart, beforeSelEnd,
                    getSelectionStart(), getSelectionEnd());
        }
    }

    /**
     * Lets the manager edit the text: its edits are not reported one by one while this is true.
     */
    void setIgnoreChanges(boolean ignore) {
        ignoreChanges = ignore;
    }

    /**
     * Puts a snapshot back (undo and redo) without reporting it.
     */
    void restore(Spannable snapshot, int selStart, int selEnd) {
        ignoreChanges = true;
        setText(snapshot);
        ignoreChanges = false;
        int length = getText().length();
        setSelection(Math.max(0, Math.min(selStart, length)), Math.max(0, Math.min(selEnd, length)));
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (manager != null) {
            manager.onSelectionChanged(this, selStart, selEnd);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (manager != null) {
            manager.onFocusChanged(this, focused);
        }
    }
}

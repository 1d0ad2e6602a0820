package com.onegravity.rteditor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;

import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.effects.Effect;
import com.onegravity.rteditor.effects.Effects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the unserved library com.onegravity.rteditor (android-rteditor).
 * Connects rich text editors with a toolbar: applies the toolbar's effects to the selection of
 * the active editor, keeps an undo and redo history per editor, tells the toolbar the formatting
 * at the cursor and shows the toolbar container while a registered editor has focus.
 */
public class RTManager implements RTToolbarListener {

    /**
     * How the toolbar container is shown. AUTOMATIC: visible while a registered editor has focus.
     */
    public enum ToolbarVisibility {
        AUTOMATIC
    }

    private static final String BULLET_PREFIX = "\u2022 ";
    private static final Pattern NUMBER_PREFIX = Pattern.compile("^\\d+\\. ");

    private final RTApi rtApi;
    private final Map<RTEditText, History> editors = new HashMap<>();
    private RTToolbar toolbar;
    private RTEditText activeEditor;
    private ToolbarVisibility toolbarVisibility = ToolbarVisibility.AUTOMATIC;

    /**
     * True while undo or redo reports its change, so the change is not recorded again.
     */
    private boolean isRestoring;

    /**
     * One undo step: the text and selection before and after a change.
     */
    private static class Change {
        final Spannable before, after;
        final int beforeSelStart, beforeSelEnd, afterSelStart, afterSelEnd;

        Change(Spannable before, Spannable after, int beforeSelStart, int beforeSelEnd,
               int afterSelStart, int afterSelEnd) {
            this.before = before;
            this.after = after;
            this.beforeSelStart = beforeSelStart;
            this.beforeSelEnd = beforeSelEnd;
            this.afterSelStart = afterSelStart;
            this.afterSelEnd = afterSelEnd;
        }
    }

    private static class History {
        final Deque<Change> undo = new ArrayDeque<>();
        final Deque<Change> redo = new ArrayDeque<>();
    }

    /**
     * The state bundle is not read: the editors keep their own text.
     */
    public RTManager(RTApi rtApi, Bundle savedInstanceState) {
        this.rtApi = rtApi;
    }

    /**
     * Registers an editor: its changes, selection and focus are reported here from now on.
     */
    public void registerEditor(RTEditText editor, boolean useRichTextEditing) {
        editors.put(editor, new History());
        editor.setManager(this);
        if (activeEditor == null || editor.hasFocus()) {
            activeEditor = editor;
        }
        updateToolbarVisibility();
    }

    /**
     * Connects the toolbar: it gets the container to show and hide and this manager as listener.
     */
    public void registerToolbar(ViewGroup toolbarContainer, RTToolbar toolbar) {
        this.toolbar = toolbar;
        toolbar.setToolbarContainer(toolbarContainer);
        toolbar.setToolbarListener(this);
        updateToolbarVisibility();
    }

    public void setToolbarVisibility(ToolbarVisibility toolbarVisibility) {
        this.toolbarVisibility = toolbarVisibility;
        updateToolbarVisibility();
    }

    /**
     * Nothing to keep: the editors save their own text and the history is not kept.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Unregisters the editors and the toolbar.
     */
    public void onDestroy(boolean isSaved) {
        for (RTEditText editor : editors.keySet()) {
            editor.setManager(null);
        }
        editors.clear();
        activeEditor = null;
        if (toolbar != null) {
            toolbar.removeToolbarListener();
            toolbar = null;
        }
    }

    /**
     * Called for every change of an editor's text or formatting. s is the text after the change,
     * prev the text before it; selStart/selEnd is the selection before and modStart/modEnd the
     * selection after. Records the change for undo.
     */
    public void onTextChanged(RTEditText editor, Spannable s, Spannable prev,
                              int selStart, int selEnd, int modStart, int modEnd) {
        History history = editors.get(editor);
        if (isRestoring || history == null) {
            return;
        }
        history.undo.push(new Change(prev, s, selStart, selEnd, modStart, modEnd));
        history.redo.clear();
    }

    @Override
    public void onUndo() {
        RTEditText editor = activeEditor;
        History history = editors.get(editor);
        if (history == null || history.undo.isEmpty()) {
            return;
        }
        Change change = history.undo.pop();
        history.redo.push(change);
        editor.restore(change.before, change.beforeSelStart, change.beforeSelEnd);
        isRestoring = true;
        onTextChanged(editor, change.before, change.after, change.afterSelStart,
                change.afterSelEnd, change.beforeSelStart, change.beforeSelEnd);
        isRestoring = false;
    }

    @Override
    public void onRedo() {
        RTEditText editor = activeEditor;
        History history = editors.get(editor);
        if (history == null || history.redo.isEmpty()) {
            return;
        }
        Change change = history.redo.pop();
        history.undo.push(change);
        editor.restore(change.after, change.afterSelStart, change.afterSelEnd);
        isRestoring = true;
        onTextChanged(editor, change.after, change.before, change.beforeSelStart,
                change.beforeSelEnd, change.afterSelStart, change.afterSelEnd);
        isRestoring = false;
    }

    /**
     * Applies the effect to the selection of the active editor. Character effects at a bare
     * cursor apply to the text typed next. The toolbar is then told the resulting formatting.
     */
    @Override
    public void onEffectSelected(Effect effect, Object value) {
        RTEditText editor = activeEditor;
        if (editor == null || !editors.containsKey(editor)) {
            return;
        }
        Editable text = editor.getText();
        int start = Math.max(0, Math.min(editor.getSelectionStart(), editor.getSelectionEnd()));
        int end = Math.max(0, Math.max(editor.getSelectionStart(), editor.getSelectionEnd()));
        editor.startChange();
        editor.setIgnoreChanges(true);
        if (effect == Effects.BOLD) {
            applyCharacterEffect(text, start, end, new StyleSpan(Typeface.BOLD), (Boolean) value);
        } else if (effect == Effects.ITALIC) {
            applyCharacterEffect(text, start, end, new StyleSpan(Typeface.ITALIC), (Boolean) value);
        } else if (effect == Effects.UNDERLINE) {
            applyCharacterEffect(text, start, end, new UnderlineSpan(), (Boolean) value);
        } else if (effect == Effects.STRIKETHROUGH) {
            applyCharacterEffect(text, start, end, new StrikethroughSpan(), (Boolean) value);
        } else if (effect == Effects.FONTCOLOR) {
            int color = (Integer) value;
            removeSpans(text, start, end, new ForegroundColorSpan(Color.BLACK));
            if (color != Color.BLACK) {
                setCharacterSpan(text, start, end, new ForegroundColorSpan(color));
            }
        } else if (effect == Effects.BULLET || effect == Effects.NUMBER) {
            applyListEffect(text, start, end, effect == Effects.BULLET, (Boolean) value);
        } else if (effect == Effects.ALIGNMENT) {
            applyAlignment(text, start, end, (Layout.Alignment) value);
        }
        editor.setIgnoreChanges(false);
        editor.endChange();
        onSelectionChanged(editor, editor.getSelectionStart(), editor.getSelectionEnd());
    }

    /**
     * Called once an editor has loaded new text: its history starts again from that text.
     */
    void onTextLoaded(RTEditText editor) {
        History history = editors.get(editor);
        if (history != null) {
            history.undo.clear();
            history.redo.clear();
        }
    }

    /**
     * Tells the toolbar the formatting of the selection (or of the text before the cursor).
     */
    void onSelectionChanged(RTEditText editor, int selStart, int selEnd) {
        if (toolbar == null || editor != activeEditor) {
            return;
        }
        Editable text = editor.getText();
        int start = Math.max(0, Math.min(selStart, selEnd));
        int end = Math.max(0, Math.max(selStart, selEnd));
        toolbar.setBold(findSpan(text, start, end, new StyleSpan(Typeface.BOLD)) != null);
        toolbar.setItalic(findSpan(text, start, end, new StyleSpan(Typeface.ITALIC)) != null);
        toolbar.setUnderline(findSpan(text, start, end, new UnderlineSpan()) != null);
        toolbar.setStrikethrough(findSpan(text, start, end, new StrikethroughSpan()) != null);
        Object color = findSpan(text, start, end, new ForegroundColorSpan(Color.BLACK));
        if (color != null) {
            toolbar.setFontColor(((ForegroundColorSpan) color).getForegroundColor());
        } else {
            toolbar.removeFontColor();
        }
        int paragraphStart = paragraphStart(text, start);
        String paragraph = text.subSequence(paragraphStart, paragraphEnd(text, start)).toString();
        toolbar.setBullet(paragraph.startsWith(BULLET_PREFIX));
        toolbar.setNumber(NUMBER_PREFIX.matcher(paragraph).find());
        toolbar.setAlignment(alignmentAt(text, paragraphStart));
    }

    void onFocusChanged(RTEditText editor, boolean focused) {
        if (focused) {
            activeEditor = editor;
            onSelectionChanged(editor, editor.getSelectionStart(), editor.getSelectionEnd());
        }
        updateToolbarVisibility();
    }

    private void updateToolbarVisibility() {
        if (toolbar == null) {
            return;
        }
        boolean editorFocused = false;
        for (RTEditText editor : editors.keySet()) {
            editorFocused |= editor.hasFocus();
        }
        // INVISIBLE rather than GONE keeps the toolbar measured, so its height can be read while
        // no editor has focus.
        toolbar.getToolbarContainer().setVisibility(editorFocused ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * True when the span is formatting of the sample's kind (same class, same style for
     * StyleSpan), not an input method's marking of the word being composed.
     */
    private static boolean sameKind(Spanned text, Object span, Object sample) {
        if (span.getClass() != sample.getClass()
                || (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
            return false;
        }
        return !(span instanceof StyleSpan)
                || ((StyleSpan) span).getStyle() == ((StyleSpan) sample).getStyle();
    }

    /**
     * Returns a span of the sample's kind that covers the selection or, at a cursor, the span
     * that text typed there would take: one around the cursor, one ending at it that grows at its
     * end, or an empty one waiting at it.
     */
    private static Object findSpan(Spanned text, int start, int end, Object sample) {
        for (Object span : text.getSpans(Math.max(0, start - 1), end, CharacterStyle.class)) {
            if (!sameKind(text, span, sample)) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (start == end) {
                int pointMark = text.getSpanFlags(span) & Spanned.SPAN_POINT_MARK_MASK;
                boolean growsAtEnd = pointMark == Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        || pointMark == Spanned.SPAN_INCLUSIVE_INCLUSIVE;
                if ((spanStart < start && spanEnd > start)
                        || (spanStart < start && spanEnd == start && growsAtEnd)
                        || (spanStart == start && spanEnd == start)) {
                    return span;
                }
            } else if (spanStart <= start && spanEnd >= end) {
                return span;
            }
        }
        return null;
    }

    /**
     * Returns the alignment of the paragraph starting at the offset, ALIGN_NORMAL when it has
     * none.
     */
    private static Layout.Alignment alignmentAt(Spanned text, int paragraphStart) {
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        for (AlignmentSpan span : text.getSpans(paragraphStart, paragraphStart,
                AlignmentSpan.class)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanStart <= paragraphStart && (spanEnd > paragraphStart || spanStart == spanEnd)) {
                align = span.getAlignment();
            }
        }
        return align;
    }

    private static void applyCharacterEffect(Spannable text, int start, int end, Object span,
                                             boolean enable) {
        if (enable) {
            // Joins the new range with overlapping or touching spans of the same kind.
            for (Object old : text.getSpans(start, end, CharacterStyle.class)) {
                if (sameKind(text, old, span)) {
                    start = Math.min(start, text.getSpanStart(old));
                    end = Math.max(end, text.getSpanEnd(old));
                    text.removeSpan(old);
                }
            }
            setCharacterSpan(text, start, end, span);
        } else {
            removeSpans(text, start, end, span);
        }
    }

    /**
     * Sets the span so that text typed at its end takes the formatting too. An empty span at a
     * cursor must take text typed there at both ends; the editor narrows it once it holds text.
     */
    private static void setCharacterSpan(Spannable text, int start, int end, Object span) {
        text.setSpan(span, start, end, start == end
                ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Removes the formatting of the sample's kind from start..end. Spans reaching beyond the
     * range keep their outside parts; the part before the range no longer grows with text typed
     * at its end.
     */
    private static void removeSpans(Spannable text, int start, int end, Object sample) {
        for (Object span : text.getSpans(Math.max(0, start - 1), end, CharacterStyle.class)) {
            if (!sameKind(text, span, sample)) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd < start || spanStart > end) {
                continue;
            }
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(copyOf(span), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > end) {
                text.setSpan(copyOf(span), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }

    private static Object copyOf(Object span) {
        if (span instanceof StyleSpan) {
            return new StyleSpan(((StyleSpan) span).getStyle());
        } else if (span instanceof ForegroundColorSpan) {
            return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
        } else if (span instanceof StrikethroughSpan) {
            return new StrikethroughSpan();
        }
        return new UnderlineSpan();
    }

    /**
     * Adds or removes the "• " or "1. " prefix of every paragraph the selection touches; a bullet
     * replaces a number and the other way round. Numbers count the selected paragraphs from 1.
     */
    private static void applyListEffect(Editable text, int start, int end, boolean bullet,
                                        boolean enable) {
        List<Integer> starts = paragraphStarts(text, start, end);
        for (int i = starts.size() - 1; i >= 0; i--) {
            int paragraphStart = starts.get(i);
            String paragraph =
                    text.subSequence(paragraphStart, paragraphEnd(text, paragraphStart)).toString();
            int prefixLength = 0;
            if (paragraph.startsWith(BULLET_PREFIX)) {
                prefixLength = BULLET_PREFIX.length();
            } else {
                Matcher number = NUMBER_PREFIX.matcher(paragraph);
                if (number.find()) {
                    prefixLength = number.end();
                }
            }
            String prefix = !enable ? "" : bullet ? BULLET_PREFIX : (i + 1) + ". ";
            text.replace(paragraphStart, paragraphStart + prefixLength, prefix);
        }
    }

    /**
     * Gives every paragraph the selection touches the alignment; ALIGN_NORMAL removes it.
     */
    private static void applyAlignment(Editable text, int start, int end, Layout.Alignment align) {
        int rangeStart = paragraphStart(text, start);
        int rangeEnd = paragraphEnd(text, end);
        if (rangeEnd < text.length()) {
            rangeEnd++; // the paragraph's line break
        }
        for (AlignmentSpan span : text.getSpans(rangeStart, rangeEnd, AlignmentSpan.class)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (spanEnd < rangeStart || spanStart > rangeEnd
                    || (spanEnd == rangeStart && spanStart < spanEnd)) {
                continue;
            }
            text.removeSpan(span);
            if (spanStart < rangeStart) {
                text.setSpan(new AlignmentSpan.Standard(span.getAlignment()), spanStart,
                        rangeStart, Spanned.SPAN_PARAGRAPH);
            }
            if (spanEnd > rangeEnd) {
                text.setSpan(new AlignmentSpan.Standard(span.getAlignment()), rangeEnd, spanEnd,
                        Spanned.SPAN_PARAGRAPH);
            }
        }
        if (align == Layout.Alignment.ALIGN_NORMAL) {
            return;
        }
        for (int paragraphStart : paragraphStarts(text, start, end)) {
            int paragraphEnd = paragraphEnd(text, paragraphStart);
            if (paragraphEnd < text.length()) {
                paragraphEnd++;
            }
            text.setSpan(new AlignmentSpan.Standard(align), paragraphStart, paragraphEnd,
                    Spanned.SPAN_PARAGRAPH);
        }
    }

    private static int paragraphStart(CharSequence text, int offset) {
        while (offset > 0 && text.charAt(offset - 1) != '\n') {
            offset--;
        }
        return offset;
    }

    /**
     * The offset of the paragraph's line break, or the text length for the last paragraph.
     */
    private static int paragraphEnd(CharSequence text, int offset) {
        while (offset < text.length() && text.charAt(offset) != '\n') {
            offset++;
        }
        return offset;
    }

    private static List<Integer> paragraphStarts(CharSequence text, int start, int end) {
        List<Integer> starts = new ArrayList<>();
        int paragraphStart = paragraphStart(text, start);
        while (true) {
            starts.add(paragraphStart);
            int paragraphEnd = paragraphEnd(text, paragraphStart);
            if (paragraphEnd >= end || paragraphEnd >= text.length()) {
                break;
            }
            paragraphStart = paragraphEnd + 1;
        }
        return starts;
    }
}

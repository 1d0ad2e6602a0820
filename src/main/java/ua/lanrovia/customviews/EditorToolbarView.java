/*
 * Implements the rich-text editor's toolbar interface as a horizontally scrolling row of toggle
 * items, one per supported effect, which initComponents builds once. Item clicks go through one
 * shared listener. It turns an item's effect and new selected state into a value for the editor's
 * toolbar listener. In the other direction, the editor calls the set* methods so the items mirror
 * the formatting at the cursor. A color picked by long-pressing the font color item is kept in
 * fontColor and tints that item's icon. Items are looked up by effect or by icon id. The three
 * alignment items share one effect and are told apart only by their icons.
 */
package ua.lanrovia.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.onegravity.colorpicker.ColorPickerDialog;
import com.onegravity.colorpicker.ColorPickerListener;
import com.onegravity.colorpicker.SetColorPickerListenerEvent;
import com.onegravity.rteditor.RTToolbar;
import com.onegravity.rteditor.RTToolbarListener;
import com.onegravity.rteditor.effects.Effect;
import com.onegravity.rteditor.effects.Effects;
import com.onegravity.rteditor.fonts.RTTypeface;

import java.util.ArrayList;
import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.utils.KeyboardUtils;

/**
 * Custom toolbar for RTE.
 */

public class EditorToolbarView extends HorizontalScrollView implements RTToolbar {
    /**
     * Set through setActivity. When it is non-null, the soft keyboard is shown again for it after
     * the color picker closes.
     */
    private Activity activity;
    private ViewGroup mToolbarContainer;

    private LinearLayout itemsLayout;

    /**
     * Items in on-screen order. Both getItem overloads scan this list and return the first match.
     */
    private List<EditorToolbarItem> items;
    /**
     * Id returned by the color picker dialog's show, used to attach the color listener to that
     * dialog.
     */
    private int colorPickerId;

    /**
     * Last color chosen in the picker. It starts as blue and is the value the font color item
     * sends when switched on.
     */
    private int fontColor;

    /**
     * Null until setToolbarListener and again after removeToolbarListener. While it is null, item
     * clicks only toggle the items and send nothing.
     */
    private RTToolbarListener toolbarListener;

    /**
     * Shared by every item. It maps an item's effect and new selected state to the value the
     * editor expects for that effect.
     */
    private EditorToolbarItem.EditorToolbarItemListener listener =
            new EditorToolbarItem.EditorToolbarItemListener() {
                @Override
                public void onClick(Effect type, boolean isSelected, int iconId) {
                    if (toolbarListener != null) {
                        Object value = null;
                        // Plain toggle effects send the new selected state as a Boolean: turning
                        // bold on sends true.
                        if (type == Effects.BOLD || type == Effects.ITALIC ||
                                type == Effects.STRIKETHROUGH || type == Effects.UNDERLINE ||
                                type == Effects.BULLET || type == Effects.NUMBER) {
                            value = isSelected;
                        } else if (type == Effects.FONTCOLOR) {
                            // Switching font color on sends the picked color. Switching it off
                            // sends black, which setFontColor also treats as no color.
                            value = isSelected ? fontColor : Color.BLACK;
                        } else if (type == Effects.ALIGNMENT) {
                            // All three alignment items carry Effects.ALIGNMENT, so the icon id
                            // picks the alignment, and the other two items are deselected so only
                            // one looks active. The clicked item keeps the state its own click
                            // gave it, so a second click deselects it but still sends the same
                            // alignment.
                            switch (iconId) {
                                case R.drawable.ic_format_align_center_white_36dp:
                                    value = Layout.Alignment.ALIGN_CENTER;
                                    getItem(R.drawable.ic_format_align_left_white_36dp)
                                            .setSelected(false);
                                    getItem(R.drawable.ic_format_align_right_white_36dp)
                                            .setSelected(false);
                                    break;
                                case R.drawable.ic_format_align_left_white_36dp:
                                    value = Layout.Alignment.ALIGN_NORMAL;
                                    getItem(R.drawable.ic_format_align_center_white_36dp)
                                            .setSelected(false);
                                    getItem(R.drawable.ic_format_align_right_white_36dp)
                                            .setSelected(false);
                                    break;
                                case R.drawable.ic_format_align_right_white_36dp:
                                    value = Layout.Alignment.ALIGN_OPPOSITE;
                                    getItem(R.drawable.ic_format_align_left_white_36dp)
                                            .setSelected(false);
                                    getItem(R.drawable.ic_format_align_center_white_36dp)
                                            .setSelected(false);
                                    break;
                            }
                        }
                        toolbarListener.onEffectSelected(type, value);
                    }
                }
            };

    public EditorToolbarView(Context context) {
        super(context);
        // The layout must contain the linear layout that initComponents looks up. Both
        // constructors inflate it before any items are built.
        inflate(context, R.layout.plan_editor_toolbar_layout, this);
        initComponents();
    }

    public EditorToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.plan_editor_toolbar_layout, this);
        initComponents();
    }

    private EditorToolbarItem constructItem(int iconId, Effect type) {
        return new EditorToolbarItem(getContext(), iconId, type, listener);
    }

    /**
     * Returns EditorToolbarItem whose image icon id is iconId.
     *
     * @param iconId id of required icon
     * @return first found EditorToolbarItem with iconId icon or null otherwise
     */
    public EditorToolbarItem getItem(int iconId) {
        for (EditorToolbarItem item : items) {
            // An iconId of -1 never matches, so the scan runs through and returns null.
            if (iconId != -1) {
                if (item.getIconId() == iconId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * For ALIGNMENT this returns the left-align item, because it is the first alignment item
     * added. The other two can only be reached by icon id.
     */
    public EditorToolbarItem getItem(Effect type) {
        for (EditorToolbarItem item : items) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the container set for RTE, or this toolbar view if none is set.
     *
     * @return toolbar container
     */
    @Override
    public ViewGroup getToolbarContainer() {
        return (mToolbarContainer != null) ? mToolbarContainer : this;
    }

    /**
     * Builds the items and the views together: four text styles, font color, bulleted and numbered
     * lists, then left, center and right alignment. Every set* method and the click listener
     * depend on these items existing, so this must run before they are used.
     */
    public void initComponents() {
        fontColor = Color.BLUE;
        itemsLayout = (LinearLayout) findViewById(R.id.linear_layout_editor_toolbar);
        items = new ArrayList<>();

        items.add(constructItem(R.drawable.ic_format_bold_white_36dp, Effects.BOLD));
        items.add(constructItem(R.drawable.ic_format_italic_white_36dp, Effects.ITALIC));
        items.add(constructItem(R.drawable.ic_strikethrough_s_white_36dp, Effects.STRIKETHROUGH));
        items.add(constructItem(R.drawable.ic_format_underlined_white_36dp, Effects.UNDERLINE));
        EditorToolbarItem fontColorItem =
                constructItem(R.drawable.ic_format_color_text_white_36dp, Effects.FONTCOLOR);
        items.add(fontColorItem);
        fontColorItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The picker opens on the current fontColor. Returning true consumes the long
                // press, so the item's toggle click does not fire as well.
                colorPickerId = new ColorPickerDialog(
                        EditorToolbarView.this.getContext(), fontColor, false).show();
                // The listener is attached by the id that show returned, after the dialog is
                // already showing.
                SetColorPickerListenerEvent.setListener(colorPickerId, new ColorPickerListener() {
                    @Override
                    public void onColorChanged(int newColor) {
                        fontColor = newColor;
                        // The icon takes the new color even while the effect is off, so it always
                        // shows what the next switch-on will send.
                        getItem(Effects.FONTCOLOR).setImageColorFilter(fontColor);
                        // A new color reaches the editor only while font color is on and an editor
                        // listens. Otherwise it just tints the icon, ready for the next click.
                        if (toolbarListener != null && getItem(Effects.FONTCOLOR).isSelected()) {
                            toolbarListener.onEffectSelected(Effects.FONTCOLOR, fontColor);
                        }

                    }

                    @Override
                    public void onDialogClosing() {
                        if (activity != null) {
                            // Show the soft keyboard again shortly after the color picker dialog closes
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the activity stored by setActivity. The null check
                                    // above skips this when none was set.
                                    KeyboardUtils.showSoftKeyboard(activity);
                                }
                            }, 300L);
                        }
                    }
                });
                return true;
            }
        });
        items.add(constructItem(R.drawable.ic_format_list_bulleted_white_36dp, Effects.BULLET));
        items.add(constructItem(R.drawable.ic_format_list_numbered_white_36dp, Effects.NUMBER));
        items.add(
                constructItem(R.drawable.ic_format_align_left_white_36dp, Effects.ALIGNMENT));
        items.add(constructItem(R.drawable.ic_format_align_center_white_36dp, Effects.ALIGNMENT));
        items.add(
                constructItem(R.drawable.ic_format_align_right_white_36dp, Effects.ALIGNMENT));

        // Tints the font color item up front so its icon shows the default blue before any color
        // is picked.
        getItem(Effects.FONTCOLOR).setImageColorFilter(fontColor);

        // Views are added only after every item exists, so the on-screen order matches the list.
        for (EditorToolbarItem item : items) {
            itemsLayout.addView(item);
        }
    }

    /**
     * Forwards straight to the editor's listener, so setToolbarListener must have been called
     * first.
     */
    public void redo() {
        toolbarListener.onRedo();
    }

    @Override
    public void removeBGColor() {
        // not used
    }

    @Override
    public void removeFontColor() {
        // Deselects the font color item but keeps its icon tinted with the last picked color,
        // ready for the next click.
        getItem(Effects.FONTCOLOR).setSelected(false);
        getItem(Effects.FONTCOLOR).setImageColorFilter(fontColor);
    }

    @Override
    public void removeToolbarListener() {
        toolbarListener = null;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Editor-side counterpart of the alignment click branch. It selects the matching item and
     * clears the other two. Any other value, including null, leaves all three unchanged.
     */
    @Override
    public void setAlignment(Layout.Alignment align) {
        if (align == Layout.Alignment.ALIGN_CENTER) {
            getItem(R.drawable.ic_format_align_center_white_36dp).setSelected(true);
            getItem(R.drawable.ic_format_align_left_white_36dp).setSelected(false);
            getItem(R.drawable.ic_format_align_right_white_36dp).setSelected(false);
        } else if (align == Layout.Alignment.ALIGN_NORMAL) {
            getItem(R.drawable.ic_format_align_left_white_36dp).setSelected(true);
            getItem(R.drawable.ic_format_align_center_white_36dp).setSelected(false);
            getItem(R.drawable.ic_format_align_right_white_36dp).setSelected(false);
        } else if (align == Layout.Alignment.ALIGN_OPPOSITE) {
            getItem(R.drawable.ic_format_align_center_white_36dp).setSelected(false);
            getItem(R.drawable.ic_format_align_left_white_36dp).setSelected(false);
            getItem(R.drawable.ic_format_align_right_white_36dp).setSelected(true);
        }
    }

    @Override
    public void setBGColor(int color) {
        // not used
    }

    @Override
    public void setBold(boolean enable) {
        getItem(Effects.BOLD).setSelected(enable);
    }

    @Override
    public void setBullet(boolean enable) {
        getItem(Effects.BULLET).setSelected(enable);
    }

    @Override
    public void setFont(RTTypeface font) {
        // not used
    }

    @Override
    public void setFontColor(int color) {
        EditorToolbarItem fontColorItem = getItem(Effects.FONTCOLOR);
        // Black counts as no font color. setFontColor(Color.BLACK) deselects the item, tints it
        // black, then restores the fontColor tint. Any other color selects the item and tints it
        // with that color but leaves fontColor unchanged, so a later switch-on still sends the
        // last picked color.
        fontColorItem.setSelected(color != Color.BLACK);
        fontColorItem.setImageColorFilter(color);
        if (color == Color.BLACK) {
            getItem(Effects.FONTCOLOR).setImageColorFilter(fontColor);
        }
    }

    @Override
    public void setFontSize(int size) {
        // not used
    }

    @Override
    public void setItalic(boolean enable) {
        getItem(Effects.ITALIC).setSelected(enable);
    }

    @Override
    public void setNumber(boolean enable) {
        getItem(Effects.NUMBER).setSelected(enable);
    }

    @Override
    public void setStrikethrough(boolean enable) {
        getItem(Effects.STRIKETHROUGH).setSelected(enable);
    }

    @Override
    public void setSubscript(boolean enable) {
        // not used
    }

    @Override
    public void setSuperscript(boolean enable) {
        // not used
    }

    @Override
    public void setToolbarContainer(ViewGroup toolbarContainer) {
        mToolbarContainer = toolbarContainer;
    }

    @Override
    public void setToolbarListener(RTToolbarListener listener) {
        toolbarListener = listener;
    }

    @Override
    public void setUnderline(boolean enable) {
        getItem(Effects.UNDERLINE).setSelected(enable);
    }

    /**
     * Like redo, this needs a toolbar listener to be set first.
     */
    public void undo() {
        toolbarListener.onUndo();
    }
}

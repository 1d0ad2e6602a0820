/*
 * A toggle button for the rich-text toolbar. It inflates an icon layout and stores the effect and
 * icon id it stands for. On each click it flips its own selected state and reports the effect, the
 * new state and the icon id to a listener. Its icon tint can be set or cleared.
 */
package ua.lanrovia.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.onegravity.rteditor.effects.Effect;

import ua.lanrovia.R;

/**
 * View for {@link EditorToolbarView} toolbar item.
 * Has type (from RTE effects) and drawable with icon.
 */
public class EditorToolbarItem extends LinearLayout {
    private Effect type;
    private int iconId;
    private ImageView imageView;

    public EditorToolbarItem(Context context, final int iconId, final Effect type, final EditorToolbarItemListener listener) {
        super(context);

        inflate(context, R.layout.editor_toolbar_item, this);
        this.type = type;
        this.iconId = iconId;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is flipped before the listener runs, so the listener gets the new
                // state: an unselected item reports true.
                setSelected(!isSelected());
                listener.onClick(type, isSelected(), iconId);
            }
        });

        imageView = (ImageView) findViewById(R.id.image_view_editor_toolbar);
        imageView.setImageResource(iconId);
    }

    /**
     * This constructor sets none of the fields, so getType returns null, getIconId returns 0 and
     * imageView stays null.
     */
    public EditorToolbarItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public int getIconId() {
        return iconId;
    }

    public Effect getType() {
        return type;
    }

    public void removeColorFilter() {
        imageView.clearColorFilter();
    }

    public void setImageColorFilter(int color) {
        // SRC_ATOP paints the color only over the icon's opaque pixels, so the icon keeps its
        // shape.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public interface EditorToolbarItemListener {
        void onClick(Effect type, boolean isSelected, int iconId);
    }
}

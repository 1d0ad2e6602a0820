/*
 * Binds the materials attached to a lesson plan into cards: each LessonPlanMaterial row shows its
 * material's title, the author or else the URL, the plan-specific details and a book or link icon.
 * onCreateViewHolder builds rows from the shared material card layout, and the ViewHolder hides
 * that layout's star and spacer views once. onBindViewHolder fills each row after the base
 * adapter's own binding. On rows with a non-blank URL, a button passes that URL to
 * LessonMaterialsAdapterListener, and the material type decides between the website and file
 * callbacks.
 */
package ua.lanrovia.customadapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.customadapters.baseSelectableAdapter.BaseSelectableAdapter;
import ua.lanrovia.customadapters.baseSelectableAdapter.SelectableAdapterListener;
import ua.lanrovia.structure.LessonPlanMaterial;
import ua.lanrovia.structure.Material;

public class LessonMaterialsRecyclerViewAdapter
        extends BaseSelectableAdapter<LessonPlanMaterial, LessonMaterialsRecyclerViewAdapter.LessonMaterialsAdapterListener, LessonMaterialsRecyclerViewAdapter.ViewHolder> {


    public LessonMaterialsRecyclerViewAdapter(Context context, LessonMaterialsAdapterListener listener, List<LessonPlanMaterial> itemList) {
        super(context, listener, itemList);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final Material material = itemList.get(position).getMaterial();

        holder.setTitleText(material.getTitle());

        // A blank or whitespace-only author falls back to the material URL, so a link whose author
        // is "  " shows its address instead of an empty line.
        String url = material.getAuthor().trim().isEmpty() ? material.getUrl() : material.getAuthor();
        holder.setAuthorText(url);

        // Details are written to the description only when they contain non-blank text; otherwise
        // it is cleared, as a recycled row still holds the details of the material it showed.
        if (!itemList.get(position).getDetails().trim().isEmpty()) {
            holder.setDescriptionText(itemList.get(position).getDetails());
        } else {
            holder.setDescriptionText("");
        }

        // Every type other than MATERIAL_BOOK gets the link icon.
        if (material.getType() == Material.MaterialType.MATERIAL_BOOK)
            holder.setTypeImageViewSrc(R.drawable.ic_book_black_48dp);
        else
            holder.setTypeImageViewSrc(R.drawable.ic_link_black_48dp);

        // With a non-blank URL the button is tinted, shown and given a listener bound to this
        // row's material; each bind replaces that listener, so a recycled row acts on its current
        // material. A blank URL makes the button INVISIBLE rather than GONE, which keeps its space
        // in the row.
        if (!material.getUrl().trim().isEmpty()) {
            holder.buttonGoToWebsite.setColorFilter(context.getResources().getColor(R.color.colorAccent));
            holder.buttonGoToWebsite.setVisibility(View.VISIBLE);
            holder.buttonGoToWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // MATERIAL_LINK opens the URL as a website; any other type, such as a book,
                    // passes it to the file callback.
                    if (material.getType() == Material.MaterialType.MATERIAL_LINK)
                        listener.onGoToWebsiteFabClick(material.getUrl());
                    else
                        listener.onGoToFIleFabClick(material.getUrl());
                }
            });
        } else
            holder.buttonGoToWebsite.setVisibility(View.INVISIBLE);
    }

    @Override
    public LessonMaterialsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_view_material, parent, false);
        return new ViewHolder(layout);
    }

    /**
     * Extends the selection callbacks with the two actions of the URL button; both receive the
     * material URL unchanged.
     */
    public interface LessonMaterialsAdapterListener extends SelectableAdapterListener<LessonPlanMaterial> {

        void onGoToWebsiteFabClick(String url);

        void onGoToFIleFabClick(String url);
    }

    public static class ViewHolder extends BaseSelectableAdapter.SelectableViewHolder {

        private TextView titleTextView;
        private TextView authorTextView;
        private TextView descriptionTextView;
        private ImageView imageViewType;
        private ImageView buttonGoToWebsite;

        /**
         * The layout is shared with the materials list, so this constructor fits it to lesson use:
         * the description is forced visible, and the favourite star and both spacers are removed
         * with GONE. cardView is the inherited SelectableViewHolder field, assigned here from this
         * layout.
         */
        ViewHolder(LinearLayout v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view_material);
            titleTextView = (TextView) v.findViewById(R.id.text_view_material_title);
            authorTextView = (TextView) v.findViewById(R.id.text_view_material_author);
            descriptionTextView = (TextView) v.findViewById(R.id.text_view_material_description);
            descriptionTextView.setVisibility(View.VISIBLE);
            ImageView starImageView = (ImageView) v.findViewById(R.id.image_view_material_star);
            starImageView.setVisibility(View.GONE);

            imageViewType = (ImageView) v.findViewById(R.id.image_view_material_type);
            // The type icon is tinted once with SRC_ATOP, since its colour is the same for every
            // row; only the drawable changes per bind.
            imageViewType.setColorFilter(v.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);

            View bottomBarMarginView = v.findViewById(R.id.bottom_bar_margin_view);
            bottomBarMarginView.setVisibility(View.GONE);
            View topBarMarginView = v.findViewById(R.id.top_bar_margin_view);
            topBarMarginView.setVisibility(View.GONE);

            buttonGoToWebsite = (ImageView) v.findViewById(R.id.image_view_go_to_web_site);
        }

        private void setTitleText(String text) {
            titleTextView.setText(text);
        }

        private void setAuthorText(String text) {
            authorTextView.setText(text);
        }

        private void setDescriptionText(String text) {
            descriptionTextView.setText(text);
        }

        private void setTypeImageViewSrc(int drawableRes){
            imageViewType.setImageResource(drawableRes);
        }
    }
}

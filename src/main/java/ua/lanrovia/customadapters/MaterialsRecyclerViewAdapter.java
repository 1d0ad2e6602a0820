/*
 * Binds the material library into cards with a favourite star, a book or link icon, the title and
 * the author or URL. Any occurrence of the current search text is highlighted in the accent
 * colour. onBindViewHolder runs the base binding first and then fills the row. The star toggles
 * the material's favourite flag and saves it through the database helper, and the URL button
 * forwards to MaterialsAdapterListener. When the adapter is built with deletingEnabled false, each
 * bind clears the card's long-click listener.
 */
package ua.lanrovia.customadapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customadapters.baseSelectableAdapter.BaseSelectableAdapter;
import ua.lanrovia.customadapters.baseSelectableAdapter.SelectableAdapterListener;
import ua.lanrovia.structure.Material;
import ua.lanrovia.utils.StringUtils;

public class MaterialsRecyclerViewAdapter
        extends BaseSelectableAdapter<Material, MaterialsRecyclerViewAdapter.MaterialsAdapterListener, MaterialsRecyclerViewAdapter.ViewHolder> {
    /**
     * Search text used for highlighting; it stays null until setSearchedString is called.
     */
    private String searched;
    private boolean deletingEnabled;

    public MaterialsRecyclerViewAdapter(Context context, MaterialsAdapterListener listener,
                                        List<Material> itemList, boolean deletingEnabled) {

        super(context, listener, itemList);
        this.deletingEnabled = deletingEnabled;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // With deleting disabled, the card's long-click listener is removed after the base
        // binding, so a long press on this row reaches no listener.
        if(!deletingEnabled)
            holder.cardView.setOnLongClickListener(null);

        final Material material = itemList.get(position);

        holder.setImageViewColor(material.isFavourite() ?
                R.color.colorPrimaryDark : R.color.colorPrimaryVeryTransparent);
        // A new listener on each bind captures this row's material; a click flips the favourite
        // flag, recolours the star to match and writes the material back through updateMaterial.
        holder.setOnStarClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                material.setFavourite(!material.isFavourite());
                holder.setImageViewColor(material.isFavourite() ?
                        R.color.colorPrimaryDark : R.color.colorPrimaryVeryTransparent);
                LanroViaApplication.getInstance().getDataBaseHelper().updateMaterial(material);
            }
        });

        // StringUtils turns the accent colour into an RGB string, which is passed with the search
        // text to mark matches; the marked result is then parsed with Html.fromHtml before
        // display.
        String rgbString = StringUtils.getRgbString(context.getResources().getColor(R.color.colorAccent));

        String title = StringUtils.markFragmentOccurrencesWithColor(material.getTitle(), searched, rgbString);
        holder.setTitleText(Html.fromHtml(title));

        // A blank author falls back to the URL, and that fallback is highlighted the same way as
        // the title.
        String url = material.getAuthor().trim().isEmpty() ? material.getUrl() : material.getAuthor();
        String author = StringUtils.markFragmentOccurrencesWithColor(url, searched, rgbString);
        holder.setAuthorText(Html.fromHtml(author));

        if (material.getType() == Material.MaterialType.MATERIAL_BOOK)
            holder.setTypeImageViewSrc(R.drawable.ic_book_black_48dp);
        else
            holder.setTypeImageViewSrc(R.drawable.ic_link_black_48dp);

        // The URL button is shown and given a new listener only for a non-blank URL; otherwise it
        // is INVISIBLE and keeps its space. MATERIAL_LINK goes to the website callback, and every
        // other type goes to the file callback.
        if (!material.getUrl().trim().isEmpty()) {
            holder.buttonGoToWebsite.setColorFilter(context.getResources().getColor(R.color.colorAccent));
            holder.buttonGoToWebsite.setVisibility(View.VISIBLE);
            holder.buttonGoToWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (material.getType() == Material.MaterialType.MATERIAL_LINK)
                        listener.onGoToWebsiteFabClick(material.getUrl());
                    else
                        listener.onOpenFileFabClick(material.getUrl());
                }
            });
        } else
            holder.buttonGoToWebsite.setVisibility(View.INVISIBLE);

        // Spacers appear only at the list ends: the bottom one on the last row, such as position 4
        // of 5 items, and the top one at position 0. A single-item list shows both.
        holder.bottomBarMarginView.setVisibility(position == getItemCount() - 1 ? View.VISIBLE : View.GONE);
        holder.topBarMarginView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public MaterialsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_view_material, parent, false);
        return new ViewHolder(layout);
    }


    /**
     * Only stores the search text; rows already on screen keep their old highlighting until they
     * are bound again.
     */
    public void setSearchedString(String searched){
        this.searched = searched;
    }

    public interface MaterialsAdapterListener extends SelectableAdapterListener<Material> {

        void onOpenFileFabClick(String url);

        void onGoToWebsiteFabClick(String url);
    }

    public static class ViewHolder extends BaseSelectableAdapter.SelectableViewHolder {
        private TextView titleTextView;
        private TextView authorTextView;
        private ImageView imageViewStar;
        private ImageView imageViewType;
        private View bottomBarMarginView;
        private View topBarMarginView;
        private ImageView buttonGoToWebsite;

        ViewHolder(LinearLayout v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view_material);
            titleTextView = (TextView) v.findViewById(R.id.text_view_material_title);
            authorTextView = (TextView) v.findViewById(R.id.text_view_material_author);
            imageViewStar = (ImageView) v.findViewById(R.id.image_view_material_star);

            imageViewType = (ImageView) v.findViewById(R.id.image_view_material_type);
            imageViewType.setColorFilter(v.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);

            bottomBarMarginView = v.findViewById(R.id.bottom_bar_margin_view);
            topBarMarginView = v.findViewById(R.id.top_bar_margin_view);

            buttonGoToWebsite = (ImageView) v.findViewById(R.id.image_view_go_to_web_site);
        }

        /**
         * Takes a colour resource id, not a colour value, and resolves it through the card's
         * resources, so cardView must already be set, as the constructor does.
         */
        private void setImageViewColor(int id){
            imageViewStar.setColorFilter(cardView.getResources().getColor(id));
        }

        private void setOnStarClickListener(View.OnClickListener listener){
            imageViewStar.setOnClickListener(listener);
        }

        private void setTitleText(Spanned title) {
            titleTextView.setText(title);
        }

        private void setAuthorText(Spanned author) {
            authorTextView.setText(author);
        }

        private void setTypeImageViewSrc(int drawableRes) {
            imageViewType.setImageResource(drawableRes);
        }
    }
}

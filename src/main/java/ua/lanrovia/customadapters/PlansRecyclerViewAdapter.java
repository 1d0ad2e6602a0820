/*
 * Binds lesson plans into cards showing a highlighted title, the plan text, a favourite star and
 * either the linked student's avatar or a template label. onBindViewHolder runs the base binding
 * and highlights matches of the search text set by setSearched. It also queries the database
 * helper for the plan's student info on every bind. The constructor fixes two options: addMargins
 * enables the spacers on the first and last rows, and allowLongClickSelection decides whether a
 * long press reaches the base selection handler.
 */
package ua.lanrovia.customadapters;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.Html;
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
import ua.lanrovia.structure.LessonPlan;
import ua.lanrovia.structure.PlanStudentInfo;
import ua.lanrovia.utils.AvatarLoader;
import ua.lanrovia.utils.StringUtils;

public class PlansRecyclerViewAdapter
        extends BaseSelectableAdapter<LessonPlan, SelectableAdapterListener<LessonPlan>, PlansRecyclerViewAdapter.ViewHolder> {

    private String searched;

    private boolean addMargins;
    /**
     * The accent colour as an RGB string, computed once in the constructor and reused for every
     * highlight.
     */
    private String colorHighlightRgb;
    private boolean allowLongClickSelection;

    public PlansRecyclerViewAdapter(Context context, SelectableAdapterListener listener,
                                    List<LessonPlan> planList, boolean addMargins, boolean allowLongClickSelection) {
        super(context, listener, planList);
        this.addMargins = addMargins;
        this.allowLongClickSelection = allowLongClickSelection;
        colorHighlightRgb = StringUtils.getRgbString(context.getResources().getColor(R.color.colorAccent));
    }

    @Override
    public void onBindViewHolder(final PlansRecyclerViewAdapter.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final LessonPlan lessonPlan = itemList.get(position);

        String title = StringUtils.markFragmentOccurrencesWithColor(lessonPlan.getTitle(), searched, colorHighlightRgb);
        holder.setTitleText(title);

        // With no search, meaning null or blank, getPlanText is shown. While searching, the text
        // comes from getPlanNoHtml before matches are marked, and the ViewHolder parses both title
        // and plan text with Html.fromHtml.
        String planString = searched == null || searched.trim().isEmpty() ? lessonPlan.getPlanText() : lessonPlan.getPlanNoHtml();
        String planTextString = StringUtils.markFragmentOccurrencesWithColor(planString, searched, colorHighlightRgb);
        holder.setPlanText(planTextString);


        int starColor = lessonPlan.isFavourite() ?
                R.color.colorPrimaryDark : R.color.colorPrimaryVeryTransparent;

        holder.starImageView.setColorFilter(context.getResources().getColor(starColor));
        // The star toggles the plan's favourite flag, recolours itself from the new state and
        // saves the plan through updateLessonPlan; each bind replaces the listener, so it always
        // holds this row's plan.
        holder.starImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lessonPlan.setFavourite(!lessonPlan.isFavourite());

                int starColor = lessonPlan.isFavourite() ?
                        R.color.colorPrimaryDark : R.color.colorPrimaryVeryTransparent;
                holder.starImageView.setColorFilter(context.getResources().getColor(starColor));

                LanroViaApplication.getInstance().getDataBaseHelper().updateLessonPlan(lessonPlan);
            }
        });

        // Spacers require addMargins: when it is on, the top one shows at position 0 and the
        // bottom one at the last position; when it is off, both are GONE on every row.
        holder.bottomMarginView.setVisibility(addMargins && position == getItemCount() - 1 ? View.VISIBLE : View.GONE);
        holder.topMarginView.setVisibility(addMargins && position == 0 ? View.VISIBLE : View.GONE);

        // This lookup runs on every bind; a null result is handled like a template plan.
        PlanStudentInfo studentInfo = LanroViaApplication.getInstance().getDataBaseHelper()
                .planStudentInfoForPlan(context, lessonPlan.getId());

        int avatarDimension = context.getResources().getDimensionPixelSize(R.dimen.plan_avatars_dimension);

        // Template or unlinked plans show the template label instead of an avatar; otherwise the
        // avatar is loaded from the student's uri and name at the plan_avatars_dimension size in
        // pixels.
        if (studentInfo == null || studentInfo.isTemplate()) {
            holder.avatarView.setVisibility(View.GONE);
            holder.templateTextView.setVisibility(View.VISIBLE);
        } else {
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.templateTextView.setVisibility(View.GONE);

            AvatarLoader.loadAvatar(context, studentInfo.getUri(), studentInfo.getName(), avatarDimension, holder.avatarView);
        }

        // Because it is set after the base binding, this listener replaces any earlier long-click
        // listener on the card. It returns true even when selection is not allowed, so the long
        // press is always consumed.
        holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(allowLongClickSelection)
                   onItemLongClick(holder, position);

                return true;
            }
        });
    }

    @Override
    public PlansRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.plan_item_layout, parent, false);
        return new ViewHolder(layout);
    }

    /**
     * Only stores the search text; rows on screen are re-highlighted only when they are bound
     * again.
     */
    public void setSearched(String searched) {
        this.searched = searched;
    }

    static class ViewHolder extends BaseSelectableAdapter.SelectableViewHolder {
        TextView titleTextView;
        TextView planTextView;
        TextView templateTextView;
        ImageView starImageView;
        View bottomMarginView;
        View topMarginView;
        LinearLayout studentAvatarsLayout;
        AvatarView avatarView;

        ViewHolder(LinearLayout v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view_plan_item);
            titleTextView = (TextView) v.findViewById(R.id.text_view_plan_card_title);
            planTextView = (TextView) v.findViewById(R.id.text_view_plan_card_text);
            templateTextView = (TextView) v.findViewById(R.id.text_view_plan_template);
            starImageView = (ImageView) v.findViewById(R.id.image_view_plan_star);
            bottomMarginView = v.findViewById(R.id.plan_item_bottom_nav_margin);
            topMarginView = v.findViewById(R.id.plan_item_top_nav_margin);

            studentAvatarsLayout = (LinearLayout) v.findViewById(R.id.linear_layout_students_avatars);
            avatarView = (AvatarView) v.findViewById(R.id.avatar_view_plan_item);
        }


        /**
         * Both setters parse their text as HTML, so markup in the highlighted text is rendered
         * rather than shown as tags.
         */
        private void setTitleText(String text) {
            titleTextView.setText(Html.fromHtml(text));
        }

        private void setPlanText(String text) {
            planTextView.setText(Html.fromHtml(text));
        }
    }
}

/*
 * Restyles each preference row after the standard binding so that ordinary rows look like grouped
 * cards and category headers look flat. onBindViewHolder lets the superclass bind first. It then
 * checks the neighbouring items to pick a top, middle, bottom or single card background and
 * margins, and sets padding, the enabled look and text styles. Two helpers recurse into the row's
 * children. Category rows are stripped and returned from early, so the card logic only ever
 * touches other preferences, and all work after the superclass call runs in one try block whose
 * failures are dropped.
 */
package com.github.valrenix.chrome.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;

import com.github.valrenix.chrome.R;

/**
 * Adapter for Material 3 Expressive design. Handles card margins, background styling,
 * typography and enabled-state appearance.
 */
public class M3ExpressivePreferenceAdapter extends PreferenceGroupAdapter {

    /**
     * Takes the group (the fragment passes its screen) whose visible preferences become the items
     * that getItem and getItemCount below index.
     */
    public M3ExpressivePreferenceAdapter(PreferenceGroup preferenceGroup) {
        super(preferenceGroup);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder, int position) {
        // The superclass binds titles, summaries, icons and widgets first, and everything below
        // overrides parts of that result, so this call must stay first.
        super.onBindViewHolder(holder, position);

        try {
            Preference preference = getItem(position);
            if (preference == null) return;

            View itemView = holder.itemView;

        // Handle PreferenceCategory (section headers)
        if (preference instanceof PreferenceCategory) {
            // Wipe card background/margins for headers
            itemView.setBackground(null);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Margins are only reset when the parent supplies MarginLayoutParams; otherwise the
            // header keeps its existing params.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
                mlp.leftMargin = 0;
                mlp.rightMargin = 0;
                mlp.topMargin = 0;
                mlp.bottomMargin = 0;
                itemView.setLayoutParams(mlp);
            }
            itemView.setMinimumHeight(0);
            // Returning here skips the enabled look, padding and text styling, so headers keep
            // only what the superclass bound.
            return;
        }

        // Handle Actionable Preferences (Switch, Checkbox, Action Rows)
        boolean isEnabled = preference.isEnabled();

            // Visual feedback for enabled/disabled state
            itemView.setEnabled(isEnabled);
            itemView.setClickable(isEnabled);
            itemView.setFocusable(isEnabled);
            // Disabled rows stay visible but fade, and the row also stops taking clicks and focus,
            // so a disabled card cannot be tapped.
            itemView.setAlpha(isEnabled ? 1.0f : 0.38f); // M3 standard disabled alpha

        // Determine card shape bounds (top, middle, bottom, single) by grouping category sections
        int totalPreferenceCount = getItemCount();
        // Position 0 and the last position count as bordered by a header, so a list that starts or
        // ends without a category still gets rounded ends. Example with items [Category A, X, Y,
        // Category B, Z]: X at 1 has a header before it, Y at 2 has one after it, and Z at 4 has
        // both.
        boolean isPrevCategory = (position == 0 || (position > 0 && getItem(position - 1) instanceof PreferenceCategory));
        boolean isNextCategory = (position == totalPreferenceCount - 1 || (position + 1 < totalPreferenceCount && getItem(position + 1) instanceof PreferenceCategory));

                // Compute the proper background resource
                int bgRes = R.drawable.bg_m3_card_middle;
                // Continuing the example, X gets the top shape, Y the bottom shape and Z the
                // single shape, while a row with non-header items on both sides keeps the middle
                // shape.
                if (isPrevCategory && isNextCategory) {
                    bgRes = R.drawable.bg_m3_card_single;
                } else if (isPrevCategory) {
                    bgRes = R.drawable.bg_m3_card_top;
                } else if (isNextCategory) {
                    bgRes = R.drawable.bg_m3_card_bottom;
                }
                itemView.setBackgroundResource(bgRes);

                // Horizontal card margins, plus bottom spacing after the last card of a section
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
                    // Both sides share one horizontal margin from resources, and the top margin is
                    // always cleared so stacked cards touch.
                    int hMarginPx = itemView.getResources().getDimensionPixelSize(R.dimen.m3_card_margin_horizontal);

                    // Only a card followed by a header or by the list end gets bottom spacing,
                    // which separates sections, while cards within a section sit flush.
                    int bottomMarginPx = isNextCategory ? 
                            itemView.getResources().getDimensionPixelSize(R.dimen.m3_card_margin_bottom) : 
                            0;

                    mlp.leftMargin = hMarginPx;
                    mlp.rightMargin = hMarginPx;
                    mlp.topMargin = 0;
                    mlp.bottomMargin = bottomMarginPx;
                    itemView.setLayoutParams(mlp);
                }

                // Vertical padding: 2dp for tiles with a summary, 3dp for title-only tiles
                float density = itemView.getResources().getDisplayMetrics().density;
                int side = itemView.getResources().getDimensionPixelSize(R.dimen.dp_16);
                CharSequence summary = preference.getSummary();
                boolean hasSummary = (summary != null && !summary.toString().trim().isEmpty());
                // The cast truncates: at a density of 2.75, a row with a summary gets 5px (5.5
                // rounded down) and a title-only row gets 8px (8.25). A summary made only of
                // whitespace counts as absent.
                int vertical = (int) (hasSummary ? (2.0f * density) : (3.0f * density));
                // Left and right padding come from the dp_16 dimension and replace whatever
                // padding the layout set.
                itemView.setPadding(side, vertical, side, vertical);

                // Ensure minimum dimension height is reset
                itemView.setMinimumHeight(0);

                // Apply recursive child states (in case custom switches need enabled syncs)
                resetChildMinHeight(itemView);
                // Only CompoundButton descendants are synced, so a row's switch or checkbox
                // follows the preference's enabled state along with the card.
                applyChildEnabledState(itemView, isEnabled);

                // Style internal sub-elements
                View iconView = holder.findViewById(android.R.id.icon);
                // The icon view is hidden when the preference has no icon, so no empty icon slot
                // is left in the row.
                if (iconView != null) {
                    Drawable icon = preference.getIcon();
                    if (icon == null) {
                        iconView.setVisibility(View.GONE);
                    }
                }

                View titleView = holder.findViewById(android.R.id.title);
                if (titleView instanceof TextView) {
                    TextView titleTv = (TextView) titleView;
                    // The title gets a fixed 15sp size, the on-surface color and the plain
                    // sans-serif face, and font padding is turned off so extra glyph space does
                    // not add to the tight vertical padding set above.
                    titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    titleTv.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.m3_on_surface));
                    titleTv.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    titleTv.setIncludeFontPadding(false);
                }

                View summaryView = holder.findViewById(android.R.id.summary);
                if (summaryView instanceof TextView) {
                    TextView summaryTv = (TextView) summaryView;
                    // Summary text is 12sp in the on-surface-variant color, with no extra line
                    // spacing (add 0, multiplier 1).
                    summaryTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    summaryTv.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.m3_on_surface_variant));
                    summaryTv.setIncludeFontPadding(false);
                    summaryTv.setLineSpacing(0f, 1.0f);
                    
                    // Set summary top margin to precisely 1dp
                    ViewGroup.LayoutParams summaryParams = summaryTv.getLayoutParams();
                    if (summaryParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams summaryMlp = (ViewGroup.MarginLayoutParams) summaryParams;
                        // As with the padding, 1dp is truncated to pixels: density 1.5 gives 1px
                        // and density 0.75 gives 0.
                        summaryMlp.topMargin = (int) (1.0f * density);
                        summaryTv.setLayoutParams(summaryMlp);
                    }
                }
                
            } catch (Throwable t) {
                // Ignore binding issues to avoid crashes
            }
        }

        /**
         * Walks the whole subtree depth first and clears the minimum height on every view, so no
         * child whose layout declares a minimum height can keep the card taller than its content
         * and padding.
         */
        private void resetChildMinHeight(View view) {
            if (view == null) return;
            view.setMinimumHeight(0);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    resetChildMinHeight(viewGroup.getChildAt(i));
                }
            }
        }

        /**
         * Recurses through ViewGroups and stops at each CompoundButton to set its enabled,
         * clickable and focusable flags; any other leaf view is left as it is.
         */
        private void applyChildEnabledState(View view, boolean enabled) {
        if (view instanceof CompoundButton) {
            CompoundButton compoundButton = (CompoundButton) view;
            compoundButton.setEnabled(enabled);
            compoundButton.setClickable(enabled);
            compoundButton.setFocusable(enabled);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyChildEnabledState(viewGroup.getChildAt(i), enabled);
            }
        }
    }
}

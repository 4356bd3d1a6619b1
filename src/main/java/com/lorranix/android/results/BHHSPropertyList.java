/*
 * Shows listing search results as a branded list followed by a disclaimer footer. When there are
 * no results, showResults reports an error. Otherwise it picks the brand theme, binds the adapter,
 * styles the header bar and call button, and then rebuilds the footer. The footer is inflated from
 * the disclaimer layout, and bindView fills it with a logo and HTML remarks, each falling back to
 * the parent node's values.
 */
package com.lorranix.android.results;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.results.enhancedui.AdvancedListActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.ProjectUtil;

public class BHHSPropertyList extends AdvancedListActivity {

    /**
     * Footer currently attached to resultList, kept so the next refresh can remove it; null before
     * the first refresh.
     */
    private View footerView;

    @Override
    protected void showResults() {
        setContentView(AppResources.LayoutIds.advanced_ui_property_list);
        if (searchResults == null) {
            showErrorMessage(getString(AppResources.Strings.proplist_error), true);
        } else {
            // When the results carry no brand theme, the default brand theme is used.
            defaultBrandTheme = searchResults != null ? searchResults.getSource() : null;
            if (defaultBrandTheme == null) {
                defaultBrandTheme = SearchService.getBrandTheme();
            }
            resultList = (ListView) findViewById(AppResources.Ids.ResultList);

            resultList.setAdapter(new SearchResultAdapter(this, searchResults, defaultBrandTheme));
            resultList.setOnItemClickListener(this);
            resultList.setVerticalScrollBarEnabled(false);
            resultList.setVerticalFadingEdgeEnabled(false);
            resultList.setCacheColorHint(Color.TRANSPARENT);

            // Glide request manager tied to this activity's lifecycle.
            glideRequests = Glide.with(this);

            styleHeaderBar();

            topBarCall = findViewById(AppResources.Ids.TopBarCall);
            setupCallButton();

            refreshDisclaimerFooter();
        }
    }

    /**
     * Removing the previous footer before adding the new one keeps a single disclaimer footer
     * however often this runs.
     */
    private void refreshDisclaimerFooter() {


        resultList.removeFooterView(footerView);
        footerView = createDisclaimerFooter();

        resultList.addFooterView(footerView);

    }

    private View createDisclaimerFooter() {
        View convertView = null;

        ViewGroup view = null;


        view = (ViewGroup) View.inflate(this, AppResources.LayoutIds.disclimer_view, null);

        convertView = view;
        bindView(searchResults, convertView);
        return convertView;
    }

    /**
     * Logo and remarks come from assetNode and fall back to searchResults.parent, so the parent
     * must be non-null whenever assetNode lacks either. Remarks shorter than 10 characters,
     * counted before trimming, are replaced by the parent's text untrimmed. For example, N/A (3)
     * is replaced, while '   see terms ' (13) is kept and trimmed to 'see terms'.
     */
    protected View bindView(ListingNode assetNode, View convertView) {
        View view = convertView;

        Bitmap brlogo = null;
        if (assetNode != null) {
            brlogo = assetNode.getBitmap();
        }
        if (brlogo == null) {
            brlogo = searchResults.parent.getBitmap();
        }

        String remarks = "";
        if (assetNode != null) {
            remarks = assetNode.getRemarks();
        }
        if (remarks == null || remarks.length() < 10) {

            remarks = searchResults.parent.getRemarks();
        } else {
            remarks = remarks.trim();
        }

        TextView line = (TextView) view.findViewById(AppResources.Ids.line);
        ImageView brlogoView = (ImageView) view.findViewById(AppResources.Ids.brlogo);
        // Without a logo the image is GONE, so it takes no room in the footer.
        if (brlogo != null) {
            brlogoView.setImageBitmap(brlogo);
            brlogoView.setVisibility(View.VISIBLE);
        } else {
            brlogoView.setVisibility(View.GONE);
        }

        TextView remarksView = (TextView) view.findViewById(AppResources.Ids.discText);
        ProjectUtil.setHtmlText(remarksView, remarks, this);
        // Makes links in the HTML remarks tappable.
        remarksView.setMovementMethod(LinkMovementMethod.getInstance());
        // The footer root takes no clicks or focus, leaving touches to the links in the remarks.
        view.setClickable(false);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setVisibility(View.VISIBLE);
        return view;
    }

}

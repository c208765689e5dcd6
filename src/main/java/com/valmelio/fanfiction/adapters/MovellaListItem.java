/*
 * Holds the child views of one movella grid cell and computes sizes that fit two equal columns
 * across the grid's current width. The constructor reads reference dimension resources.
 * calculateLayoutPramams then turns them into pixel sizes and LayoutParams by scaling each
 * reference size by the ratio of the new cell width or height to the reference cell. setupGridView
 * pushes the column width and spacing onto the grid. The adapter must assign every view field
 * before calling resizeCell, which applies the precomputed params once per holder. Sizing reads
 * gridView.getWidth() at construction, so a grid not yet laid out reports width 0 and every
 * computed size becomes 0.
 */
package com.valmelio.fanfiction.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmelio.fanfiction.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MovellaListItem {
    private float icon_spacing_dp = 55;
    /**
     * Used as a divisor of half the grid width, so the spacing is a tenth of one half, that is 5%
     * of the whole width.
     */
    private int SPACING_WIDTH_PERCENTAGE = 10;
    /**
     * Set by the first resizeCell call so that later binds of the same recycled cell skip
     * re-applying the params.
     */
    private boolean already_set = false;
    /**
     * These reference sizes come from getDimension, which returns pixels for the current display;
     * only ratios between them are used, so their unit cancels out.
     */
    private float original_cell_width_dp;
    private float original_cell_height_dp;
    private float original_image_view_height_dp;
    private float original_cell_container_height_dp;
    private float original_spacing_width_dp;
    private float movellaname_height_dp;
    private float general_margin_dp;
    private float profile_dimen_dp;
    private float author_name_height_dp;
    private float icons_dimen_dp;
    private float icons_text_margin_right_dp;
    private float icons_text_width_dp;
    private float icons_text_height_dp;
    private float icons_close_height_dp;
    private int icons_close_height_px;
    private int cell_width_px;
    private int cell_height_px;
    private int image_view_height_px;
    private int cell_container_height_px;
    private int spacing_width_px;
    private int general_margin_width_px;
    private int general_margin_height_px;
    private int movellaname_height_px;
    private int profile_dimen_px;
    private int author_name_height_px;
    private int icons_dimen_px;
    private int icons_text_margin_right_px;
    private int icons_text_width_px;
    private int icons_text_height_px;
    /**
     * The LayoutParams below are built once per holder in calculateLayoutPramams and reused by
     * resizeCell.
     */
    public AbsListView.LayoutParams container_layoutparams;
    public RelativeLayout.LayoutParams image_layoutparams;
    public RelativeLayout.LayoutParams infocontainer_layoutparams;
    public RelativeLayout.LayoutParams movellatitle_layoutparams;
    public RelativeLayout.LayoutParams imageuser_layoutparams;
    public RelativeLayout.LayoutParams movellaauthor_layoutparams;
    public RelativeLayout.LayoutParams imagelike_layoutparams;
    public RelativeLayout.LayoutParams textlike_layoutparams;
    public RelativeLayout.LayoutParams iconclose_layoutparams;
    public RelativeLayout.LayoutParams imagereadings_layoutparams;
    public RelativeLayout.LayoutParams texreadings_layoutparams;
    public RelativeLayout.LayoutParams imagemessage_layoutparams;
    public RelativeLayout.LayoutParams textmessage_layoutparams;
    private Resources resources;
    public GridView gridView;
    public View convertView;
    public ImageView cover;
    public ImageView close_button;
    public TextView movella_title;
    public TextView author;
    public TextView num_like;
    public TextView num_readings;
    public TextView num_message;
    public CircleImageView author_picture;
    public ImageView image_readings;
    public ImageView image_like;
    public ImageView image_message;
    public RelativeLayout info_container;
    private int parent_size_dp;
    private int icon_spacing_px;

    /**
     * Leaves all fields unset; no sizes are computed and the grid is not touched.
     */
    public MovellaListItem() {
    }

    /**
     * Dimens must be read before calculateLayoutPramams, which divides by them, and sizes must
     * exist before setupGridView reads cell_width_px and spacing_width_px.
     */
    public MovellaListItem(Context context, GridView grid_view, View convertView) {
        this.resources = context.getResources();
        this.gridView = grid_view;
        this.convertView = convertView;

        original_cell_width_dp = resources.getDimension(R.dimen.cell_width);
        original_cell_height_dp = resources.getDimension(R.dimen.cell_height);
        original_image_view_height_dp = resources.getDimension(R.dimen.cell_image_height);
        original_cell_container_height_dp = resources.getDimension(R.dimen.cell_container_height);
        original_spacing_width_dp = resources.getDimension(R.dimen.cell_spacing_horizontal);
        movellaname_height_dp = resources.getDimension(R.dimen.movellaname_height);
        general_margin_dp = resources.getDimension(R.dimen.general_margin);
        profile_dimen_dp = resources.getDimension(R.dimen.profile_dimen);
        author_name_height_dp = resources.getDimension(R.dimen.author_name_height);
        icons_dimen_dp = resources.getDimension(R.dimen.icons_dimen);
        icons_text_margin_right_dp = resources.getDimension(R.dimen.icons_text_margin_right);
        icons_text_width_dp = resources.getDimension(R.dimen.icons_text_width);
        icons_text_height_dp = resources.getDimension(R.dimen.icons_text_height);
        icons_close_height_dp = resources.getDimension(R.dimen.close_icon);
        calculateLayoutPramams();
        setupGridView();
    }

    protected void setupGridView() {
        // Each new holder sets these again from the grid width it measured itself.
        this.gridView.setColumnWidth(cell_width_px);
        this.gridView.setHorizontalSpacing(spacing_width_px);
        // Vertical spacing reuses the horizontal value, so the gaps are equal in both directions.
        this.gridView.setVerticalSpacing(spacing_width_px);
    }

    // Scales every cell dimension from the reference dimens to fit two columns in the grid width
    protected void calculateLayoutPramams() {
        // Example: a 1080 px grid at density 3 gives parent_size_dp 360 and a half of 180. Spacing
        // is 18 dp, which is 54 px. Cell width is (360 - 18) / 2 = 171 dp, which is 513 px, and 2
        // × 513 + 54 = 1080 fills the row.
        parent_size_dp = pxToDp(gridView.getWidth());
        float _grid_view_width = parent_size_dp / 2.0f;
        float _spacing_width = _grid_view_width / this.SPACING_WIDTH_PERCENTAGE;
        // The int casts drop fractional dp before converting, so the sum of cells and spacing can
        // fall a few pixels short of the grid width.
        spacing_width_px = dpToPx((int) _spacing_width);

        float _cell_width = (parent_size_dp - _spacing_width) / 2;
        cell_width_px = dpToPx((int) _cell_width);

        // Heights keep the reference cell's aspect ratio; a reference cell 150 wide and 200 tall
        // with cell_width_px 513 gives cell_height_px 684.
        cell_height_px = (int) ((original_cell_height_dp / original_cell_width_dp) * cell_width_px);
        // Each vertical size takes the same fraction of cell_height_px that it has of the
        // reference height; the horizontal sizes below use widths the same way.
        image_view_height_px = (int) ((original_image_view_height_dp / original_cell_height_dp) * cell_height_px);
        cell_container_height_px = (int) ((original_cell_container_height_dp / original_cell_height_dp) *
                cell_height_px);

        general_margin_width_px = (int) ((general_margin_dp / original_cell_width_dp) * cell_width_px);
        // general_margin gets separate width and height versions, each scaled on its own axis.
        general_margin_height_px = (int) ((general_margin_dp / original_cell_height_dp) * cell_height_px);

        icons_text_margin_right_px = (int) ((icons_text_margin_right_dp / original_cell_width_dp) * cell_width_px);

        // With cell_width_px 513, 513 / 3.5 truncates to 146 px, so the three icon groups start
        // 146 px apart.
        icon_spacing_px = (int) (cell_width_px / 3.5f);

        movellaname_height_px = (int) ((movellaname_height_dp / original_cell_height_dp) * cell_height_px);
        profile_dimen_px = (int) ((profile_dimen_dp / original_cell_height_dp) * cell_height_px);
        author_name_height_px = (int) ((author_name_height_dp / original_cell_height_dp) * cell_height_px);
        icons_dimen_px = (int) ((icons_dimen_dp / original_cell_height_dp) * cell_height_px);
        icons_text_width_px = (int) ((icons_text_width_dp / original_cell_width_dp) * cell_width_px);
        icons_text_height_px = (int) ((icons_text_height_dp / original_cell_height_dp) * cell_height_px);
        icons_close_height_px = (int) ((icons_close_height_dp / original_cell_height_dp) * cell_height_px);
        container_layoutparams = new AbsListView.LayoutParams(cell_width_px,
                cell_height_px);
        image_layoutparams = new RelativeLayout.LayoutParams(cell_width_px,
                image_view_height_px);
        infocontainer_layoutparams = new RelativeLayout.LayoutParams(cell_width_px,
                cell_container_height_px);
        // The info container is placed under the cover by id, so the cover view must keep the id
        // image_grid.
        infocontainer_layoutparams.addRule(RelativeLayout.BELOW, R.id.image_grid);

        iconclose_layoutparams = new RelativeLayout.LayoutParams(icons_close_height_px,
                icons_close_height_px);
        iconclose_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        iconclose_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // ALIGN_PARENT_END follows the layout direction, while ALIGN_PARENT_RIGHT does not.
        iconclose_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_END);
        // Insets the close button by half the vertical margin from the top and right edges.
        iconclose_layoutparams.setMargins(0, general_margin_height_px / 2, general_margin_height_px / 2,
                general_margin_height_px);

        movellatitle_layoutparams = new RelativeLayout.LayoutParams(cell_width_px,
                movellaname_height_px);
        movellatitle_layoutparams.setMargins(general_margin_width_px,
                general_margin_height_px, general_margin_width_px, 0);

        imageuser_layoutparams = new RelativeLayout.LayoutParams(profile_dimen_px,
                profile_dimen_px);
        imageuser_layoutparams.addRule(RelativeLayout.BELOW, R.id.movella_title);
        imageuser_layoutparams.setMargins(general_margin_width_px,
                (icons_text_margin_right_px), general_margin_width_px, 0);

        movellaauthor_layoutparams = new RelativeLayout.LayoutParams(cell_width_px,
                author_name_height_px);
        // The author name sits to the right of the picture and shares its bottom edge.
        movellaauthor_layoutparams.addRule(RelativeLayout.RIGHT_OF, R.id.image_user);
        movellaauthor_layoutparams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image_user);
        movellaauthor_layoutparams.setMargins(0,
                0, general_margin_width_px, 0);


        imagelike_layoutparams = new RelativeLayout.LayoutParams(icons_dimen_px,
                icons_dimen_px);
        // All three icons align to the parent's left. Their horizontal positions come only from
        // the left margins: margin, spacing + margin, and 2 * spacing + margin.
        imagelike_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imagelike_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imagelike_layoutparams.setMargins(general_margin_width_px,
                0, icons_text_margin_right_px, general_margin_height_px);

        textlike_layoutparams = new RelativeLayout.LayoutParams(icons_text_width_px,
                icons_text_height_px + (icons_text_height_px / 5));
        // Counts are aligned to their icons by id, so the image_like, image_readings and
        // image_message ids must match the layout.
        textlike_layoutparams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image_like);
        textlike_layoutparams.addRule(RelativeLayout.RIGHT_OF, R.id.image_like);

        imagereadings_layoutparams = new RelativeLayout.LayoutParams(icons_dimen_px,
                icons_dimen_px);
        imagereadings_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imagereadings_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imagereadings_layoutparams.setMargins(icon_spacing_px + general_margin_width_px,
                0, icons_text_margin_right_px, general_margin_height_px);

        texreadings_layoutparams = new RelativeLayout.LayoutParams(icons_text_width_px,
                icons_text_height_px + (icons_text_height_px / 5));
        texreadings_layoutparams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image_readings);
        texreadings_layoutparams.addRule(RelativeLayout.RIGHT_OF, R.id.image_readings);

        imagemessage_layoutparams = new RelativeLayout.LayoutParams(icons_dimen_px,
                icons_dimen_px);
        imagemessage_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imagemessage_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imagemessage_layoutparams.setMargins(icon_spacing_px * 2 + general_margin_width_px,
                0, icons_text_margin_right_px, general_margin_height_px);

        textmessage_layoutparams = new RelativeLayout.LayoutParams(icons_text_width_px,
                icons_text_height_px + (icons_text_height_px / 5));
        textmessage_layoutparams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image_message);
        textmessage_layoutparams.addRule(RelativeLayout.RIGHT_OF, R.id.image_message);


    }

    /**
     * Requires every view field to be assigned first. The params come from construction, so a
     * holder never resizes after the grid width changes.
     */
    public void resizeCell() {
        if (!already_set) {
            convertView.setLayoutParams(container_layoutparams);
            cover.setLayoutParams(image_layoutparams);
            info_container.setLayoutParams(infocontainer_layoutparams);

            close_button.setLayoutParams(iconclose_layoutparams);

            movella_title.setLayoutParams(movellatitle_layoutparams);
            // setTextSize(float) takes scaled pixels, so two-thirds of the row height is converted
            // to dp first: 60 px at density 3 becomes 40 px, then 13.
            movella_title.setTextSize(pxToDp(movellaname_height_px - (movellaname_height_px / 3)));

            author_picture.setLayoutParams(imageuser_layoutparams);
            author.setLayoutParams(movellaauthor_layoutparams);
            author.setTextSize(pxToDp(author_name_height_px - (author_name_height_px / 3)));
            already_set = true;

            image_like.setLayoutParams(imagelike_layoutparams);
            num_like.setLayoutParams(textlike_layoutparams);
            // Count text uses the raw pixel unit at the full text height, unlike the title and
            // author.
            num_like.setTextSize(TypedValue.COMPLEX_UNIT_PX, icons_text_height_px);
            num_like.setEllipsize(TextUtils.TruncateAt.END);
            num_like.setGravity(Gravity.CENTER_VERTICAL);

            image_readings.setLayoutParams(imagereadings_layoutparams);
            num_readings.setLayoutParams(texreadings_layoutparams);
            num_readings.setTextSize(TypedValue.COMPLEX_UNIT_PX, icons_text_height_px);
            num_readings.setEllipsize(TextUtils.TruncateAt.END);
            num_readings.setGravity(Gravity.CENTER_VERTICAL);

            image_message.setLayoutParams(imagemessage_layoutparams);
            num_message.setLayoutParams(textmessage_layoutparams);
            num_message.setTextSize(TypedValue.COMPLEX_UNIT_PX, icons_text_height_px);
            num_message.setEllipsize(TextUtils.TruncateAt.END);
            num_message.setGravity(Gravity.CENTER_VERTICAL);

        }
    }

    /**
     * Both conversions truncate toward zero; at density 2.625, dpToPx(171) gives 448.
     */
    protected int dpToPx(int dp) {
        return (int) (dp * resources.getDisplayMetrics().density);
    }

    protected int pxToDp(int px) {
        return (int) (px / resources.getDisplayMetrics().density);
    }
}

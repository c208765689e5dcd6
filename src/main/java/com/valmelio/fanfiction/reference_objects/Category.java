/*
 * Holds one category or fandom entry with an id and a display label, and picks a drawable for it
 * once, in the constructor, by matching the exact label text against a fixed set of names. The
 * image is not tied to the label after that: setLabel leaves the picture as it was, and
 * setImage_resource_id is the only way to change it later.
 */
package com.valmelio.fanfiction.reference_objects;

import com.valmelio.fanfiction.R;

public class Category {

    private String label;
    private String id;
    private int image_resource_id;
    private boolean is_category; //true if is a category, false if is a fandom

    /**
     * The label must be non-null, because the String switch in setImageResourceInternal throws
     * NullPointerException on null; for example, a label of "Harry Potter" yields
     * harrypotter_image, while "harry potter" yields the placeholder.
     */
    public Category(String id, String label, boolean is_category) {
        this.id = id;
        this.label = label;
        this.is_category = is_category;
        setImageResourceInternal(label);
    }

    //******************************************************************************************************//
    // PRIVATE
    //******************************************************************************************************//

    private void setImageResourceInternal(String label) {
        // Any label the switch does not match keeps this value, including labels that differ only
        // in case, spacing or punctuation, such as "Love and Romance".
        int temp_img_res = R.drawable.concert_photography; //default - placeholder for unknown labels
        // A String switch compares with equals, so matching is exact and case-sensitive.
        switch (label) {
            case "Bandoms":
                temp_img_res = R.drawable.bandoms_image;
                break;
            case "Diary":
                temp_img_res = R.drawable.diary_image;
                break;
            case "Divergent":
                temp_img_res = R.drawable.divergent_image;
                break;
            case "Fan Fiction":
                temp_img_res = R.drawable.fanfiction_image;
                break;
            case "Fantasy":
                temp_img_res = R.drawable.fantasy_image;
                break;
            case "Films and TV":
                temp_img_res = R.drawable.filmsandtv_image;
                break;
            case "Harry Potter":
                temp_img_res = R.drawable.harrypotter_image;
                break;
            case "Humour":
                temp_img_res = R.drawable.humour_image;
                break;
            case "Hunger Games":
                temp_img_res = R.drawable.hungergames_image;
                break;
            case "Love & Romance":
                temp_img_res = R.drawable.romance_image;
                break;
            case "One Direction":
                temp_img_res = R.drawable.one_direction_image;
                break;
            case "Twilight":
                temp_img_res = R.drawable.twilight_image;
                break;
            case "Historical Fiction":
                temp_img_res = R.drawable.historical_image;
                break;
            case "Justin Bieber":
                temp_img_res = R.drawable.justinbieber_image;
                break;
            // "Other" and "Others" are separate labels that map to two different drawables, so the
            // trailing "s" matters.
            case "Other":
                temp_img_res = R.drawable.other_image;
                break;
            case "Others":
                temp_img_res = R.drawable.others_image;
                break;
            case "Paranormal & Supernatural":
                temp_img_res = R.drawable.supernatural_image;
                break;
            case "Adventure":
                temp_img_res = R.drawable.adventure_image;
                break;
            case "Poetry":
                temp_img_res = R.drawable.poetry_image;
                break;
            case "Realism":
                temp_img_res = R.drawable.realism_image;
                break;
            case "Science Fiction":
                temp_img_res = R.drawable.sciencefiction_image;
                break;
            case "Thriller & Horror":
                temp_img_res = R.drawable.horror_image;
                break;
        }
        // The field is assigned once, after the switch, so it always holds either a matched
        // drawable or the placeholder.
        this.image_resource_id = temp_img_res;
    }

    //******************************************************************************************************//
    // PUBLIC
    //******************************************************************************************************//

    public String getLabel() {
        return label;
    }

    /**
     * Only the label changes here; the image chosen from the original label stays.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Replaces the image picked from the label, for callers that need a picture outside the fixed
     * list.
     */
    public void setImage_resource_id(int res_id) {
        this.image_resource_id = res_id;
    }

    public int getImage_resource_id() {
        return this.image_resource_id;
    }

    public boolean isCategory() {
        return is_category;
    }

    public void setIsCategory(boolean is_category) {
        this.is_category = is_category;
    }

}

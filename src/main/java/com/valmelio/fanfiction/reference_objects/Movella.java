/*
 * Describes one story: its metadata, counters, tags, rating, two chapter arrays and a reading
 * position. It is filled either by one of the two constructors or by setters. coverData and fromDb
 * let the same type stand for a copy kept on the device, next to the cover string. The rating
 * helpers compare the rating text without regard to case and depend on rating having been set.
 */
package com.valmelio.fanfiction.reference_objects;

public class Movella {

    /* - - - - - - Variables - - - - - - */

    private String id;
    private String category;
    private String title;
    private String cover;
    /**
     * like and favourite are public, so other code can change them directly as well as through
     * setLike and setFavourite.
     */
    public boolean like;
    public boolean favourite;
    private Media media;
    /**
     * fullChapters holds Chapter objects and chapters holds ChapterSimple objects; the two arrays
     * are set separately, and nothing here keeps their lengths or contents in step.
     */
    private Chapter[] fullChapters;
    private ChapterSimple[] chapters;
    private UserSimple author;
    private int numwords;
    private int numfavourites;
    private int numcomments;
    private int numlikes;
    private int numviews;
    private String lang;
    private long pubdate;
    private long updateddate;
    private String synopsis;
    private String rating;
    private String[] tags;
    /**
     * Starts at 0 unless a constructor or setCurrentChapterIndex sets it; nothing here checks it
     * against either chapter array's length.
     */
    private int currentChapterIndex = 0;

    //DB only
    private byte[] coverData;
    private boolean fromDb;

    /* - - - - - - Constructors - - - - - - */

    public Movella(String id, String title, byte[] coverData, boolean like, boolean favourite, Chapter[] fullChapters, ChapterSimple[] chapters, int currentChapterIndex) {
        this.id = id;
        this.title = title;
        this.coverData = coverData;
        this.like = like;
        this.favourite = favourite;
        this.fullChapters = fullChapters;
        this.chapters = chapters;
        this.currentChapterIndex = currentChapterIndex;
    }

    /**
     * Even this fuller constructor leaves category, cover, media, numwords, lang, both dates and
     * tags at their defaults; those are filled only through setters.
     */
    public Movella(String id, String title, byte[] coverData, boolean like, boolean favourite, Chapter[] fullChapters, ChapterSimple[] chapters, int currentChapterIndex, UserSimple author, int numfavourites, int numcomments, int numlikes, int numviews, String synopsis, boolean is_fromDb, String rating) {
        this.id = id;
        this.title = title;
        this.coverData = coverData;
        this.like = like;
        this.favourite = favourite;
        this.fullChapters = fullChapters;
        this.chapters = chapters;
        this.currentChapterIndex = currentChapterIndex;
        this.author = author;
        this.fromDb = is_fromDb;
        this.numfavourites = numfavourites;
        this.numcomments = numcomments;
        this.numlikes = numlikes;
        this.numviews = numviews;
        this.synopsis = synopsis;
        this.rating = rating;
    }

    /* - - - - - - Methods - - - - - - */

    public byte[] getCoverData() {
        return coverData;
    }

    /**
     * Stores the array reference itself, so later changes the caller makes to that array show
     * through getCoverData.
     */
    public void setCoverData(byte[] coverData) {
        this.coverData = coverData;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public Chapter[] getFullChapters() {
        return fullChapters;
    }

    /**
     * The array is stored by reference, like the other array setters here.
     */
    public void setFullChapters(Chapter[] fullChapters) {
        this.fullChapters = fullChapters;
    }

    public int getCurrentChapterIndex() {
        return currentChapterIndex;
    }

    public void setCurrentChapterIndex(int currentChapterIndex) {
        this.currentChapterIndex = currentChapterIndex;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public ChapterSimple[] getChapters() {
        return chapters;
    }

    public void setChapters(ChapterSimple[] chapters) {
        this.chapters = chapters;
    }

    public long getPubdate() {
        return pubdate;
    }

    public void setPubdate(long pubdate) {
        this.pubdate = pubdate;
    }

    public int getNumfavourites() {
        return numfavourites;
    }

    public void setNumfavourites(int numfavourites) {
        this.numfavourites = numfavourites;
    }

    public long getUpdateddate() {
        return updateddate;
    }

    public void setUpdateddate(long updateddate) {
        this.updateddate = updateddate;
    }

    public int getNumcomments() {
        return numcomments;
    }

    public void setNumcomments(int numcomments) {
        this.numcomments = numcomments;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public UserSimple getAuthor() {
        return author;
    }

    public void setAuthor(UserSimple author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getNumwords() {
        return numwords;
    }

    public void setNumwords(int numwords) {
        this.numwords = numwords;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public String getRating() {
        return rating;
    }

    /**
     * Returns a boxed Boolean; for example, "GREEN" gives true and "yellow" gives false, while a
     * null rating throws NullPointerException.
     */
    public Boolean isRatingGreen() {
        return rating.equalsIgnoreCase("green");
    }

    /**
     * Same case-insensitive match as isRatingGreen, for "yellow".
     */
    public Boolean isRatingYellow() {
        return rating.equalsIgnoreCase("yellow");
    }

    /**
     * Same case-insensitive match as isRatingGreen, for "red".
     */
    public Boolean isRatingRed() {
        return rating.equalsIgnoreCase("red");
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public int getNumviews() {
        return numviews;
    }

    public void setNumviews(int numviews) {
        this.numviews = numviews;
    }

    public int getNumlikes() {
        return numlikes;
    }

    public void setNumlikes(int numlikes) {
        this.numlikes = numlikes;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /**
     * False unless it is set by the longer constructor or by setFromDb; the shorter constructor
     * never sets it.
     */
    public boolean isFromDb() {
        return fromDb;
    }

    public void setFromDb(boolean fromDb) {
        this.fromDb = fromDb;
    }

}

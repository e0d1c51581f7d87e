package com.jalnotia.englishlistening.entry;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.jalnotia.englishlistening.common.UtilPurchase;
import com.jalnotia.englishlistening.controller.ReferenceControl;

import java.io.Serializable;

/**
 * One row of any list in the app: a lesson, video, word, phrase, example, or a native-ad row
 * (type 100). It travels between screens in Intent extras, so it is Serializable; the native ad
 * is not and is left out (transient).
 */
public class GeneralEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * The content type: a pack code such as 1 (basic), 7 (interesting) or 20 (communication), or
     * 5 for a word and 100 for a native-ad row.
     */
    private int type;
    /**
     * The "type" column of a lesson row: how its slides mix image, text and audio (1 to 5).
     */
    private int typeImageText;
    private int lessonId;
    private String title = "";
    private String description = "";
    private String transcript = "";
    private String suggest = "";
    private String pronounce = "";
    private String datePosted = "";
    private String time = "";
    private String videoId = "";
    private String urlAudio = "";
    private String mp3 = "";
    private String imageUrl = "";
    private String imageTopic = "";
    private String linkImage = "";
    private int star;
    private int score;
    private int vertical;
    private int reDownload;
    private boolean favorite;
    private boolean downloaded;
    private boolean visibleLock;
    private boolean showTranslate;
    private transient NativeAd unifiedNativeAd;

    public GeneralEntry() {
    }

    /**
     * True when the pack of this entry's type is owned, or Pro is.
     */
    public boolean isActive(Context context) {
        return UtilPurchase.isActivePack(context, type);
    }

    /**
     * True when this one entry was unlocked by watching a rewarded ad
     * (ReferenceControl.setActiveLesson).
     */
    public boolean isActiveByAds(Context context) {
        return ReferenceControl.isActiceLesson(context, this);
    }

    /**
     * Local file name of the lesson audio inside its type's audio folder. The type is part of the
     * name because several types share one folder (audio1 holds types 1, 4 and 11 to 13, next to
     * the example files named "<id>.mp3").
     */
    public String getFileAudioName() {
        return type + "_" + id + ".mp3";
    }

    /**
     * Local file name of a video's audio (folder audiore), named after the video id like its URL.
     */
    public String getRecommendAudioName() {
        return videoId + ".mp3";
    }

    /**
     * Local file name of a word's dictionary audio (folder audiow), named like the dictionary URL.
     */
    public String getWordAudioName() {
        return title.toLowerCase() + ".mp3";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Older name of getTypeImageText, kept for the detail adapter that still calls it.
     */
    public int getType_() {
        return typeImageText;
    }

    public int getTypeImageText() {
        return typeImageText;
    }

    public void setTypeImageText(int typeImageText) {
        this.typeImageText = typeImageText;
    }

    public int getLessonId() {
        return lessonId;
    }

    public void setLessonId(int lessonId) {
        this.lessonId = lessonId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTranscript() {
        return transcript;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    public String getPronounce() {
        return pronounce;
    }

    public void setPronounce(String pronounce) {
        this.pronounce = pronounce;
    }

    public String getDatePosted() {
        return datePosted;
    }

    public void setDatePosted(String datePosted) {
        this.datePosted = datePosted;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getUrlAudio() {
        return urlAudio;
    }

    public void setUrlAudio(String urlAudio) {
        this.urlAudio = urlAudio;
    }

    public void setMp3(String mp3) {
        this.mp3 = mp3;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageTopic() {
        return imageTopic;
    }

    public void setImageTopic(String imageTopic) {
        this.imageTopic = imageTopic;
    }

    public String getLinkImage() {
        return linkImage;
    }

    public void setLinkImage(String linkImage) {
        this.linkImage = linkImage;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getVertical() {
        return vertical;
    }

    public void setVertical(int vertical) {
        this.vertical = vertical;
    }

    public int getReDownload() {
        return reDownload;
    }

    public void setReDownload(int reDownload) {
        this.reDownload = reDownload;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isVisibleLock() {
        return visibleLock;
    }

    public void setVisibleLock(boolean visibleLock) {
        this.visibleLock = visibleLock;
    }

    /**
     * For a phrase (type 20): true when its topic database holds no translation in the UI
     * language, so the row offers the translate button.
     */
    public boolean isShowTranslate() {
        return showTranslate;
    }

    public void setShowTranslate(boolean showTranslate) {
        this.showTranslate = showTranslate;
    }

    public NativeAd getUnifiedNativeAd() {
        return unifiedNativeAd;
    }

    public void setUnifiedNativeAd(NativeAd unifiedNativeAd) {
        this.unifiedNativeAd = unifiedNativeAd;
    }
}

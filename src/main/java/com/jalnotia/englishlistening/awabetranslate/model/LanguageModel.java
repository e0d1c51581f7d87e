package com.jalnotia.englishlistening.awabetranslate.model;

/**
 * One language of the translator's language picker: its flag drawable, display name and code.
 */
public class LanguageModel {

    private final int logoFlag;
    private final String languageName;
    private final String languageId;

    public LanguageModel(int logoFlag, String languageName, String languageId) {
        this.logoFlag = logoFlag;
        this.languageName = languageName;
        this.languageId = languageId;
    }

    public int getLogoFlag() {
        return logoFlag;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getLanguageId() {
        return languageId;
    }
}

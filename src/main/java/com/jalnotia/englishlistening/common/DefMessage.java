/*
 * Shared string keys for values passed as extras: position, lesson, category, entry list, phrase,
 * lesson type for buying, video fragment type, phrase list data and conversation level. Each key's
 * text equals its constant name.
 */
package com.jalnotia.englishlistening.common;

public class DefMessage {

    public static final String EXTRA_POSITION_ENTRY = "EXTRA_POSITION_ENTRY";
    public static final String EXTRA_LESSON_ENTRY = "EXTRA_LESSON_ENTRY";
    public static final String EXTRA_CATEGORY_ENTRY = "EXTRA_CATEGORY_ENTRY";
    public static final String EXTRA_ENTRY_LIST = "EXTRA_ENTRY_LIST";
    public static final String EXTRA_PHRASE_ENTRY = "EXTRA_PHRASE_ENTRY";
    public static final String EXTRA_LESSON_TYPE_FOR_BUY = "EXTRA_LESSON_TYPE_FOR_BUY";
    public static final String EXTRA_TYPE_VIDEO_LESSON_FRAGMENT = "EXTRA_TYPE_VIDEO_LESSON_FRAGMENT";
    public static final String EXTRA_PHRASE_LIST_DATA= "EXTRA_PHRASE_LIST_DATA";
    public static final String EXTRA_LEVEL_CONVERSATION_FRAGMENT = "EXTRA_LEVEL_CONVERSATION_FRAGMENT";
}

/*
 * Central constants for the listening app: language codes, local folder and database file names,
 * remote base URLs and download links, message ids, request codes and extra keys. Small static
 * helpers map an integer lesson type to a database file, an audio folder, an image base URL or an
 * audio base URL. These helpers are pure lookups over the constants, except three that take a
 * Context: one picks an ad count by language and two forward to ReferenceControl. Lesson-type
 * numbers get their meaning only from the if-chains here, so a new type needs a branch in every
 * helper that should treat it specially, or it falls to that helper's default.
 */
package com.jalnotia.englishlistening.common;

import android.content.Context;

import com.jalnotia.englishlistening.controller.ReferenceControl;

/**
 * Suppresses every compiler and lint warning for the whole class, so nothing in this constant
 * holder raises a warning.
 */
@SuppressWarnings("ALL")
public class Def {
    /**
     * A language-region tag used for speech, while LANG_CODE_LEARNING holds the bare language
     * code; keep the two in step if the learned language changes.
     */
    public static final String LANG_CODE_SPEECH = "en-US";
    public static final String LANG_CODE_LEARNING = "en";
    /**
     * MODE_INPUT and MODE_OUTPUT are distinct ints compared by value; the numbers carry no other
     * meaning in this class.
     */
    public static final int MODE_INPUT = 1;
    public static final int MODE_OUTPUT = 2;
    public static final String TYPE_AUDIO = ".mp3";
    /**
     * NUM_RANDOM_ADS and NUM_RANDOM_ADS_VI are both 1 and getNumRandomAds chooses between them, so
     * changing either alters the count for only its language group.
     */
    public static final int NUM_RANDOM_ADS = 1;
    public static final int NUM_RANDOM_ADS_BACK = 5;
    public static final int NUM_SCORE_MINUS_DAILY = -2;
    public static final int NUM_DAY_ALARM_LEARN_DAILY = 1;
    public static final int NUM_RANDOM_ADS_LESSON = 1;
    public static final int NUM_RANDOM_ADS_VI = 1;
    public static final int NUM_RANDOM_ADS_VIDEO = 1;
    /**
     * Plain counts, 14 and 6; this class reads neither of them itself.
     */
    public static final int NUM_LESSONS_FREE = 14;
    public static final int NUM_ENTERTAINMENT_FREE = 6;

    //Translate
    public static final String KEY_WORD_FROM = "en";
    /**
     * The translation direction pair: the source code matches LANG_CODE_LEARNING and the target is
     * the Vietnamese code.
     */
    public static final String KEY_WORD_TO = "vi";

    /**
     * Folder names only, without separators; callers join them into paths.
     */
    public static final String SDCARD_FOLDER = "jalnotia.englishlistening";
    public static final String SDCARD_DATA_FOLDER = "data";

    //Lesson
    public static final String SDCARD_MP3_URL_TXT_FOLDER = "youtube/mp3urltxt";
    public static final String SDCARD_TXT_FOLDER = "transcript";
    public static final String SDCARD_PHRASE_FOLDER = "phrase";
    public static final String SDCARD_RECORD_FOLDER_NAME = "recorder";
    public static final String SDCARD_AUDIO_LESSON_TODAY_FOLDER = "mp3";
    public static final String SDCARD_LESSON_TODAY_FOLDER = "lessontoday";

    //image Name
    public static final String TYPE_IMAGE_NAME_1 = ".png";
    /**
     * Both image suffixes are ".png", so getTypeImageName returning TYPE_IMAGE_NAME_1 gives the
     * same text either constant would.
     */
    public static final String TYPE_IMAGE_NAME_2 = ".png";
    /**
     * Five distinct codes, 1 to 5, for combinations of image, text and audio presence, compared by
     * value.
     */
    public static final int TYPE_IMAGE_YES_TXT_NO = 1;
    public static final int TYPE_IMAGE_YES_TXT_YES = 2;
    public static final int TYPE_IMAGE_NO_TXT_YES = 3;
    public static final int TYPE_IMAGE_YES_TXT_NO_AUDIO_YES = 4;
    public static final int TYPE_IMAGE_YES_TXT_NO_AUDIO_NO = 5;
    public static final String TYPE_TXT = ".txt";
    /**
     * This suffix already ends with TYPE_TXT: appended to "abc" it gives "abc_url.txt", so do not
     * append TYPE_TXT again.
     */
    public static final String TYPE_MP3_URL_TXT = "_url.txt";

    //Image Video
    public static final String URL_IMG_VIDEO = "http://203.0.113.10/general/youtubethumbnail/%s.png";

    /**
     * The remote zip for the basic data. SDCARD_DB_ZIP is its local zip name, and SDCARD_DB_NAME_1
     * is the database file that getDbName returns for type 1.
     */
    public static final String URL_DATABSE = "https://www.dropbox.com/s/FILE_ID/english_listening.zip?dl=1";
    public static final String SDCARD_DB_ZIP = "english_listening.zip";
    public static final String SDCARD_DB_NAME_1 = "english_listening_basic.db";
    public static final String URL_EV_DATA = "https://www.dropbox.com/s/FILE_ID/en-vi.zip?dl=1";

    //Advanced1
    public static final String SDCARD_DB_ADVANCED1 = "advanced1_v0.db";
    public static final String URL_ADVANECD1_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/advanced1_v0.db?rlkey=RLKEY&st=ST_KEY&dl=1";

    //Movie
    public static final String SDCARD_DB_MOVIE = "movie_trailer.db";
    /**
     * The remote file name carries a version (movie_trailer_v1.db) while SDCARD_DB_MOVIE does not,
     * so a local name cannot be derived from its download URL; keep each pair edited together.
     */
    public static final String URL_MOVIE_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/movie_trailer_v1.db?rlkey=RLKEY&dl=1";

    //Shorts
    public static final String SDCARD_DB_SHORTS = "shorts_v0.db";
    /**
     * getDbName returns SDCARD_DB_SHORTS for every type it does not list, not only for a dedicated
     * shorts type.
     */
    public static final String URL_SHORTS_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/shorts_v0.db?rlkey=RLKEY&st=ST_KEY&dl=1";


    /**
     * getDbName returns this file for type 3; like the movie pair, the remote name is versioned
     * and the local one is not.
     */
    public static final String SDCARD_DB_RECOMMEND = "recommend.db";
    public static final String URL_RECOMMEND_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/recommend_v2.db?rlkey=RLKEY&st=ST_KEY&dl=1";


    //Lesson
    public static final String SDCARD_AUDIO_RECOMMEND_FOLDER = "audiore";
    /**
     * getDbName maps type 6 to lesson.db and type 16 to lesson_chem.db.
     */
    public static final String SDCARD_LESSON_CHEM_FOLDER = "lessonchem";
    public static final String SDCARD_DB_LESSON = "lesson.db";
    public static final String SDCARD_DB_LESSON_CHEM = "lesson_chem.db";
    public static final String URL_LESSON_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/lesson_v6.db?rlkey=RLKEY&dl=1";
    public static final String URL_LESSON_CHEM_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/lesson_chem_v0.db?rlkey=RLKEY&dl=1";


    //entertainment
    public static final String SDCARD_AUDIO_FOLDER_1 = "audio1";
    /**
     * Type 15 selects entertainment.db in getDbName, but getSdcardAudioFolder has no case for 15,
     * so it gets audio2, not the audio1 listed under this heading.
     */
    public static final String SDCARD_DB_ENTERTAINMENT = "entertainment.db";
    public static final String URL_ENTERTAINMENT_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/entertainment_v1.db?rlkey=RLKEY&dl=1";

    //INTERESTING
    public static final String SDCARD_AUDIO_FOLDER_2 = "audio2";
    public static final String SDCARD_AUDIO_INTERESTING = "audioInteresting";
    /**
     * Local and remote names match here, and type 7 selects both this database and the
     * audioInteresting folder.
     */
    public static final String SDCARD_DB_INTERESTING = "interesting_v2.db";
    public static final String SDCARD_TXT_INTERESTING_FOLDER = "txtinteresting";
    public static final String URL_INTERESTING_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/interesting_v2.db?rlkey=RLKEY&dl=1";
    /**
     * Base URLs end in '/', so callers append a file name directly.
     */
    public static final String URL_TXT_INTERESTING = "http://203.0.113.10/englishlistening/interesting/txt/";
    public static final String URL_IMAGE_INTERESTING = "http://203.0.113.10/englishlistening/interesting/image/";
    public static final String URL_AUDIO_INTERESTING = "http://203.0.113.10/englishlistening/interesting/audio/";

    //STORY
    public static final String SDCARD_DB_STORY_LEVEL1 = "story_level1.db";
    /**
     * Level order differs from type order: getDbName maps 18 to level 1, 19 to level 2 and 8 to
     * level 3.
     */
    public static final String SDCARD_DB_STORY_LEVEL2 = "story_level2.db";
    public static final String SDCARD_DB_STORY_LEVEL3 = "story_level3.db";
    public static final String URL_STORY_LEVEL1_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/story_level1_v1.db?rlkey=RLKEY&st=ST_KEY&dl=1";
    public static final String URL_STORY_LEVEL2_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/story_level2_v0.db?rlkey=RLKEY&st=ST_KEY&dl=1";
    public static final String URL_STORY_LEVEL3_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/story_level3_v0.db?rlkey=RLKEY&st=ST_KEY&dl=1";

    //CONVERSATION
    public static final String SDCARD_AUDIO_FOLDER_WORD = "audiow";
    public static final String SDCARD_TXT_CONVERSATION_FOLDER = "txtconversation";
    /**
     * Types 11, 12 and 13 pick conversation levels 1 to 3 in getDbName, and all three share audio1
     * in getSdcardAudioFolder.
     */
    public static final String SDCARD_DB_CONVERSATION_LEVEL1 = "conversation_level1_v1.db";
    public static final String SDCARD_DB_CONVERSATION_LEVEL2 = "conversation_level2_v1.db";
    public static final String SDCARD_DB_CONVERSATION_LEVEL3 = "conversation_level3.db";
    public static final String URL_CONVERSATION_DATABSE_LEVEL1 = "https://www.dropbox.com/scl/fi/FILE_ID/conversation_level1_v1.db?rlkey=RLKEY&dl=1";
    public static final String URL_CONVERSATION_DATABSE_LEVEL2 = "https://www.dropbox.com/scl/fi/FILE_ID/conversation_level2_v1.db?rlkey=RLKEY&dl=1";
    public static final String URL_CONVERSATION_DATABSE_LEVEL3 = "https://www.dropbox.com/scl/fi/FILE_ID/conversation_level3.db?rlkey=RLKEY&dl=1";
    public static final String URL_TXT_CONVERSATION = "http://203.0.113.10/englishlistening/txt/conversation/";
    public static final String URL_IMAGE_CONVERSATION = "http://203.0.113.10/englishlistening/image/conversation/";
    public static final String URL_MP3_CONVERSATION = "http://203.0.113.10/englishlistening/audio/conversation/";

    //Reading
    public static final String SDCARD_AUDIO_READING = "audioreading";
    public static final String SDCARD_TXT_READING_FOLDER = "txtreading";
    /**
     * Type 21 selects this database in getDbName and audioreading in getSdcardAudioFolder.
     */
    public static final String SDCARD_DB_READING = "reading.db";
    public static final String URL_READING_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/reading_v0.db?rlkey=RLKEY&dl=1";

    //COMMUNICATION
    public static final String SDCARD_DB_COMMUNICATION = "communication.db";
    /**
     * Type 20 selects this database, but getSdcardAudioFolder has no case for 20, so its audio
     * folder is audio2.
     */
    public static final String URL_COMMUNICATION_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/communication_topic_v1.db?rlkey=RLKEY&dl=1";

    //Pronunciation
    public static final String SDCARD_DB_PRONUNCIATION = "pronunciation.db";
    /**
     * Type 22 selects pronunciation.db and this audio folder.
     */
    public static final String SDCARD_AUDIO_PRONUNCIATION = "audiopronunciation";
    public static final String SDCARD_TXT_PRONUNCIATION_FOLDER = "txtpronunciation";

    public static final String URL_PRONUNCIATION_DATABSE = "https://www.dropbox.com/scl/fi/FILE_ID/pronunciation_v0.db?rlkey=RLKEY&dl=1";

    //Other
    public static final String URL_VERSION_TXT = "https://www.dropbox.com/scl/fi/FILE_ID/version_code.txt?rlkey=RLKEY&dl=1";
    /**
     * The local name under which the downloaded version file is kept.
     */
    public static final String SDCARD_TXT_VERSION_CODE = "version_code.txt";
    /**
     * 8 * 1024 = 8192.
     */
    public static final int DEFAULT_BUFFER_SIZE = 8 * 1024;


    //MESS ID CHECK DB
    public static final int MESS_ID_CHECK_DB_ON_START_UP = 1;
    /**
     * Both are longs, and DUR_MEDIUM (600) is twice DUR (300); the unit is set by the callers.
     */
    public static final long DUR = 300;
    public static final long DUR_MEDIUM = 600;
    //MESS ID DOWNLOAD LESSON
    public static final int MESS_ID_GET_LESSONS_BASIC = 2;
    public static final int MESS_ID_GET_LESSONS_ADVANCED = 3;
    public static final int MESS_ID_GET_LESSON_LIST = 5;
    public static final int MESS_ID_GET_ALL_LESSON = 6;
    public static final int MESS_ID_GET_EXAMPLES = 7;
    public static final int MESS_ID_GET_CONVERSATION = 8;
    public static final int MESS_ID_GET_VIDEO_LESSONS = 9;
    public static final int MESS_ID_GET_LESSON = 10;
    public static final int MESS_ID_GET_LESSON_DETAIL = 11;
    public static final int MESS_ID_GET_FIX_LESSON = 12;
    public static final int MESS_ID_GET_ENTERTAINMENT = 13;
    public static final int MESS_ID_GET_LESSON_CHEM = 14;
    public static final int MESS_ID_GET_COMMUNICATION = 15;
    public static final int MESS_ID_GET_LIST_PHRASE = 16;
    public static final int MESS_ID_GET_READING = 17;
    public static final int MESS_ID_GET_PRONUNCIATION = 18;

    //Lesson download URLs
    public static final String URL_MP3_1 = "http://203.0.113.10/englishspeaking/mp3/lesson/";
    public static final String URL_MP3_EXAMPLE_1 = "http://203.0.113.10/englishspeaking/mp3/example/";
    public static final String URL_IMAGE_1 = "http://203.0.113.10/englishlistening/image/image1/";
    public static final String URL_IMAGE_2 = "http://203.0.113.10/englishlistening/image/image2/";

    /**
     * Six increasing thresholds, 20, 40, 70, 110, 160 and 210, with gaps of 20, 30, 40, 50 and 50.
     */
    public static final int MINUTES_DOWNLOAD = 20;
    public static final int MINUTES_DOWNLOAD_2 = 40;
    public static final int MINUTES_DOWNLOAD_3 = 70;
    public static final int MINUTES_DOWNLOAD_4 = 110;
    public static final int MINUTES_DOWNLOAD_5 = 160;
    public static final int MINUTES_DOWNLOAD_6 = 210;


    //Phrase
    public static final String URL_DATA_PHRASE = "http://203.0.113.10/learningenglishcommunication/data/phrase/";
    /**
     * The key text equals the constant name; sender and receiver must use the same constant for a
     * value to be found.
     */
    public static final String EXTRA_LESSON = "EXTRA_LESSON";

    //Translate
    public static final String WORDOBJECT = "WORDOBJECT";

    //LESSON TODAY
    public static final String URL_MP3_RECOMMEND = "http://203.0.113.10/data/app/englishreading/mp3/";
    public static final String URL_LESSONS_TODAY_TEXT = "http://203.0.113.10/englishlistening/lessonstoday/text/";
    public static final String URL_LESSONS_TODAY_DATA = "http://203.0.113.10/englishlistening/lessonstoday/data/";
    public static final String URL_LESSONS_TODAY_IMAGE = "http://203.0.113.10/englishlistening/lessonstoday/image/";
    public static final String URL_LESSONS_TODAY_AUDIO = "http://203.0.113.10/englishlistening/lessonstoday/mp3/";
    /**
     * The same base as URL_IMG_VIDEO but without its %s placeholder and ".png" suffix, so callers
     * append both the name and the extension.
     */
    public static final String URL_IMAGE_READING = "http://203.0.113.10/general/youtubethumbnail/";
    public static final String URL_TXT_MP3_URL = "http://203.0.113.10/general/youtube/mp3urltxt/";

    public static final String URL_LESSON_CHEM_MP3 = "http://203.0.113.10/englishlistening/chemstories/mp3/";
    public static final String URL_AUDIO_DICTIONARY_US = "http://203.0.113.10/data/app/dictionary/en/us/";
    public static final String URL_AUDIO_PRONUNCIATION = "http://203.0.113.10/englishlistening/pronunciation/mp3/";
    public static final String URL_TXT_PRONUNCIATION = "http://203.0.113.10/englishlistening/pronunciation/txt/";
    public static final String URL_IMAGE_PRONUNCIATION = "http://203.0.113.10/englishlistening/pronunciation/image/";

    public static final String URL_LESSON_CHEM_IMAGE = "http://203.0.113.10/englishlistening/chemstories/image/";
    public static final String URL_LESSON_CHEM_TXT = "http://203.0.113.10/englishlistening/chemstories/txt/";
    public static final String URL_IMAGE_COMMUNICATION = "http://203.0.113.10/learningenglishcommunication/image/topic/";
    public static final String URL_ENTERTAINMENT_IMAGE = "http://203.0.113.10/englishlistening/entertainment/image/";
    /**
     * This is the same text as URL_MP3_RECOMMEND, which getUrlMp returns for every type except 1,
     * so both names lead to one folder.
     */
    public static final String URL_AUDIO_READING = "http://203.0.113.10/data/app/englishreading/mp3/";
    public static final String URL_TXT_READING = "http://203.0.113.10/data/app/englishreading/txt/";
    public static final String URL_TXT_TRANSCRIPT = "http://203.0.113.10/general/transcripttxt/";

    /**
     * Compared by value; 99 and 100 differ, so a result can be told apart from its request.
     */
    public static final int REQUEST_BOOKMARK = 99;
    public static final int RESULT_BOOKMARK = 100;

    public static final String EXTRA_PHRASE_ENTRY_POS = "EXTRA_PHRASE_ENTRY_POS";
    public static final String EXTRA_FROM_TRANSLATE = "EXTRA_FROM_TRANSLATE";
    public static final String EXTRA_WORD_TRANSLATE = "EXTRA_WORD_TRANSLATE";
    public static final String EXTRA_TO_TRANSLATE = "EXTRA_TO_TRANSLATE";

    /**
     * Two status codes, 200 for success and 300 for a storage failure; no others are defined here.
     */
    public static final int RST_CODE_OK = 200;
    public static final int RST_CODE_FAIL_SDCARD = 300;
    public static final String FOLDER_AUDIO_TMP_FOLDER = "audio_tmp";
    /**
     * A transcript-length threshold of 300; the unit is fixed by the caller.
     */
    public static final int LENGTH_TRANSCRIPT_FOR_AD = 300;

    /**
     * Returns NUM_RANDOM_ADS_VI when UtilLanguage reports Vietnamese for the context, and
     * NUM_RANDOM_ADS otherwise; both are 1, so the result is currently 1 either way.
     */
    public static int getNumRandomAds(Context context) {
        return UtilLanguage.isVietnamese(context) ? NUM_RANDOM_ADS_VI : NUM_RANDOM_ADS;
    }

    /**
     * Forwards the context to ReferenceControl, so the name comes entirely from there; Def keeps
     * no copy.
     */
    public static String getSdcardLessonDetailDataName(Context context) {
        return ReferenceControl.getSdcardLessonDetailDataName(context);
    }

    /**
     * Also forwards to ReferenceControl and holds no state of its own.
     */
    public static String getFolderNameLessonOrEntertainment(Context context) {
        return ReferenceControl.getFolderNameLessonOrEntertainment(context);
    }

    /**
     * Walks an if-chain from lesson type to local database file. Types 1, 2, 3, 6, 7, 8, 11 to 16
     * and 18 to 22 have branches. Any other value, for example 4, 5, 9, 10, 17, 0 or a negative,
     * reaches the final return, so getDbName(5) gives "shorts_v0.db".
     */
    public static String getDbName(int typeLesson) {
        if (typeLesson == 1) {
            return SDCARD_DB_NAME_1;
        } else if (typeLesson == 2) {
            return SDCARD_DB_ADVANCED1;
        } else if (typeLesson == 14) {
            return SDCARD_DB_MOVIE;

        } else if (typeLesson == 3) {
            return SDCARD_DB_RECOMMEND;
        } else if (typeLesson == 6) {
            return SDCARD_DB_LESSON;
        } else if (typeLesson == 16) {
            return SDCARD_DB_LESSON_CHEM;
        } else if (typeLesson == 15) {
            return SDCARD_DB_ENTERTAINMENT;
        } else if (typeLesson == 7) {
            return SDCARD_DB_INTERESTING;

        } else if (typeLesson == 8) {
            return SDCARD_DB_STORY_LEVEL3;
        } else if (typeLesson == 18) {
            return SDCARD_DB_STORY_LEVEL1;
        } else if (typeLesson == 19) {
            return SDCARD_DB_STORY_LEVEL2;

        } else if (typeLesson == 11) {
            return SDCARD_DB_CONVERSATION_LEVEL1;
        } else if (typeLesson == 12) {
            return SDCARD_DB_CONVERSATION_LEVEL2;
        } else if (typeLesson == 13) {
            return SDCARD_DB_CONVERSATION_LEVEL3;

        } else if (typeLesson == 20) {
            return SDCARD_DB_COMMUNICATION;

        } else if (typeLesson == 21) {
            return SDCARD_DB_READING;
        } else if (typeLesson == 22) {
            return SDCARD_DB_PRONUNCIATION;

        }
        // This is the fallback for every unlisted type; a new type added without a branch silently
        // uses the shorts database.
        return SDCARD_DB_SHORTS;
    }

    /**
     * Types 1, 4, 11, 12 and 13 share audio1; 5, 7, 21 and 22 each have their own folder;
     * everything else, for example 2 or 15, gets audio2.
     */
    public static String getSdcardAudioFolder(int typeLesson) {
        if (typeLesson == 1 ||
                typeLesson == 4 ||
                typeLesson == 11 ||
                typeLesson == 12 ||
                typeLesson == 13) {
            return SDCARD_AUDIO_FOLDER_1;
        } else if (typeLesson == 5) {
            return SDCARD_AUDIO_FOLDER_WORD;
        } else if (typeLesson == 7) {
            return SDCARD_AUDIO_INTERESTING;
        } else if (typeLesson == 21) {
            return SDCARD_AUDIO_READING;
        } else if (typeLesson == 22) {
            return SDCARD_AUDIO_PRONUNCIATION;
        } else {
            return SDCARD_AUDIO_FOLDER_2;
        }
    }

    /**
     * Ignores typeLesson and always returns ".png".
     */
    public static String getTypeImageName(int typeLesson) {
        return TYPE_IMAGE_NAME_1;
    }

    /**
     * Only type 1 uses the image1 base; every other value, including 0, uses image2.
     */
    public static String getUrlImag(int typeLesson) {
        if (typeLesson == 1) {
            return URL_IMAGE_1;
        }
        return URL_IMAGE_2;
    }

    /**
     * Type 1 gets the lesson mp3 base, and every other type gets URL_MP3_RECOMMEND.
     */
    public static String getUrlMp(int typeLesson) {
        if (typeLesson == 1) {
            return URL_MP3_1;
        }
        return URL_MP3_RECOMMEND;
    }

}

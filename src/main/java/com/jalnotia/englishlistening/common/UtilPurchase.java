/*
 * Defines the in-app product IDs, keeps a shared list of them, and answers whether content is
 * unlocked. Content packs are identified by int codes: getSkuPack maps a code to its product ID,
 * getPriceFromString maps it to a price string resource, and isActivePack checks that product
 * together with the pro product, so owning pro unlocks every pack. Ownership itself is read
 * through ReferenceControl.isActivePack, which this class only queries. createSkuList must run
 * before skuList is read, since the list starts empty.
 */
package com.jalnotia.englishlistening.common;

import android.content.Context;

import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.controller.ReferenceControl;

import java.util.ArrayList;

public class UtilPurchase {

    /**
     * The pro product; every unlock check in this class also accepts it as granting access.
     */
    public static final String SKU_PRO_VERSION = "com.jalnotia.englishlistening.product";
    public static final String SKU_ENTERTAINMENT_LICENSE = "com.jalnotia.englishlistening.entertainment";
    public static final String SKU_LESSON_TODAY_LICENSE = "com.jalnotia.englishlistening.lessongrammar";
    public static final String SKU_INTERESTING_LICENSE = "com.jalnotia.englishlistening.interesting";
    public static final String SKU_STORY_LEVEL1_LICENSE = "com.jalnotia.englishlistening.storylevel1";
    public static final String SKU_STORY_LEVEL2_LICENSE = "com.jalnotia.englishlistening.storylevel2";
    public static final String SKU_STORY_LEVEL3_LICENSE = "com.jalnotia.englishlistening.story";
    public static final String SKU_CONVERSATION_LEVEL_1_LICENSE = "com.jalnotia.englishlistening.conversation.level1";
    public static final String SKU_CONVERSATION_LEVEL_2_LICENSE = "com.jalnotia.englishlistening.conversation.level2";
    public static final String SKU_CONVERSATION_LEVEL_3_LICENSE = "com.jalnotia.englishlistening.conversation.level3";
    public static final String SKU_BASIC_GRAMMAR_LICENSE = "com.jalnotia.englishlistening.basiclistening";
    public static final String SKU_LATEST_UPDATE_LICENSE = "com.jalnotia.englishlistening.latestupdate";
    public static final String SKU_SHORTS_LICENSE = "com.jalnotia.englishlistening.shorts";
    public static final String SKU_TRANSLATE_LICENSE = "com.jalnotia.englishlistening.translate";
    public static final String SKU_LESSON_CHEM_LICENSE = "com.jalnotia.englishlistening.lessonchem";
    public static final String SKU_COMMUNICATION_LICENSE = "com.jalnotia.englishlistening.communication";

    public static final String SKU_READING_LICENSE = "com.jalnotia.englishlistening.reading";

    public static final String SKU_PRONUNCIATION_3_LICENSE = "com.jalnotia.englishlistening.pronunciation3";


    /**
     * Static and mutable, so every caller shares one list, which stays empty until createSkuList
     * fills it.
     */
    public static final ArrayList<String> skuList = new ArrayList<>();

    /**
     * Appends each of the 18 declared product IDs, skipping any already present, so repeated calls
     * add nothing new; on the first call the order follows the declarations above.
     */
    public static void createSkuList()
    {
        if(!skuList.contains(SKU_PRO_VERSION))
            skuList.add(SKU_PRO_VERSION);

        if(!skuList.contains(SKU_ENTERTAINMENT_LICENSE))
            skuList.add(SKU_ENTERTAINMENT_LICENSE);

        if(!skuList.contains(SKU_LESSON_TODAY_LICENSE))
            skuList.add(SKU_LESSON_TODAY_LICENSE);

        if(!skuList.contains(SKU_INTERESTING_LICENSE))
            skuList.add(SKU_INTERESTING_LICENSE);

        if(!skuList.contains(SKU_STORY_LEVEL1_LICENSE))
            skuList.add(SKU_STORY_LEVEL1_LICENSE);

        if(!skuList.contains(SKU_STORY_LEVEL2_LICENSE))
            skuList.add(SKU_STORY_LEVEL2_LICENSE);

        if(!skuList.contains(SKU_STORY_LEVEL3_LICENSE))
            skuList.add(SKU_STORY_LEVEL3_LICENSE);

        if(!skuList.contains(SKU_CONVERSATION_LEVEL_1_LICENSE))
            skuList.add(SKU_CONVERSATION_LEVEL_1_LICENSE);

        if(!skuList.contains(SKU_CONVERSATION_LEVEL_2_LICENSE))
            skuList.add(SKU_CONVERSATION_LEVEL_2_LICENSE);

        if(!skuList.contains(SKU_CONVERSATION_LEVEL_3_LICENSE))
            skuList.add(SKU_CONVERSATION_LEVEL_3_LICENSE);

        if(!skuList.contains(SKU_BASIC_GRAMMAR_LICENSE))
            skuList.add(SKU_BASIC_GRAMMAR_LICENSE);

        if(!skuList.contains(SKU_LATEST_UPDATE_LICENSE))
            skuList.add(SKU_LATEST_UPDATE_LICENSE);

        if(!skuList.contains(SKU_SHORTS_LICENSE))
            skuList.add(SKU_SHORTS_LICENSE);

        if(!skuList.contains(SKU_TRANSLATE_LICENSE))
            skuList.add(SKU_TRANSLATE_LICENSE);

        if(!skuList.contains(SKU_LESSON_CHEM_LICENSE))
            skuList.add(SKU_LESSON_CHEM_LICENSE);

        if(!skuList.contains(SKU_COMMUNICATION_LICENSE))
            skuList.add(SKU_COMMUNICATION_LICENSE);

        if(!skuList.contains(SKU_READING_LICENSE))
            skuList.add(SKU_READING_LICENSE);

        if(!skuList.contains(SKU_PRONUNCIATION_3_LICENSE))
            skuList.add(SKU_PRONUNCIATION_3_LICENSE);

    }
    /**
     * Checks only the pro product; both pack checks below build on it.
     */
    public static boolean isProActive(Context context)
    {
        return ReferenceControl.isActivePack(context, SKU_PRO_VERSION);
    }


    /**
     * True when pro is owned or the pack's own product is; for example code 21 maps through
     * getSkuPack to the reading product.
     */
    public static boolean isActivePack(Context context, int packCode)
    {
        return (isProActive(context) || ReferenceControl.isActivePack(context, getSkuPack(packCode)));
    }

    /**
     * Translation has its own product, also reachable as pack code 5 in getSkuPack, and pro
     * unlocks it as well.
     */
    public static boolean isActiveTranslate(Context context)
    {
        return (isProActive(context) || ReferenceControl.isActivePack(context, SKU_TRANSLATE_LICENSE));
    }

    /**
     * Codes 3 and 20 use price_49k, 7 and 22 use price_29k, and 8, 17, 18, 19 and 21 use
     * price_19k; any other code, such as 15, returns "". The codes are the same pack codes as in
     * getSkuPack, so code 3 is the latest-update product and shows price_49k.
     */
    public static String getPriceFromString(Context context, int code)
    {
        String result = "";

        switch (code)
        {
            case 3:
            case 20:

                result = context.getString(R.string.price_49k);

                break;
            case 7:
            case 22:

                result = context.getString(R.string.price_29k);
                break;

            case 8:
            case 17:
            case 18:
            case 19:
            case 21:
                result = context.getString(R.string.price_19k);
                break;
        }

        return result;
    }

    /**
     * Maps a pack code to its product ID, or "" for unmapped codes such as 2, 4, 9, 10 or 14. Each
     * declared ID except the pro product has exactly one code here, and the codes are not in
     * declaration order.
     */
    public static String getSkuPack(int code)
    {
        String result = "";

        switch (code)
        {
            case 15:

                result = SKU_ENTERTAINMENT_LICENSE;
                break;

            case 6:

                result = SKU_LESSON_TODAY_LICENSE;
                break;

            case 7:
                result = SKU_INTERESTING_LICENSE;
                break;

            case 18:
                result = SKU_STORY_LEVEL1_LICENSE;
                break;

            case 19:
                result = SKU_STORY_LEVEL2_LICENSE;
                break;

            // Code 8 maps to the level-3 story product, whose ID does not follow the storylevel1
            // and storylevel2 pattern used by codes 18 and 19.
            case 8:
                result = SKU_STORY_LEVEL3_LICENSE;
                break;

            case 11:
                result = SKU_CONVERSATION_LEVEL_1_LICENSE;
                break;

            case 12:
                result = SKU_CONVERSATION_LEVEL_2_LICENSE;
                break;

            case 13:
                result = SKU_CONVERSATION_LEVEL_3_LICENSE;
                break;

            case 1:
                result = SKU_BASIC_GRAMMAR_LICENSE;
                break;

            case 3:
                result = SKU_LATEST_UPDATE_LICENSE;
                break;

            case 17:
                result = SKU_SHORTS_LICENSE;
                break;

            case 5:
                result = SKU_TRANSLATE_LICENSE;
                break;

            case 16:
                result = SKU_LESSON_CHEM_LICENSE;
                break;

            case 20:
                result = SKU_COMMUNICATION_LICENSE;
                break;

            case 21:
                result = SKU_READING_LICENSE;
                break;

            case 22:
                result = SKU_PRONUNCIATION_3_LICENSE;
                break;
        }

        return result;
    }
}

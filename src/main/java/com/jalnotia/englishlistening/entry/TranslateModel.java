package com.jalnotia.englishlistening.entry;

import java.io.Serializable;

/**
 * A translation found in the local dictionary or the search history. The translator screen's
 * callbacks that receive it are empty, so it carries no fields yet.
 */
public class TranslateModel implements Serializable {

    private static final long serialVersionUID = 1L;
}

package com.jalnotia.englishlistening;

import com.jalnotia.englishlistening.common.Def;
import com.jalnotia.englishlistening.database.ListeningDB;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mivavo.lib.common.UtilStorage;

/**
 * The lists the players are opened with: the served content DB of a type is put where the app keeps
 * it (as the list tabs do) and read through the app's ListeningDB.
 */
final class ServedLists {
    private ServedLists() {
    }

    /** Puts http://downloads.example/remoteName in the data folder as the type's DB and opens it. */
    static ListeningDB db(int type, String remoteName) throws Exception {
        File data = UtilStorage.getStorageDirByMinFreeSpace(RuntimeEnvironment.getApplication(),
                "jalnotia.englishlistening" + File.separator + "data", 5242880L, true);
        try (InputStream in = new URL("http://downloads.example/" + remoteName).openStream()) {
            Files.copy(in, new File(data, Def.getDbName(type)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new ListeningDB(RuntimeEnvironment.getApplication(), type);
    }

    /** The file folder/name in the app's storage, or null while it is not there. */
    static File file(String folder, String name) {
        return UtilStorage.getCacheFile(RuntimeEnvironment.getApplication(),
                "jalnotia.englishlistening" + File.separator + folder, name);
    }

}

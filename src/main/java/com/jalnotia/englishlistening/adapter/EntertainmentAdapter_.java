/*
 * Binds entertainment entries to rows that show a remote image and, for entries with text type 1,
 * a transcript, a description, a sound button and a favorite button. Tapping sound plays the
 * entry's mp3 from the local cache, or downloads it first and then plays it. Tapping favorite also
 * makes sure the mp3 is on disk, then toggles the bookmark in BookMarkDB and repaints the icon.
 * One MediaPlayer, held in a field, is shared by every row.
 */
package com.jalnotia.englishlistening.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.bumptech.glide.Glide;

import mivavo.lib.common.UtilStorage;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class EntertainmentAdapter_ extends RecyclerView.Adapter<EntertainmentAdapter_.ViewHolder> {

    Context context;
    /**
     * Backing list read by position in binding, counting and download callbacks; setData swaps it
     * for a new one.
     */
    ArrayList<GeneralEntry> lessonDetailEntries;

    public EntertainmentAdapter_(Context context, ArrayList<GeneralEntry> lessonDetailEntries) {
        this.context = context;
        this.lessonDetailEntries = lessonDetailEntries;
    }

    public void setData(ArrayList<GeneralEntry> lessonDetailEntries) {
        this.lessonDetailEntries = lessonDetailEntries;
        // Refreshes all rows, because the whole list is replaced rather than edited.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.item_entertainment_detail, parent, false);
        return new ViewHolder(contentView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The row's entry object is captured by the click lambdas below, so later taps act on this
        // entry even if the list changes.
        final GeneralEntry generalEntry = lessonDetailEntries.get(position);

        // The image URL is built from the entry id plus a fixed "_1.png" suffix; Glide shows the
        // placeholder until it loads.
        String imageUrl = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/entertainment/image/" + generalEntry.getId() + "_1.png";
        Glide.with(holder.imageView)
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .into(holder.imageView);

        // Only type 1 entries get text, listeners and a visible speaker frame; any other type just
        // hides the speaker frame.
        if (generalEntry.getTypeImageText() == 1) {

            holder.tvTranscript.setText(generalEntry.getTitle());
            holder.tvDescription.setText(generalEntry.getDescription());

            holder.imgSound.setOnClickListener(view -> playSoundPosition(generalEntry, position));

            holder.imgFavorite.setOnClickListener(view -> {
                // Favoriting goes through checkAudio so that an entry is only bookmarked once its
                // audio is available locally.
                checkAudio(position, generalEntry, holder);
            });

            holder.frSpeaker.setVisibility(View.VISIBLE);
            // Sets the favorite icon from the entry's current flag, because recycled holders keep
            // the last row's icon.
            updateRemindUI(generalEntry, holder);
        } else {
            holder.frSpeaker.setVisibility(View.GONE);
        }

    }

    /**
     * Flips the entry's favorite flag, adds it to or removes it from BookMarkDB to match, shows a
     * toast, then repaints the icon in the given holder.
     */
    public void addFavorite(GeneralEntry generalEntry, ViewHolder holder) {
        BookMarkDB bookMarkDB = new BookMarkDB(context);

        generalEntry.setLessonId(generalEntry.getLessonId());

        if (generalEntry.isFavorite()) {
            generalEntry.setFavorite(false);
            bookMarkDB.removeWordTranslate(generalEntry);
            Toast.makeText(context, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            generalEntry.setFavorite(true);
            bookMarkDB.addBookmarkEntry(generalEntry);
            Toast.makeText(context, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }

        updateRemindUI(generalEntry, holder);
    }

    /**
     * Picks the on or off favorite drawable from the entry's flag alone; it changes no stored
     * state.
     */
    private void updateRemindUI(GeneralEntry generalEntry, ViewHolder holder) {

        if (generalEntry.isFavorite()) {
            holder.imgFavorite.setImageResource(R.drawable.ic_favorite_example_on);
        } else {
            holder.imgFavorite.setImageResource(R.drawable.ic_favorite_example_off);
        }
    }

    @Override
    public int getItemCount() {
        return lessonDetailEntries.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvTranscript, tvDescription;
        ImageView imgSound, imgFavorite;
        ImageView imageView;
        FrameLayout frSpeaker;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageView);
            imgSound = itemView.findViewById(R.id.img_sound);
            tvTranscript = itemView.findViewById(R.id.tv_transcript);
            tvDescription = itemView.findViewById(R.id.tv_description);
            imgFavorite = itemView.findViewById(R.id.img_favorite);
            frSpeaker = itemView.findViewById(R.id.fr_speaker);
        }
    }

    /**
     * A single player for the whole adapter, so starting a sound in one row resets whatever
     * another row was playing.
     */
    MediaPlayer mp;

    /**
     * Derives the mp3 name from the title by replacing separators with underscores, stripping
     * punctuation and lowercasing. For example, "Don't go - now!" becomes "Don't_go_-_now!", then
     * "Don't_go___now!", then "dont_go___now.mp3". The file is played from the cache when found;
     * otherwise it is downloaded and the method runs again.
     */
    public void playSoundPosition(final GeneralEntry generalEntry, final int position) {
        try {
            // Reusing the player needs reset before a new data source can be set; a new player is
            // created only on the first call or after an error nulled it.
            if (mp != null) {
                mp.reset();
            } else {
                mp = new MediaPlayer();
            }
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
            }

            // created dynamic filename
            final String filename = generalEntry.getTitle().replaceAll(" / ", "_").replaceAll("/", "_").replaceAll(" ", "_").replaceAll(" - ", "_").replaceAll("-", "_")
                    .replaceAll("'", "").replaceAll("\\.", "").replaceAll("\\?", "").replaceAll(",", "").replaceAll("!", "")
                    .toLowerCase() + ".mp3";
            String urlPlay = "http://203.0.113.10/dataqhouani/app/dictionary/en/us/" + filename;

            String pathFolder = "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "mp3";
            // Looks for an already-downloaded copy; a non-null result means playback can start at
            // once.
            File mp3File = UtilStorage.getCacheFile(context, pathFolder, filename);
            if (mp3File != null) {
                FileInputStream fis = new FileInputStream(mp3File);
                try {
                    // The player takes the file descriptor during setDataSource, so the stream can
                    // be closed right after.
                    mp.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }

                mp.prepare();
                mp.setVolume(1f, 1f);
                mp.setLooping(false);
                mp.start();

            } else {
                // Picks a storage root with at least 2097152 bytes (2 MiB) free; when none
                // qualifies, nothing is downloaded and no sound plays.
                File rootDir = UtilStorage.getStorageDirByMinFreeSpace(context, "jalnotia.englishlistening", 2097152L, true);
                if (rootDir != null) {

                    // Saves into a lessontoday/mp3 folder under the chosen root, under the same
                    // filename the cache lookup above uses.
                    AndroidNetworking.download(urlPlay, rootDir.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3", filename)
                            .setPriority(Priority.MEDIUM)
                            .build()
                            .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                                // do anything with progress
                            })
                            .startDownload(new DownloadListener() {

                                @Override
                                public void onDownloadComplete() {
                                    // Calling again repeats the cache lookup, which now finds the
                                    // downloaded file and plays it.
                                    playSoundPosition(generalEntry, position);
                                }

                                @Override
                                public void onError(ANError anError) {
                                    // On failure, any file left under the cache name is deleted so
                                    // a partial download is not later played as if complete.
                                    String pathFolder = "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "mp3";
                                    File mp3File = UtilStorage.getCacheFile(context, pathFolder, filename);
                                    if (mp3File != null) {
                                        mp3File.delete();
                                    }
                                }
                            });
                }
            }
        } catch (Exception e) {
            // Any error during setup or playback releases the player and clears the field, so the
            // next tap builds a fresh MediaPlayer.
            if (mp != null) {
                mp.release();
            }
            mp = null;
        }
    }

    /**
     * Uses the same filename and folder rules as playSoundPosition. A cached file leads straight
     * to addFavorite; otherwise it downloads first and favorites only on success.
     */
    private void checkAudio(int position, GeneralEntry examEntry, ViewHolder holder) {
        // created dynamic filename
        final String filename = examEntry.getTitle().replaceAll(" / ", "_").replaceAll("/", "_").replaceAll(" ", "_").replaceAll(" - ", "_").replaceAll("-", "_")
                .replaceAll("'", "").replaceAll("\\.", "").replaceAll("\\?", "").replaceAll(",", "").replaceAll("!", "")
                .toLowerCase() + ".mp3";
        String urlPlay = "http://203.0.113.10/dataqhouani/app/dictionary/en/us/" + filename;

        String pathFolder = "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "mp3";
        File mp3File = UtilStorage.getCacheFile(context, pathFolder, filename);

        if (mp3File != null) {
            addFavorite(examEntry, holder);
        } else {
            // Same 2 MiB free-space rule as playback; with no usable root the tap does nothing.
            File rootDir = UtilStorage.getStorageDirByMinFreeSpace(context, "jalnotia.englishlistening", 2097152L, true);
            if (rootDir != null) {
                AndroidNetworking.download(urlPlay, rootDir.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3", filename)
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                            // do anything with progress
                        })
                        .startDownload(new DownloadListener() {

                            @Override
                            public void onDownloadComplete() {
                                addFavorite(examEntry, holder);
                                // The holder may have been recycled for another row while the
                                // download ran.
                                int current = holder.getAdapterPosition();
                                // If the holder now shows a different entry, the icon painted by
                                // addFavorite belongs to the old entry, so it is repainted from
                                // the entry now at that position.
                                if (current != RecyclerView.NO_POSITION && lessonDetailEntries.get(current) != examEntry) {
                                    updateRemindUI(lessonDetailEntries.get(current), holder);
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                // Deletes any partial file under the cache name, leaves the
                                // favorite flag unchanged, and shows a toast so the user knows the
                                // bookmark was not added.
                                String pathFolder = "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "mp3";
                                File mp3File = UtilStorage.getCacheFile(context, pathFolder, filename);
                                if (mp3File != null) {
                                    mp3File.delete();
                                }
                                Toast.makeText(context, "Vui lòng kết nối internet để thêm vào yêu thích", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    }

}

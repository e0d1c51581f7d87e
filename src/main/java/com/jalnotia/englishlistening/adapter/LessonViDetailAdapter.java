/*
 * Binds a list of lesson entries to RecyclerView rows whose layout and behavior depend on the type
 * given to the constructor. Rows of every type except 3 load a remote image named
 * lessonId_entryId.png through Glide. Type 1 rows get a favorite toggle, a star rating and a sound
 * button: audio is looked up in the local cache, downloaded with AndroidNetworking when absent,
 * and then played by the one shared MediaPlayer. A favorite is only toggled once the audio file is
 * local. Rows of other types show a transcript text file that is fetched the same way, cache first
 * and then download, and read line by line into the row's text view.
 */
package com.jalnotia.englishlistening.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.bumptech.glide.Glide;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LessonViDetailAdapter extends RecyclerView.Adapter<LessonViDetailAdapter.ViewHolder> {
    /**
     * Chooses the row layout in onCreateViewHolder and the binding path in onBindViewHolder.
     * Values 1 to 5 are tested; any other value gets the default layout and the transcript path.
     */
    int type;
    Context context;
    /**
     * One player shared by all rows. It is created on the first play and reset before each later
     * play. If any step of playing throws, it is released and set to null, so the next play builds
     * a new one.
     */
    MediaPlayer mp;
    /**
     * setData replaces this reference without copying. Positions captured by click listeners and
     * download callbacks index into whichever list is current when they run.
     */
    ArrayList<GeneralEntry> lessonDetailEntries;
    /**
     * Forms the first part of the image, lesson audio and transcript file names, as
     * lessonId_entryId.
     */
    int lessonId;

    public LessonViDetailAdapter(Context context, ArrayList<GeneralEntry> list, int lessonId, int type) {
        this.context = context;
        this.lessonDetailEntries = list;
        this.lessonId = lessonId;
        this.type = type;
    }

    /**
     * Redraws every row, because only the whole list reference changes and no finer change
     * information is available.
     */
    public void setData(ArrayList<GeneralEntry> entryArrayList) {
        lessonDetailEntries = entryArrayList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Inflation depends only on the adapter-wide type and ignores viewType, so all rows in one
        // adapter share one layout.
        if (type == 2 || type == 3) {
            view = LayoutInflater.from(context).inflate(R.layout.item_lesson_detail_type_2_and_3, parent, false);
        } else if (type == 4 || type == 5) {
            view = LayoutInflater.from(context).inflate(R.layout.item_lesson_detail_type_4_and_5, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_lesson_detail, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Copied into a final local so the lambdas can capture it. It stays the position at bind
        // time, not the holder's later position.
        final int position1 = position;
        final GeneralEntry entry = lessonDetailEntries.get(position1);
        if (type == 3) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            Glide.with(holder.imageView)
                    .load("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/lessonstoday/image/" + lessonId + "_" + entry.getId() + ".png")
                    .placeholder(R.drawable.placeholder)
                    .into(holder.imageView);
        }

        // Only type 1 wires the stars and the sound and favorite buttons. Other types clear the
        // text first, so a recycled holder does not show a previous row's transcript while
        // checkTxt runs.
        if (type == 1) {
            updateRemindUI(entry, holder);
            updateStar(entry.getStar(), holder);
            holder.imgSound.setOnClickListener(view -> playSoundPosition(position1));
            holder.imgFavorite.setOnClickListener(view -> checkAudio(position1, entry, holder));
        } else {
            holder.tvTxt.setText("");
            checkTxt(position1, holder);
            holder.frSpeaker.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the entry's favorite flag and mirrors it in BookMarkDB: adds the entry when the flag
     * was off and removes it when it was on, then shows a toast and redraws the heart. lessonId is
     * set on the entry first so the stored record carries it. checkAudio calls this only once the
     * audio file is local.
     */
    public void addFavorite(GeneralEntry entry, ViewHolder holder) {
        BookMarkDB bookMarkDB = new BookMarkDB(context);
        entry.setLessonId(lessonId);
        if (entry.isFavorite()) {
            entry.setFavorite(false);
            bookMarkDB.removeWordTranslate(entry);
            Toast.makeText(context, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        } else {
            entry.setFavorite(true);
            bookMarkDB.addBookmarkEntry(entry);
            Toast.makeText(context, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }
        updateRemindUI(entry, holder);
    }

    /**
     * Used at bind time, after a toggle, and after a download completes, so the heart always
     * follows isFavorite.
     */
    private void updateRemindUI(GeneralEntry entry, ViewHolder holder) {
        if (entry.isFavorite()) {
            holder.imgFavorite.setImageResource(R.drawable.ic_favorite_example_on);
        } else {
            holder.imgFavorite.setImageResource(R.drawable.ic_favorite_example_off);
        }
    }

    @Override
    public int getItemCount() {
        return lessonDetailEntries.size();
    }

    /**
     * Plays the audio of the entry at position1 from the local cache. If the file is not cached,
     * this starts a download and returns, and the completion callback calls this method again,
     * which then finds the cached file and plays it. A failed download is cleaned up without any
     * message.
     */
    public void playSoundPosition(int position1) {
        try {
            // reset returns an existing player to the idle state, so setDataSource can be called
            // on it again.
            if (mp != null) {
                mp.reset();
            } else {
                mp = new MediaPlayer();
            }
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
            }

            String fileName = null;
            String url = null;
            // Entries whose typeImageText is 2 use lesson audio named lessonId_entryId.mp3; all
            // other entries use a clip named from the title.
            if (lessonDetailEntries.get(position1).getTypeImageText() == 2) {
                fileName = lessonId + "_" + lessonDetailEntries.get(position1).getId() + ".mp3";
                url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/lessonstoday/mp3/" + fileName;
            } else {
                // replaceAll takes a regex, hence the escaped dot and question mark. Example:
                // "Good-bye, Tom!" becomes "Good-bye,_Tom!" after spaces, then "Good_bye,_Tom!"
                // after hyphens, then "Good_bye_Tom" after the comma and "!", and finally
                // "good_bye_tom.mp3".
                fileName = lessonDetailEntries.get(position1).getTitle().replaceAll(" / ", "_")
                        .replaceAll("/", "_")
                        .replaceAll(" ", "_")
                        .replaceAll(" - ", "_")
                        .replaceAll("-", "_")
                        .replaceAll("'", "")
                        .replaceAll("\\.", "")
                        .replaceAll("\\?", "")
                        .replaceAll(",", "")
                        .replaceAll("!", "")
                        .toLowerCase() + ".mp3";
                url = "http://203.0.113.10/dataqhouani/app/dictionary/en/us/" + fileName;
            }

            // Looks for a cached copy under jalnotia.englishlistening/lessontoday/mp3; a null
            // result is treated as not cached.
            File file = UtilStorage.getCacheFile(context, "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "mp3", fileName);
            if (file == null) {
                // The download goes into the same lessontoday/mp3 subpath under the folder chosen
                // for the 2097152-byte (2 MiB) argument. If no folder is returned, nothing is
                // downloaded and nothing plays.
                final File targetFolder = UtilStorage.getStorageDirByMinFreeSpace(context, "jalnotia.englishlistening", 2097152L, true);
                final String finalFileName = fileName;
                final String finalUrl = url;
                if (targetFolder != null) {
                    String downloadFolder = targetFolder.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
                    AndroidNetworking.download(finalUrl, downloadFolder, finalFileName)
                            .setPriority(Priority.MEDIUM)
                            .build()
                            .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                            })
                            .startDownload(new DownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    playSoundPosition(position1);
                                }

                                @Override
                                public void onError(ANError anError) {
                                    // Deletes any partial file so a later attempt does not find it
                                    // in the cache and try to play it.
                                    File finalAudioFile = UtilStorage.getCacheFile(context, "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "mp3", finalFileName);
                                    if (finalAudioFile != null) {
                                        finalAudioFile.delete();
                                    }
                                }
                            });
                }

                // Returns whether or not a download started; any playback happens in the
                // re-entrant call from onDownloadComplete.
                return;
            }
            // The stream is closed in finally, even if setDataSource throws.
            FileInputStream fis = new FileInputStream(file);
            try {
                mp.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            // prepare is synchronous, so start runs only after the file is ready.
            mp.prepare();
            mp.setVolume(1, 1);
            mp.setLooping(false);
            mp.start();
        } catch (Exception ex) {
            if (mp != null) {
                mp.release();
            }
            mp = null;
        }
    }

    /**
     * Derives the file name and URL exactly as playSoundPosition does. If the audio is cached, the
     * favorite is toggled at once; otherwise the audio is downloaded first and the toggle happens
     * when the download completes. Without a storage folder nothing happens at all.
     */
    private void checkAudio(int position1, GeneralEntry entry, ViewHolder holder) {
        String fileName = null;
        String url = null;
        if (lessonDetailEntries.get(position1).getTypeImageText() == 2) {
            fileName = lessonId + "_" + lessonDetailEntries.get(position1).getId() + ".mp3";
            url = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/lessonstoday/mp3/" + fileName;
        } else {
            fileName = lessonDetailEntries.get(position1).getTitle().replaceAll(" / ", "_")
                    .replaceAll("/", "_")
                    .replaceAll(" ", "_")
                    .replaceAll(" - ", "_")
                    .replaceAll("-", "_")
                    .replaceAll("'", "")
                    .replaceAll("\\.", "")
                    .replaceAll("\\?", "")
                    .replaceAll(",", "")
                    .replaceAll("!", "")
                    .toLowerCase() + ".mp3";
            url = "http://203.0.113.10/dataqhouani/app/dictionary/en/us/" + fileName;
        }
        File file = UtilStorage.getCacheFile(context, "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "mp3", fileName);
        // Unlike playSoundPosition, this also checks exists, so a non-null result whose file is
        // gone still leads to a download.
        if (file != null && file.exists())
            addFavorite(entry, holder);
        else {
            final File targetFolder = UtilStorage.getStorageDirByMinFreeSpace(context, "jalnotia.englishlistening", 2097152L, true);
            final String finalFileName = fileName;
            final String finalUrl = url;
            if (targetFolder != null) {
                String downloadFolder = targetFolder.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "mp3";
                AndroidNetworking.download(finalUrl, downloadFolder, finalFileName)
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                        })
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // entry and holder were captured at click time, so the toggle
                                // always applies to the clicked entry, even if the holder has
                                // since been rebound.
                                addFavorite(entry, holder);
                                // If the holder now shows a different entry, its heart is redrawn
                                // from that entry. This undoes the icon that addFavorite just drew
                                // for the old entry.
                                int current = holder.getAdapterPosition();
                                if (current != RecyclerView.NO_POSITION && lessonDetailEntries.get(current) != entry) {
                                    updateRemindUI(lessonDetailEntries.get(current), holder);
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                File finalAudioFile = UtilStorage.getCacheFile(context, "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "mp3", finalFileName);
                                if (finalAudioFile != null && finalAudioFile.exists()) {
                                    finalAudioFile.delete();
                                }
                                // The favorite stays unchanged. The message is a fixed string, not
                                // a resource.
                                Toast.makeText(context, "Vui lòng kết nối internet để thêm vào yêu thích", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    }

    /**
     * Loads the transcript lessonId_entryId.txt for the row. A cached copy is read at once;
     * otherwise downloadTxt fetches it into targetFolderPath. When no storage folder is returned,
     * it shows nothing and the text stays blank as set in onBindViewHolder.
     */
    private void checkTxt(int position1, ViewHolder holder) {
        File targetFolder = UtilStorage.getStorageDirByMinFreeSpace(context, "jalnotia.englishlistening", 2097152L, true);
        if (targetFolder == null) {
            return;
        }
        String targetFolderPath = targetFolder.getAbsolutePath() + File.separator + "lessontoday" + File.separator + "transcript";
        String fileName = lessonId + "_" + lessonDetailEntries.get(position1).getId() + ".txt";
        File file = UtilStorage.getCacheFile(context, "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "transcript", fileName);
        if (file == null) {
            downloadTxt(fileName, targetFolderPath, position1, holder);
        } else {
            // Reads from the cached file's own parent folder, which may differ from
            // targetFolderPath.
            setTextTxt(file.getParent(), position1, fileName, holder);
        }
    }

    private void downloadTxt(String fileName, String targetFolderPath, int position1, ViewHolder holder) {
        // When offline, nothing is fetched and the row keeps its empty text until it is bound
        // again.
        if (UtilFunction.isOnline(context)) {
            AndroidNetworking.download("http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/lessonstoday/text/" + fileName, targetFolderPath, fileName)
                    .setTag("downloadTranscript")
                    .setPriority(Priority.HIGH)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            // Shows the text only if the holder still sits at the position it was
                            // bound for. A rebound holder skips it, and the downloaded file stays
                            // on disk for the cache lookup at the next bind.
                            if (holder.getAdapterPosition() == position1)
                                setTextTxt(targetFolderPath, position1, fileName, holder);
                        }

                        @Override
                        public void onError(ANError anError) {
                            // Rebuilds the file name from the list as it is now and deletes any
                            // partial file, so a later bind does not read it as a complete
                            // transcript.
                            File failedFile = UtilStorage.getCacheFile(context, "jalnotia.englishlistening" + File.separator + "lessontoday" + File.separator + "transcript", lessonId + "_" + lessonDetailEntries.get(position1).getId() + ".txt");
                            if (failedFile != null) {
                                failedFile.delete();
                            }
                        }
                    });
        }
    }

    /**
     * Reads from the given folder: where downloadTxt wrote the file, or where the cache lookup
     * found it.
     */
    public void setTextTxt(String targetFolderPath, int position1, String fileName, ViewHolder holder) {
        // A missing or unreadable file gives empty text, because readTxtFile swallows errors.
        String text = readTxtFile(targetFolderPath + File.separator + fileName);
        holder.tvTxt.setVisibility(View.VISIBLE);
        holder.tvTxt.setText(text);
        // Casts the context, so a type 3 adapter must be built with an Activity context.
        if (type == 3) {
            Util.touchTranslate((Activity) context, lessonDetailEntries.get(position1).getType(), holder.tvTxt, holder.tvTxt.getText().toString());
        }
    }

    /**
     * Appends every line followed by "\n", so lines "a" and "b" give "a\nb\n". Reads with the
     * default charset. On any exception it returns whatever was read up to that point, possibly an
     * empty string.
     */
    public String readTxtFile(String yourFile) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            File fl = new File(yourFile);
            FileInputStream fin = new FileInputStream(fl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            reader.close();
        } catch (Exception e) {
        }
        return stringBuilder.toString();
    }

    /**
     * Lights the first star number of stars and dims the rest; any value outside 1 to 5, including
     * 0 or a negative, dims all five. Returns early when the layout has no first star. Only
     * imgStar1 is checked, so a layout with it needs all five.
     */
    public void updateStar(int star, ViewHolder holder) {
        if (holder.imgStar1==null){
            return;
        }
        switch (star) {
            default:
                holder.imgStar1.setImageResource(R.drawable.ic_star_off);
                holder.imgStar2.setImageResource(R.drawable.ic_star_off);
                holder.imgStar3.setImageResource(R.drawable.ic_star_off);
                holder.imgStar4.setImageResource(R.drawable.ic_star_off);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 1:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_off);
                holder.imgStar3.setImageResource(R.drawable.ic_star_off);
                holder.imgStar4.setImageResource(R.drawable.ic_star_off);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 2:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_on);
                holder.imgStar3.setImageResource(R.drawable.ic_star_off);
                holder.imgStar4.setImageResource(R.drawable.ic_star_off);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 3:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_on);
                holder.imgStar3.setImageResource(R.drawable.ic_star_on);
                holder.imgStar4.setImageResource(R.drawable.ic_star_off);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 4:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_on);
                holder.imgStar3.setImageResource(R.drawable.ic_star_on);
                holder.imgStar4.setImageResource(R.drawable.ic_star_on);
                holder.imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 5:
                holder.imgStar1.setImageResource(R.drawable.ic_star_on);
                holder.imgStar2.setImageResource(R.drawable.ic_star_on);
                holder.imgStar3.setImageResource(R.drawable.ic_star_on);
                holder.imgStar4.setImageResource(R.drawable.ic_star_on);
                holder.imgStar5.setImageResource(R.drawable.ic_star_on);
                break;
        }
    }

    /**
     * Looks up the row's views once. findViewById returns null for ids that the inflated layout
     * lacks, so some fields may be null, which is why updateStar checks imgStar1 before using the
     * stars.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView, imgSound;
        ImageView imgFavorite, imgStar1, imgStar2, imgStar3, imgStar4, imgStar5;
        TextView tvTxt;
        FrameLayout frSpeaker;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            imgSound = itemView.findViewById(R.id.img_sound);
            tvTxt = itemView.findViewById(R.id.tv_txt);
            imgFavorite = itemView.findViewById(R.id.img_favorite);
            frSpeaker = itemView.findViewById(R.id.fr_speaker);
            imgStar1 = itemView.findViewById(R.id.img_star1);
            imgStar2 = itemView.findViewById(R.id.img_star2);
            imgStar3 = itemView.findViewById(R.id.img_star3);
            imgStar4 = itemView.findViewById(R.id.img_star4);
            imgStar5 = itemView.findViewById(R.id.img_star5);
        }
    }
}

/*
 * Shows the sentences of one lesson in a RecyclerView, and type_ decides per adapter which
 * controls each row gets. Audio and transcript files are fetched with AndroidNetworking into app
 * storage the first time they are needed, and later calls read the cached copy found through
 * UtilStorage. Playback, caching and favouriting must derive the same audio file name for a
 * sentence: either lessonId and entry id, or a normalised title. One MediaPlayer is shared by all
 * rows; it is created lazily, reset for each play, and released on failure or when the adapter
 * leaves its RecyclerView. A sentence becomes a favourite through BookMarkDB only once its audio
 * file exists on disk.
 */
package com.jalnotia.englishlistening.adapter;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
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

/**
 * Adapter hiển thị chi tiết bài học
 *
 * @Context context : Context cha của adapter
 * @ArrayList<GeneralEntry> lessonDetailEntries: Mảng chứa nội dung
 * @int lessonId : ID của bài học
 *
 * Cách hiển thị item tùy theo type_ truyền vào
 * type_ = 1 : Có nút nghe, nút yêu thích và số sao
 * type_ khác 1 : Hiển thị transcript, ẩn nút nghe
 * type_ = 3 : Ẩn ảnh, chạm vào transcript để dịch
 *
 * **/

public class LessonDetailAdapter_ extends RecyclerView.Adapter<LessonDetailAdapter_.ViewHolder> {

    /*
    * Đường dẫn tải và lưu dữ liệu bài học
    * */
    private static final String PATH_IMAGE = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/lessonstoday/image/";
    /**
     * Audio source for entries whose type_ is 2; file names are lessonId_entryId.mp3.
     */
    private static final String PATH_AUDIO = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/lessonstoday/mp3/";
    /**
     * Audio source for every other entry, keyed by the entry title normalised into a file name.
     */
    private static final String PATH_AUDIO_2 = "http://203.0.113.10/dataqhouani/app/dictionary/en/us/";
    private static final String PATH_TXT = "http://203.0.113.10/englishlisteningakklsfjtufaaldktuf/lessonstoday/text/";
    /**
     * Cache lookups pass this folder name to UtilStorage.getCacheFile, while downloads go under
     * the directory returned for APP_FOLDER_STORAGE_APP; the two hold the same text and should
     * stay equal so a downloaded file is found again.
     */
    private static final String APP_STORAGE_DIR = "jalnotia.englishlistening";
    private static final String APP_FOLDER_STORAGE_APP = "jalnotia.englishlistening";
    /**
     * Subfolder that holds audio; the transcript folder below follows the same pattern.
     */
    private static final String PATH_BASE_AUDIO = "lessontoday" + File.separator + "mp3";
    private static final String PATH_BASE_TXT = "lessontoday" + File.separator + "transcript";

    /**
     * Must be an Activity when type_ is 3, because setTextTxt casts it for touch translation.
     */
    Context context;
    ArrayList<GeneralEntry> lessonDetailEntries ;
    /**
     * Prefix for the lesson's image, audio and transcript file names.
     */
    int lessonId ;
    int type_ ;

    /**
     * Single player shared by all rows; null until first use and set back to null after a failure
     * or on detach.
     */
    MediaPlayer mp ;

    public LessonDetailAdapter_(Context context, ArrayList<GeneralEntry> lessonDetailEntries, int lessonId, int type_){
        this.context =  context;
        this.lessonDetailEntries = lessonDetailEntries ;
        this.lessonId =  lessonId ;
        this.type_ = type_;
    }

    public void setData(ArrayList<GeneralEntry> lessonDetailEntries){
        this.lessonDetailEntries = lessonDetailEntries ;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_lesson_detail, viewGroup, false);
        return new ViewHolder(view);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // Listeners below capture this entry and the bind-time position i, not a position read at
        // click time.
        final GeneralEntry entry = lessonDetailEntries.get(i);

        // Image name joins lessonId and entry id, so lesson 7, sentence 3 loads "7_3.png".
        if(this.type_ == 3)
            viewHolder.imageView.setVisibility(View.GONE);
        else
            Glide.with(viewHolder.imageView)
                .load(PATH_IMAGE + lessonId + "_" + entry.getId() + ".png")
                .placeholder(R.drawable.placeholder)
                .into(viewHolder.imageView);

        /*
        * Gán sự kiện click cho nút nghe và nút yêu thích
        * */
        if(type_ == 1){
            // The favourite icon and stars are redrawn on every bind because the holder may still
            // show a previous row's state.
            updateRemindUI(entry, viewHolder);
            updateStar(entry.getStar(), viewHolder);

            viewHolder.imgSound.setOnClickListener(view -> {
                playSoundPosition(i);
            });

            // Favouriting goes through checkAudio so the sentence is saved only once its audio is
            // cached.
            viewHolder.imgFavorite.setOnClickListener(view -> {
                checkAudio(i, entry, viewHolder);
            });
        }else {

            /*
            * Hiển thị transcript
            * Ẩn nút nghe
            * */

            viewHolder.tvTxt.setText("");
            // The text is cleared first so a recycled holder does not show another row's
            // transcript while this one loads.
            checkTxt(i, viewHolder);

            viewHolder.frSpeaker.setVisibility(View.GONE);
        }
    }

    /*
    * Update star
    * @int star : Số star để thay đổi UI
    * */
    public void updateStar(int star, ViewHolder viewHolder){

        // Layouts without star views skip star rendering; only the first star is tested, so the
        // other four are assumed to exist whenever it does.
        if(viewHolder.imgStar1 == null)
            return;

        // The star count turns that many icons on from the left; 3 lights stars 1 to 3 and turns
        // off 4 and 5. Any value outside 1 to 5, such as 0 or 6, turns all five off.
        switch (star){
            case 1 :
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
            break ;

            case 2 :
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
            break ;

            case  3:
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
            break ;

            case 4 :
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
            break ;

            case 5 :
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_on);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_on);
            break ;

            default:
                viewHolder.imgStar1.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar2.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar3.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar4.setImageResource(R.drawable.ic_star_off);
                viewHolder.imgStar5.setImageResource(R.drawable.ic_star_off);
        }
    }

    /*
    * Add câu được chọn vào danh sách yêu thích, hoặc xóa nếu đã có
    * */
    public void addFavorite(GeneralEntry entry, ViewHolder viewHolder){
        // Opens a new BookMarkDB helper on each toggle.
        BookMarkDB bookMarkDB = new BookMarkDB(context);
        // Stamps the lesson id on the entry before storing, so the bookmark record links back to
        // this lesson.
        entry.setLessonId(lessonId);

        // Flips the in-memory flag and the database together; the current flag decides whether
        // this is an add or a remove.
        if(entry.isFavorite()){
            entry.setFavorite(false);
            bookMarkDB.removeWordTranslate(entry);
            Toast.makeText(context, R.string.delete_remind, Toast.LENGTH_SHORT).show();
        }else {
            entry.setFavorite(true);
            bookMarkDB.addWordTranslate(entry);
            Toast.makeText(context, R.string.add_remind_sucessful, Toast.LENGTH_SHORT).show();
        }
        // Redraws the icon from the updated flag.
        updateRemindUI(entry, viewHolder);
    }

    /*
    * Cập nhật lại icon yêu thích theo trạng thái của câu
    * */
    private void updateRemindUI(GeneralEntry entry, ViewHolder viewHolder) {
        if(entry.isFavorite())
            viewHolder.imgFavorite.setImageResource(R.drawable.ic_favorite_example_on);
        else
            viewHolder.imgFavorite.setImageResource(R.drawable.ic_favorite_example_off);
    }


    @Override
    public int getItemCount() {
        // Item count comes straight from the current list, which setData replaces and then
        // notifies.
        return lessonDetailEntries.size();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Frees the shared player when the adapter leaves its RecyclerView; the next
        // playSoundPosition builds a fresh one.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /**
     * Star views may be null for layouts that lack them, which updateStar checks before use.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView ;
        TextView tvTxt ;
        ImageView imgSound ;
        ImageView imgFavorite ;
        FrameLayout frSpeaker ;
        ImageView imgStar1, imgStar2, imgStar3, imgStar4, imgStar5 ;

        public ViewHolder(@NonNull View itemView) {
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

    /*
    * Method phát nhạc
    * @param position : vị trí của audio được phát trong danh sách các câu
    * */
    public void playSoundPosition(final int position) {
        // The shared player goes back to idle with reset, or is created on first use, before a new
        // source is set.
        try {
            if (mp != null) {
                mp.reset();
            } else {
                mp = new MediaPlayer();
            }

            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
            }

            String fileMp3 ;
            String URL ;
            // Type_ 2 uses lessonId_entryId.mp3. Other entries normalise the title: " / " is
            // replaced before "/" and spaces, so "a / b" becomes "a_b" and not "a___b". Regex
            // metacharacters "." and "?" are escaped. For example, "Don't go, Tom!" becomes
            // "dont_go_tom.mp3".
            if(lessonDetailEntries.get(position).getType_() == 2){
                fileMp3 = lessonId + "_" + lessonDetailEntries.get(position).getId() + ".mp3" ;
                URL = PATH_AUDIO + fileMp3 ;
            }else {
                String s = lessonDetailEntries.get(position).getTitle();
                s = s.replaceAll(" / ", "_");
                s = s.replaceAll("/", "_");
                s = s.replaceAll(" ", "_");
                s = s.replaceAll("-", "_");
                s = s.replaceAll("'", "");
                s = s.replaceAll("\\.", "");
                s = s.replaceAll("\\?", "");
                s = s.replaceAll(",", "");
                s = s.replaceAll("!", "");
                s = s.toLowerCase();
                fileMp3 = s + ".mp3";
                URL = PATH_AUDIO_2 + fileMp3;
            }

            // A null result means the file is not cached yet, and the branch downloads it first.
            File cacheFile = UtilStorage.getCacheFile(context, APP_STORAGE_DIR + File.separator + PATH_BASE_AUDIO, fileMp3);
            if (cacheFile == null) {
                // A storage directory is chosen only if it has at least 2 * 1024 * 1024 =
                // 2,097,152 bytes free; without one, nothing is downloaded or played.
                File fileStorage = UtilStorage.getStorageDirByMinFreeSpace(context, APP_FOLDER_STORAGE_APP, 2 * 1024 * 1024, true);
                if (fileStorage != null) {
                    AndroidNetworking.download(URL, fileStorage.getAbsolutePath() + File.separator + PATH_BASE_AUDIO, fileMp3)
                            .setPriority(Priority.MEDIUM)
                            .build()
                            .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                            })
                            .startDownload(new DownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    // After the download, the same position is played again, and
                                    // this time the file is found in the cache.
                                    playSoundPosition(position);
                                }

                                @Override
                                public void onError(ANError error) {
                                    // A failed download may leave a partial file, which is deleted
                                    // so later cache checks do not treat it as complete.
                                    File fileDownload = UtilStorage.getCacheFile(context, APP_STORAGE_DIR + File.separator + PATH_BASE_AUDIO, fileMp3);
                                    if (fileDownload != null) {
                                        fileDownload.delete();
                                    }
                                }
                            });
                }
            } else {

                // MediaPlayer keeps its own reference to the descriptor, so the stream can be
                // closed right after setDataSource.
                FileInputStream fis = new FileInputStream(cacheFile);
                try {
                    mp.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                // prepare is synchronous and must finish before start; playback runs once at full
                // volume with no looping.
                mp.prepare();
                mp.setVolume(1.0f, 1.0f);
                mp.setLooping(false);
                mp.start();
            }
        } catch (Exception e) {
            // Any failure releases and drops the player, and the next call creates a new one.
            if (mp != null) {
                mp.release();
            }
            mp = null;
        }
    }

    /*
    * Check file audio tồn tại hay không?
    * Nếu không thì download về rồi add
    * Nếu có rồi thì add lun
    * */
    private void checkAudio(int i, GeneralEntry entry, ViewHolder viewHolder) {
        // Must build the same file name and URL as playSoundPosition, or playback and favourites
        // would look at different files.
        String fileMp3 ;
        String URL;
        if(lessonDetailEntries.get(i).getType_() == 2) {
            fileMp3 = lessonId + "_" + lessonDetailEntries.get(i).getId() + ".mp3";
            URL = PATH_AUDIO + fileMp3;
        }else {
            String s = lessonDetailEntries.get(i).getTitle();
            s = s.replaceAll(" / ", "_");
            s = s.replaceAll("/", "_");
            s = s.replaceAll(" ", "_");
            s = s.replaceAll("-", "_");
            s = s.replaceAll("'", "");
            s = s.replaceAll("\\.", "");
            s = s.replaceAll("\\?", "");
            s = s.replaceAll(",", "");
            s = s.replaceAll("!", "");
            s = s.toLowerCase();
            fileMp3 = s + ".mp3";
            URL = PATH_AUDIO_2 + fileMp3;
        }

        // When the audio is already cached the toggle happens at once; otherwise it waits for the
        // download.
        File cacheFile = UtilStorage.getCacheFile(context, APP_STORAGE_DIR + File.separator + PATH_BASE_AUDIO, fileMp3);
        if (cacheFile == null) {
            File fileStorage = UtilStorage.getStorageDirByMinFreeSpace(context, APP_FOLDER_STORAGE_APP, 2 * 1024 * 1024, true);
            if (fileStorage != null) {
                AndroidNetworking.download(URL, fileStorage.getAbsolutePath() + File.separator + PATH_BASE_AUDIO, fileMp3)
                        .setPriority(Priority.MEDIUM)
                        .build()
                        .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                        })
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // By the time the download ends, the holder may have been rebound
                                // to another row. The toggle still applies to the captured entry,
                                // and the icon is then redrawn for whatever entry the holder shows
                                // now.
                                addFavorite(entry, viewHolder);
                                int current = viewHolder.getAdapterPosition();
                                // Compares by reference, so the icon is redrawn only when the
                                // holder now shows a different entry object.
                                if (current != RecyclerView.NO_POSITION && lessonDetailEntries.get(current) != entry) {
                                    updateRemindUI(lessonDetailEntries.get(current), viewHolder);
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                File fileDownload = UtilStorage.getCacheFile(context, APP_STORAGE_DIR + File.separator + PATH_BASE_AUDIO, fileMp3);
                                if (fileDownload != null) {
                                    fileDownload.delete();
                                }

                                Toast.makeText(context, "Vui lòng kết nối internet để thêm vào yêu thích", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }else {
            // Audio already on disk, so the favourite state is toggled immediately.
            addFavorite(entry, viewHolder);
        }
    }

    /*
    * Check file script bài học
    * */
    private void checkTxt(int i, ViewHolder viewHolder){
        // Without a storage directory that has 2 MiB free, the transcript stays empty for this
        // bind.
        File file = UtilStorage.getStorageDirByMinFreeSpace(context, APP_FOLDER_STORAGE_APP, 2 * 1024 * 1024, true);
        if (file == null)
            return;
        final String pathTxt = file.getAbsolutePath() + File.separator + PATH_BASE_TXT ;
        // Transcript name follows the image pattern, so lesson 7, sentence 3 is "7_3.txt".
        final String fileTxt = lessonId + "_" + lessonDetailEntries.get(i).getId() + ".txt";

        File cacheFile = UtilStorage.getCacheFile(context, APP_STORAGE_DIR + File.separator + PATH_BASE_TXT, fileTxt);
        if(cacheFile == null){
            downloadTxt(fileTxt, pathTxt, i, viewHolder);
        }else {
            // Reads from the directory where the cached file was found, not from pathTxt.
            setTextTxt(cacheFile.getParent(), fileTxt, viewHolder);
        }
    }

    /*
    * Download file script về
    * */
    private void downloadTxt(String fileMp3, String pathTxt, int i, ViewHolder viewHolder){

        // When offline nothing is fetched and the text stays blank until the row is bound again.
        if (UtilFunction.isOnline(context)) {
            AndroidNetworking.download(PATH_TXT + fileMp3, pathTxt, fileMp3)
                    .setTag("downloadTranscript")
                    .setPriority(Priority.HIGH)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            // Text is set only if the holder is still bound to the requested
                            // position; a recycled holder is filled by its own bind.
                            if (viewHolder.getAdapterPosition() == i)
                                setTextTxt(pathTxt, fileMp3, viewHolder);
                        }

                        @Override
                        public void onError(ANError anError) {
                            // Rebuilds the same name as fileTxt from i and deletes any partial
                            // file.
                            File file1 = UtilStorage.getCacheFile(context, APP_STORAGE_DIR + File.separator + PATH_BASE_TXT, lessonId + "_" + lessonDetailEntries.get(i).getId() + ".txt");
                            if (file1 != null) {
                                file1.delete();
                            }
                        }
                    });
        }
    }

    /*
    * Đọc script và hiện lên Text View
    * */
    public void setTextTxt(String pathTxt, String fileMp3, ViewHolder viewHolder){

        // readTxtFile returns whatever it could read, so a missing or unreadable file shows as
        // empty text.
        String s1 = readTxtFile(pathTxt + File.separator +fileMp3);

        viewHolder.tvTxt.setVisibility(View.VISIBLE);
        viewHolder.tvTxt.setText(s1);

        // Touch translation is attached after the text is set, because it receives the text
        // displayed at that moment.
        if(this.type_ == 3)
            Util.touchTranslate((Activity) context, viewHolder.tvTxt, viewHolder.tvTxt.getText().toString());


    }

    /*
    * Đọc file script theo path đã được tạo sẵn
    * @String pathNote = path tới folder chứa file + tên file
    * */
    public String readTxtFile(String pathNote) {
        // readLine strips line endings and each line is re-added with '\n', so "a\r\nb" reads back
        // as "a\nb\n". The stream is decoded with the platform default charset. Any exception is
        // swallowed and the text read so far is returned.
        String s;
        StringBuilder builder = new StringBuilder();
        try {
            FileInputStream inputStream = new FileInputStream(pathNote);
            BufferedReader areader = new BufferedReader(new InputStreamReader(inputStream));
            while ((s = areader.readLine()) != null) {
                builder.append(s);
                builder.append('\n');
            }
            areader.close();
        } catch (Exception e) {
        }

        return builder.toString();
    }
}

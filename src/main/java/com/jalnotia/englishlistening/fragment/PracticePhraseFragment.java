/*
 * Shows one practice phrase as a card with its English text, optional translation, pronunciation,
 * a five-star rating, a favourite toggle and translate and play buttons. The entry and its list
 * position come in through newInstance arguments, and onCreate reads them back, preferring saved
 * state. onCreateView then binds the views, fills them from the entry and wires the clicks. Sound
 * playback goes to the host's OnClickPhrase listener, which receives the stored position. When the
 * entry has no pronunciation and its title is one word, the phonetics are fetched from a public
 * dictionary web service and written back to the entry and to BookMarkDB.
 */
package com.jalnotia.englishlistening.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.jalnotia.englishlistening.DictionaryActivity;
import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.common.UtilLanguage;
import com.jalnotia.englishlistening.database.BookMarkDB;
import com.jalnotia.englishlistening.entry.GeneralEntry;
import com.jalnotia.englishlistening.interfaceobject.OnClickPhrase;

import mivavo.lib.common.UtilFunction;
import mivavo.lib.common.UtilMyToast;

import org.json.JSONArray;
import org.json.JSONException;

public class PracticePhraseFragment extends Fragment {
    private GeneralEntry phraseEntry;
    private View fragment;
    /**
     * Set by the host through setOnClickPhrase. While it is null, the play button does nothing.
     */
    public OnClickPhrase onClickPhrase;
    private TextView tvEnglish, tvTranslate, tvPronounce;
    private ImageView imgFav, imgTranslate, imgPlaySound, imgStar1, imgStar2, imgStar3, imgStar4, imgStar5;
    /**
     * Position of this phrase in the host's list. It is handed back unchanged when sound is
     * requested, so the host can tell which phrase to play.
     */
    private int indexCurrent = 0;

    /**
     * The bundle keys here must match the ones read in onCreate and written in
     * onSaveInstanceState, because all three share the same extras.
     */
    public static PracticePhraseFragment newInstance(GeneralEntry methodEntry, int indexCurrent) {
        PracticePhraseFragment practicePhraseFragment = new PracticePhraseFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_PHRASE_ENTRY", methodEntry);
        bundle.putInt("EXTRA_POSITION_ENTRY", indexCurrent);
        practicePhraseFragment.setArguments(bundle);
        return practicePhraseFragment;
    }

    public void setOnClickPhrase(OnClickPhrase onClickPhrase) {
        this.onClickPhrase = onClickPhrase;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            phraseEntry = (GeneralEntry) bundle.getSerializable("EXTRA_PHRASE_ENTRY");
            indexCurrent = bundle.getInt("EXTRA_POSITION_ENTRY");
        }
        // Saved state is read after the arguments so that it wins. The saved entry carries
        // favourite or pronunciation changes made after creation, while the arguments still hold
        // the entry as it was first passed in.
        if (savedInstanceState != null) {
            phraseEntry = (GeneralEntry) savedInstanceState.getSerializable("EXTRA_PHRASE_ENTRY");
            indexCurrent = savedInstanceState.getInt("EXTRA_POSITION_ENTRY");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("EXTRA_PHRASE_ENTRY", phraseEntry);
        outState.putInt("EXTRA_POSITION_ENTRY", indexCurrent);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_practice_phrase, container, false);
        tvEnglish = fragment.findViewById(R.id.tvenglish);
        tvTranslate = fragment.findViewById(R.id.tvtranslate);
        tvPronounce = fragment.findViewById(R.id.tv_pronounce);
        imgFav = fragment.findViewById(R.id.img_fav);
        imgTranslate = fragment.findViewById(R.id.img_translate);
        imgPlaySound = fragment.findViewById(R.id.img_play_sound);
        imgStar1 = fragment.findViewById(R.id.img_star1);
        imgStar2 = fragment.findViewById(R.id.img_star2);
        imgStar3 = fragment.findViewById(R.id.img_star3);
        imgStar4 = fragment.findViewById(R.id.img_star4);
        imgStar5 = fragment.findViewById(R.id.img_star5);
        // phraseEntry must be non-null here, so the fragment has to be built through newInstance
        // or restored from saved state.
        tvEnglish.setText(phraseEntry.getTitle());
        // An entry with no description loses the translation line entirely instead of showing an
        // empty row.
        if (TextUtils.isEmpty(phraseEntry.getDescription())) {
            tvTranslate.setVisibility(View.GONE);
        } else {
            tvTranslate.setText(phraseEntry.getDescription());
        }
        updateStar(phraseEntry.getStar());
        updateRemindUI();
        // getPronounce() must return a non-null string, since isEmpty is called on it. An empty
        // value triggers the online lookup.
        if (!phraseEntry.getPronounce().isEmpty()) {
            tvPronounce.setVisibility(View.VISIBLE);
            tvPronounce.setText(phraseEntry.getPronounce());
        } else {
            tvPronounce.setVisibility(View.GONE);
            getPronounce();
        }
        imgPlaySound.setOnClickListener(view -> playSound(indexCurrent));
        imgFav.setOnClickListener(view -> addFav());
        // The translate button is hidden for types 5, 6 and 15. For type 1 it shows only when
        // there is no description, and for type 20 only when isShowTranslate is true. For example,
        // a type 1 entry whose description is already filled keeps the button hidden.
        if (phraseEntry.getType() != 5
                && phraseEntry.getType() != 6
                && phraseEntry.getType() != 15
                && (phraseEntry.getType() != 1 || phraseEntry.getDescription().isEmpty())
                && (phraseEntry.getType() != 20 || phraseEntry.isShowTranslate())) {
            imgTranslate.setVisibility(View.VISIBLE);
        } else {
            imgTranslate.setVisibility(View.GONE);
        }

        // Types 1 and 20 with an empty description open DictionaryActivity through translate().
        // Otherwise type 1 and type 5 pass the title to Util.translate, and type 20 and every
        // other type pass the description. The source language is always given as "en".
        imgTranslate.setOnClickListener(view -> {
            switch (phraseEntry.getType()) {
                case 1:
                    if (TextUtils.isEmpty(phraseEntry.getDescription())) {
                        translate(phraseEntry);
                    } else {
                        Util.translate(getActivity(), phraseEntry.getTitle(), "en");
                    }
                    break;
                case 5:
                    Util.translate(getActivity(), phraseEntry.getTitle(), "en");
                    break;
                case 20:
                    if (TextUtils.isEmpty(phraseEntry.getDescription())) {
                        translate(phraseEntry);
                    } else {
                        Util.translate(getActivity(), phraseEntry.getDescription(), "en");
                    }
                    break;
                default:
                    Util.translate(getActivity(), phraseEntry.getDescription(), "en");
                    break;
            }
        });
        return fragment;
    }

    /**
     * When offline, only a message is shown. When online, DictionaryActivity gets the entry, its
     * title as the word, "en" as the source and the app's current language code as the target, and
     * opens with a zoom transition.
     */
    private void translate(GeneralEntry methodEntry) {
        if (!UtilFunction.isOnline(getActivity())) {
            UtilMyToast.showMyMessage(getActivity(), getString(R.string.no_internet_connect_translate));
        } else {
            Intent intent = new Intent(getActivity(), DictionaryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("EXTRA_PHRASE_ENTRY", methodEntry);
            bundle.putString("EXTRA_WORD_TRANSLATE", methodEntry.getTitle());
            bundle.putString("EXTRA_FROM_TRANSLATE", "en");
            bundle.putString("EXTRA_TO_TRANSLATE", UtilLanguage.getLanguageCode(getActivity()));
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_exit);
        }
    }

    /**
     * This method is public and may be called before onCreateView has bound the stars, so the null
     * check on imgStar1 makes such early calls no-ops. A count from 1 to 5 lights that many stars
     * from the left, so 3 lights stars one to three. Any other value, such as 0, a negative number
     * or 6, turns all five off.
     */
    public void updateStar(int countStar) {
        if (imgStar1 == null) {
            return;
        }
        switch (countStar) {
            case 1:
                imgStar1.setImageResource(R.drawable.ic_star_on);
                imgStar2.setImageResource(R.drawable.ic_star_off);
                imgStar3.setImageResource(R.drawable.ic_star_off);
                imgStar4.setImageResource(R.drawable.ic_star_off);
                imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 2:
                imgStar1.setImageResource(R.drawable.ic_star_on);
                imgStar2.setImageResource(R.drawable.ic_star_on);
                imgStar3.setImageResource(R.drawable.ic_star_off);
                imgStar4.setImageResource(R.drawable.ic_star_off);
                imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 3:
                imgStar1.setImageResource(R.drawable.ic_star_on);
                imgStar2.setImageResource(R.drawable.ic_star_on);
                imgStar3.setImageResource(R.drawable.ic_star_on);
                imgStar4.setImageResource(R.drawable.ic_star_off);
                imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 4:
                imgStar1.setImageResource(R.drawable.ic_star_on);
                imgStar2.setImageResource(R.drawable.ic_star_on);
                imgStar3.setImageResource(R.drawable.ic_star_on);
                imgStar4.setImageResource(R.drawable.ic_star_on);
                imgStar5.setImageResource(R.drawable.ic_star_off);
                break;
            case 5:
                imgStar1.setImageResource(R.drawable.ic_star_on);
                imgStar2.setImageResource(R.drawable.ic_star_on);
                imgStar3.setImageResource(R.drawable.ic_star_on);
                imgStar4.setImageResource(R.drawable.ic_star_on);
                imgStar5.setImageResource(R.drawable.ic_star_on);
                break;
            default:
                imgStar1.setImageResource(R.drawable.ic_star_off);
                imgStar2.setImageResource(R.drawable.ic_star_off);
                imgStar3.setImageResource(R.drawable.ic_star_off);
                imgStar4.setImageResource(R.drawable.ic_star_off);
                imgStar5.setImageResource(R.drawable.ic_star_off);
        }
    }

    /**
     * The favourite flag lives on the entry itself. It is flipped first, then the database is
     * updated to match (removeRemindEntry on removal, addBookmarkEntry on adding), and the icon is
     * redrawn last so it reflects the new flag.
     */
    private void addFav() {
        BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
        if (phraseEntry.isFavorite()) {
            phraseEntry.setFavorite(false);
            bookMarkDB.removeRemindEntry(phraseEntry);
            Toast.makeText(getActivity(), R.string.delete_remind, Toast.LENGTH_LONG).show();
        } else {
            phraseEntry.setFavorite(true);
            bookMarkDB.addBookmarkEntry(phraseEntry);
            Toast.makeText(getActivity(), R.string.add_remind_sucessful, Toast.LENGTH_LONG).show();
        }
        updateRemindUI();
    }

    /**
     * Relies on imgFav being bound, so it is only reached from onCreateView and from the favourite
     * click.
     */
    private void updateRemindUI() {
        if (phraseEntry.isFavorite()) {
            imgFav.setImageResource(R.drawable.ic_favorite_example_on);
        } else {
            imgFav.setImageResource(R.drawable.ic_favorite_example_off);
        }
    }

    /**
     * protected, so subclasses can override how playback is requested.
     */
    protected void playSound(int indexPos) {
        if (onClickPhrase != null) {
            onClickPhrase.playSoundPhrase(indexPos);
        }
    }

    /**
     * The lookup runs only for a non-null entry with an empty pronunciation whose title has no
     * space, which means single words only. The title is lowercased before it goes into the URL
     * path, and the "dictionaryapi" tag lets the request be found by that name in the networking
     * library.
     */
    private void getPronounce() {
        if (phraseEntry != null && phraseEntry.getPronounce().equals("") && !phraseEntry.getTitle().contains(" ")) {
            AndroidNetworking.get("https://api.dictionaryapi.dev/api/v2/entries/en_US/{word}")
                    .addPathParameter("word", phraseEntry.getTitle().toLowerCase())
                    .setTag("dictionaryapi")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONArray(new JSONArrayRequestListener() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // Takes the text of the first phonetic of the first result. An
                                // empty array or a missing "phonetics" or "text" key throws
                                // JSONException, which is caught here, so the pronunciation view
                                // stays hidden.
                                String textPronounce = response.getJSONObject(0).getJSONArray("phonetics")
                                        .getJSONObject(0).getString("text");
                                // An empty phonetic text changes nothing, so the view stays hidden
                                // and the entry is not stored.
                                if (!textPronounce.equals("")) {
                                    phraseEntry.setPronounce(textPronounce);
                                    tvPronounce.setVisibility(View.VISIBLE);
                                    tvPronounce.setText(textPronounce);
                                    // The fetched pronunciation is kept through addBookmarkEntry,
                                    // the same call addFav uses. Later loads then find a non-empty
                                    // pronunciation and skip the network request.
                                    BookMarkDB bookMarkDB = new BookMarkDB(getActivity());
                                    bookMarkDB.addBookmarkEntry(phraseEntry);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Network or server errors are ignored, which leaves the pronunciation
                        // hidden and the entry unchanged.
                        @Override
                        public void onError(ANError anError) {
                        }
                    });
        }
    }
}

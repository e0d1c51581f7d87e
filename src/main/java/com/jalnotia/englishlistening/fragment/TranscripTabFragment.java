/*
 * Shows one lesson's transcript in a TextView and lets the user tap it to translate through
 * Util.touchTranslate. The lesson arrives as a Serializable under "EXTRA_LESSON_ENTRY" through
 * newInstance. onSaveInstanceState keeps it in lessonEntry when the fragment is recreated. It must
 * be set before onCreateView reads it.
 */
package com.jalnotia.englishlistening.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.Util;
import com.jalnotia.englishlistening.entry.GeneralEntry;

/**
 * Transcript page of LessonDetailActivity. Tapping the text translates the word or sentence
 * under the finger.
 */
public class TranscripTabFragment extends Fragment {

    private View fragment;
    /**
     * Starts as an empty GeneralEntry, so onCreateView still has an object to read when the
     * fragment was created without an arguments bundle.
     */
    GeneralEntry lessonEntry = new GeneralEntry();

    /**
     * Use this instead of the constructor: the arguments bundle is kept when the system recreates
     * the fragment through its no-argument constructor.
     */
    public static TranscripTabFragment newInstance(GeneralEntry lessonEntry) {
        TranscripTabFragment fragment = new TranscripTabFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_LESSON_ENTRY", lessonEntry);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            lessonEntry = (GeneralEntry) bundle.getSerializable("EXTRA_LESSON_ENTRY");
        }
        // Saved state is read second, so it overrides the arguments after recreation.
        if (savedInstanceState != null) {
            lessonEntry = (GeneralEntry) savedInstanceState.getSerializable("EXTRA_LESSON_ENTRY");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable("EXTRA_LESSON_ENTRY", lessonEntry);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_transcript_tab, container, false);
        TextView tvTranscript = fragment.findViewById(R.id.tv_transcript);
        tvTranscript.setText(lessonEntry.getTranscript());
        // touchTranslate gets the lesson's type and the same text the view displays, read back
        // from the view after setText.
        Util.touchTranslate(requireActivity(), lessonEntry.getType(), tvTranscript, tvTranscript.getText().toString());
        return fragment;
    }
}

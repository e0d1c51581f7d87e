/*
 * Shows a list of LanguageModel entries as flag rows in a RecyclerView and passes the tapped entry
 * to a subclass. onCreateViewHolder inflates a row and gives the holder a reference to this
 * adapter. onBindViewHolder fills the flag image, id and name from the model at that position. The
 * holder's click handler reads the model at its current adapter position from the same list and
 * passes it to onClickItem. setDataNotifyChange replaces the list and redraws every row.
 */
package com.jalnotia.englishlistening.awabetranslate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.awabetranslate.model.LanguageModel;

import java.util.List;

abstract public class FlagAdapter extends RecyclerView.Adapter<FlagAdapter.ViewHolder> {
    Context context;
    List<LanguageModel> languageModels;
    RelativeLayout itemCard;

    /**
     * Implemented by the subclass to react to a tap; it receives the element stored at the tapped
     * position.
     */
    protected abstract void onClickItem(LanguageModel translateItem);


    public FlagAdapter(Context context, List<LanguageModel> languageModels) {
        this.languageModels = languageModels;
        this.context = context;


    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jalnotia_trans_item_flag, parent, false);
        return new ViewHolder(view, FlagAdapter.this);
    }

    @Override
    public void onBindViewHolder(@NonNull FlagAdapter.ViewHolder holder, int position) {
        LanguageModel translateItem = languageModels.get(position);
        // A null entry leaves the row showing whatever a recycled holder displayed before.
        if (translateItem != null) {
            holder.imgLogoFlag.setImageResource(translateItem.getLogoFlag());
            holder.tvLanguageId.setText(translateItem.getLanguageId());
            holder.tvLanguageName.setText(translateItem.getLanguageName());
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return languageModels != null ? languageModels.size() : 0;
    }

    /**
     * Stores the given list itself rather than a copy and rebinds all rows at once.
     */
    public void setDataNotifyChange(List<LanguageModel> items) {
        this.languageModels = items;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_language_name)
        TextView tvLanguageName;
        @BindView(R.id.tv_language_id)
        TextView tvLanguageId;
        @BindView(R.id.img_flag)
        ImageView imgLogoFlag;
        FlagAdapter adapter;

        ViewHolder(View view, FlagAdapter adapter) {
            super(view);
            this.adapter = adapter;
            // The annotated fields stay null until this bind runs.
            ButterKnife.bind(this, view);

        }

        @OnClick(R.id.item_flag)
        void OnclickItemFlag() {
            int position = getAdapterPosition();
            // NO_POSITION means the row is no longer tied to a list position, so the tap is
            // ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            adapter.onClickItem(adapter.languageModels.get(position));

        }

    }
}

/*
 * Shows stored favorite entries in a RecyclerView and reports row clicks and remove taps to a
 * listener. A null or empty list is shown as one placeholder row instead. Each row shows the part
 * of the entry's name inside the parentheses. setListener must be called before any row is
 * clicked, and setItems only swaps the list, so the caller has to refresh the view.
 */
package az.lyrics.lyricsaz.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import az.lyrics.lyricsaz.R;
import az.lyrics.lyricsaz.model.ItemFavor;

import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

    private List<ItemFavor> mItemsList;
    private OnChangeItem mListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rootView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.items_favor_page, parent, false);

        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The single placeholder row has no item, so its click handlers pass null to the listener.
        // A recycled row is reset first, as it may have shown the other kind.
        holder.item = null;
        holder.tvName.setVisibility(View.VISIBLE);
        holder.buttonRemove.setVisibility(View.VISIBLE);
        holder.viewNoData.setVisibility(View.GONE);
        if (mItemsList == null || mItemsList.size() == 0){
            holder.tvName.setVisibility(View.GONE);
            holder.buttonRemove.setVisibility(View.GONE);
            holder.viewNoData.setVisibility(View.VISIBLE);
            return;
        }
        ItemFavor item = mItemsList.get(position);
        holder.tvName.setText(getUrlFromStorage(item.getName()));
        holder.item = item;
    }

    @Override
    public int getItemCount() {
        // Returns 1 for a null or empty list so that the placeholder row is shown; for example, 3
        // items give 3 and 0 items give 1.
        return mItemsList != null && mItemsList.size() != 0 ? mItemsList.size() : 1;
    }

    public void setItems(List<ItemFavor> itemList) {
        this.mItemsList = itemList;
    }

    /**
     * Skips the "(" and the character after it, and stops before ")", so "ab (xyz)" yields "yz". A
     * null or empty name yields null.
     */
    private String getUrlFromStorage(String name) {
        String url = null;

        if (name != null && name.length() > 0) {
            url = name.substring(name.indexOf("(") + 2, name.indexOf(")"));
        }
        return url;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ItemFavor item;
        View view;
        TextView viewNoData;
        TextView tvName;
        Button buttonRemove;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;

            viewNoData = itemView.findViewById(R.id.tv_nodata);
            tvName = itemView.findViewById(R.id.tv_value);
            buttonRemove = itemView.findViewById(R.id.bt_remove);
            // The handlers read the holder's item at click time, so they report whatever the
            // latest bind stored.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onChangeItem(item);
                }
            });
            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onRemoveItem(item);
                }
            });
        }
    }

    public void setListener(OnChangeItem listener) {
        this.mListener = listener;
    }

    public interface OnChangeItem {
        void onChangeItem(ItemFavor item);
        void onRemoveItem(ItemFavor item);
    }
}

/*
 * Shows manual bookmarks, one row per ManualBookmarkModel, with its trimmed description, its
 * trimmed track id and its marked position as a timer string; setList swaps in a new list and
 * redraws, and a null list shows no rows.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorderel.app.R;
import com.lorderel.app.model.ManualBookmarkModel;
import com.lorderel.app.util.PlayerUtil;
import com.lorderel.app.util.ViewUtil;

import java.util.List;

public class ManualBookmarkAdapter extends BaseAdapter {

    private Context context;
    private List<ManualBookmarkModel> lstBookmarks;

    public ManualBookmarkAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<ManualBookmarkModel> bookmarks) {
        lstBookmarks = bookmarks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstBookmarks == null ? 0 : lstBookmarks.size();
    }

    @Override
    public Object getItem(int i) {
        return lstBookmarks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Index of the item in the list, equal to position unless an equal bookmark sits earlier.
        return lstBookmarks.indexOf(getItem(i));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // Rows are recycled, with child lookups cached in the row's tag.
        if (convertView == null) {
            convertView = mInflater
                    .inflate(R.layout.row_manual_bookmark, null);
            holder = new ViewHolder();
            holder.bookmarkDescTv = (TextView) convertView.findViewById(R.id.bookmark_desc_tv);
            holder.bookmarkTrackTv = (TextView) convertView.findViewById(R.id.bookmark_track_tv);
            holder.bookmarkDurationTv = (TextView) convertView.findViewById(R.id.bookmark_duration_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ManualBookmarkModel manualBookmarkModel = lstBookmarks.get(position);
        holder.bookmarkDescTv.setText(manualBookmarkModel.description.trim());
        holder.bookmarkTrackTv.setText("Track: " + manualBookmarkModel.track_id.trim());
        // marked is a string parsed with ViewUtil.parseLong and passed to
        // PlayerUtil.milliSecondsToTimer, which takes milliseconds.
        holder.bookmarkDurationTv.setText(PlayerUtil.milliSecondsToTimer(ViewUtil.parseLong(manualBookmarkModel.marked)));

        return convertView;
    }


    /**
     * Holds the three text views of a row so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView bookmarkDescTv;
        TextView bookmarkTrackTv;
        TextView bookmarkDurationTv;

    }
}

/*
 * Supplies billing-history rows to a ListView. setList replaces the backing list and notifies the
 * view. getView inflates row_billing_item only when no recycled view is given, caches its three
 * TextViews in a ViewHolder stored as the view's tag, and fills them with the item's trimmed
 * title, creation date and total.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorderel.app.R;
import com.lorderel.app.model.BillingHistoryModel;

import java.util.List;

public class BillingHistoryAdapter extends BaseAdapter{

    private List<BillingHistoryModel> lstBillingHistoryModels;

    private Context context;

    public BillingHistoryAdapter(Context context){
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference. A null list is allowed and gives a count of 0.
     */
    public void setList(List<BillingHistoryModel> lstBillingHistoryModels) {
        this.lstBillingHistoryModels = lstBillingHistoryModels;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstBillingHistoryModels == null ? 0 : lstBillingHistoryModels.size();
    }

    @Override
    public Object getItem(int position) {
        return lstBillingHistoryModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the first index of an equal item. With duplicates such as [a, b, a], position
        // 2 returns 0.
        return lstBillingHistoryModels.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        // Inflates and looks up the views only for a new row; recycled rows reuse the holder from
        // their tag, which saves the findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_billing_item, null);
            holder = new ViewHolder();
            holder.titleTv = (TextView) convertView.findViewById(R.id.billing_title_tv);
            holder.billDateTv = (TextView) convertView.findViewById(R.id.billing_date_tv);
            holder.billAmountTv = (TextView) convertView.findViewById(R.id.billing_amount_tv);

            convertView.setTag(holder);
        }else{

            holder = (ViewHolder) convertView.getTag();

        }

        BillingHistoryModel billingHistoryModel = lstBillingHistoryModels.get(position);

        // trim() throws NullPointerException if title, createdAt or total is null.
        holder.titleTv.setText(billingHistoryModel.title.trim());
        holder.billDateTv.setText(billingHistoryModel.createdAt.trim());
        holder.billAmountTv.setText(billingHistoryModel.total.trim());

        return convertView;
    }

    private class ViewHolder{
        TextView titleTv;
        TextView billDateTv;
        TextView billAmountTv;
    }

}

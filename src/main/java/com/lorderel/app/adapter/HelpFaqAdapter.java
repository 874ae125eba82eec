/*
 * Shows FAQ entries as expandable rows. Each HelpFaqModel's isSelected flag decides whether a row
 * is drawn open, with a grey background, down arrow and visible answer, or closed. Tapping a
 * question flips that flag in the model and redraws the list, so the open state lives in the data
 * rather than in recycled views. setList also loads the arrow drawables that getView uses.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.R;
import com.lorderel.app.model.HelpFaqModel;

import java.util.ArrayList;

public class HelpFaqAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<HelpFaqModel> lstFaqModels;

    private Drawable arrowRight, arrowDown;

    public HelpFaqAdapter(Context context) {
        this.context = context;
    }

    public void setList(ArrayList<HelpFaqModel> faqArrayList) {
        lstFaqModels = faqArrayList;

        // The arrows are loaded here rather than in the constructor. getCount is 0 until setList
        // runs, so getView never needs them earlier.
        arrowRight = context.getResources().getDrawable(R.drawable.ic_right_arrow);
        // setCompoundDrawables draws nothing without bounds. The right arrow is 18 by 34 pixels
        // and the down arrow 34 by 18, the same shape turned sideways.
        arrowRight.setBounds(0, 0, 18, 34); // set the image size

        arrowDown = context.getResources().getDrawable(R.drawable.down_arrow);
        arrowDown.setBounds(0, 0, 34, 18); // set the image size

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstFaqModels == null ? 0 : lstFaqModels.size();
    }

    @Override
    public Object getItem(int position) {
        return lstFaqModels.get(position);
    }

    @Override
    public long getItemId(int i) {
        return lstFaqModels.indexOf(getItem(i));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_help_faq,
                    null);

            holder = new ViewHolder();

            holder.containerLl = (LinearLayout) convertView.findViewById(R.id.container_ll);
            holder.questionTv = (TextView) convertView
                    .findViewById(R.id.question_tv);
            holder.answerTv = (TextView) convertView
                    .findViewById(R.id.answer_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HelpFaqModel helpFAq = lstFaqModels.get(position);
        // Open or closed is read from the model, so a row keeps its state when scrolled away and
        // rebound.
        if (helpFAq.isSelected) {
            holder.containerLl.setBackgroundColor(context.getResources().getColor(R.color.editTextGrey));
            holder.questionTv.setCompoundDrawables(null, null, arrowDown, null);
            holder.answerTv.setVisibility(View.VISIBLE);
        } else {
            holder.containerLl.setBackgroundColor(Color.WHITE);
            holder.questionTv.setCompoundDrawables(null, null, arrowRight, null);
            holder.answerTv.setVisibility(View.GONE);
        }

        // Question and answer text is parsed as HTML, so markup in the data renders as styled
        // text.
        holder.questionTv.setText(Html.fromHtml(helpFAq.getQuestion()));
        holder.answerTv.setText(Html.fromHtml(helpFAq.getAnswer()));

        // The position is stored as the view id so the listener knows which model to toggle.
        holder.questionTv.setId(position);
        holder.questionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the tapped entry flips, so several answers can be open at once. The full
                // redraw reapplies the styling.
                lstFaqModels.get(view.getId()).isSelected = !lstFaqModels.get(view.getId()).isSelected;
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Caches the container, question and answer views so recycled rows skip findViewById.
     */
    private class ViewHolder {

        LinearLayout containerLl;
        TextView questionTv, answerTv;
    }
}

/*
 * Wraps the shared header's title text and button, found by id either in an Activity's content or
 * in a given view. Callers then set their text, click handling and visibility through it. RES_NONE
 * and null work as signals to hide a part rather than to set its text.
 */
package com.lorderel.app.handler;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorderel.app.R;

public class HeaderLayout
{
    public static final int RES_NONE = -1;

    private TextView headerTitleTv;
    private Button headerBtn;

    /**
     * The context must be an Activity, because the cast fails otherwise, and its content must
     * already contain both header ids.
     */
    public HeaderLayout(Context context)
    {
        headerTitleTv = (TextView) ((Activity) context).findViewById(R.id.header_title_tv);
        headerBtn = (Button) ((Activity) context).findViewById(R.id.header_buton_tv);
    }

    public HeaderLayout(View view)
    {
        headerTitleTv = (TextView) view.findViewById(R.id.header_title_tv);
        headerBtn = (Button) view.findViewById(R.id.header_buton_tv);
    }

    /**
     * A null listener leaves whatever listener the view already had.
     */
    public void setListeners(View.OnClickListener titleListener, View.OnClickListener buttonListener)
    {
        if (titleListener != null)
            headerTitleTv.setOnClickListener(titleListener);

        if (buttonListener != null)
            headerBtn.setOnClickListener(buttonListener);
    }

    /**
     * Passing RES_NONE hides that part; no branch makes a hidden part visible again, apart from
     * setHeaderButtonVisibility for the button.
     */
    public void setTexResource(int titleTxtId, int buttonTxtId)
    {
        if(titleTxtId != RES_NONE)
            headerTitleTv.setText(titleTxtId);
        else
            headerTitleTv.setVisibility(View.GONE);

        if(buttonTxtId != RES_NONE)
            headerBtn.setText(buttonTxtId);
        else
            headerBtn.setVisibility(View.GONE);
    }

    public void setTexResource(String titleTxt, String buttonTxt)
    {
        if(titleTxt != null)
            headerTitleTv.setText(titleTxt);
        else
            headerTitleTv.setVisibility(View.GONE);

        if(buttonTxt != null)
            headerBtn.setText(buttonTxt);
        else
            headerBtn.setVisibility(View.GONE);
    }

    /**
     * False uses GONE, so the button also stops taking up space in the header.
     */
    public void setHeaderButtonVisibility(boolean visiblity)
    {
        if(visiblity)
            headerBtn.setVisibility(View.VISIBLE);
        else
            headerBtn.setVisibility(View.GONE);
    }
}

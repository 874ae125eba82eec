/*
 * Wraps a shared action bar layout. The constructor finds seven child views and hides them all.
 * Chainable setters show a view only when given a positive resource id and hide it otherwise.
 * setTitle hides the other views first, so callers set the title before the left and right items.
 * showSearchViews swaps in a search box, saving the visibility of the left, title and right icons.
 * Typing is debounced by 400 ms before it reaches the SearchListener, and cancel restores the
 * saved visibilities.
 */
package com.lorderel.app;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

/**
 * Helper class to set title, left, right views in action bar
 */
public class Header {

	private View mContainer;
	private ImageView mLeftIv;
	private TextView mLeftTv;
	private TextView mTitleTv;
	private ImageView mRightIv;
	private ImageView mExtraRightIv;
	private TextView mRightTv;
	private EditText mSearchEt;

	// state variables for search
	private Handler mHandler;
	/**
	 * The runnable, watcher and both listeners are created only on the first call with a non-null
	 * listener. Later calls reuse them, so they keep the SearchListener and cancel listener from
	 * that first call.
	 */
	private Runnable mRunnable;
	private TextWatcher mTextWatcher;
	/**
	 * These hold visibilities saved by hideNonSearchItems and restored by showNonSearchItems.
	 * Before any save they are 0, which is View.VISIBLE.
	 */
	private int mLeft, mTitle, mRight, mExtraRight;
	private OnEditorActionListener mOnEditorActionListener;
	private OnClickListener mOnClickListener;

	public Header(View container) {
		mContainer = container;
		mLeftIv = (ImageView) container.findViewById(R.id.hdr_left_iv);
		mLeftTv = (TextView) container.findViewById(R.id.hdr_left_tv);
		mTitleTv = (TextView) container.findViewById(R.id.hdr_title_tv);
		mRightIv = (ImageView) container.findViewById(R.id.hdr_right_iv);
		mExtraRightIv = (ImageView) container.findViewById(R.id.hdr_extra_right_iv);
		mRightTv = (TextView) container.findViewById(R.id.hdr_right_tv);
		mSearchEt = (EditText) container.findViewById(R.id.hdr_search_et);
		setVisibility(View.GONE, mLeftIv, mLeftTv, mTitleTv, mRightIv, mExtraRightIv, mRightTv, mSearchEt);
	}

	public Header setVisibility(int visibility) {
		mContainer.setVisibility(visibility);
		return this;
	}

	private void setVisibility(int visibility, View... views) {
		for (View view : views) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * A positive value is treated as a string resource id. Zero or a negative value hides the view
	 * and drops its click listener.
	 */
	private void setText(TextView textView, int text, OnClickListener listener) {
		if (text > 0) {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
			textView.setOnClickListener(listener);
		} else {
			textView.setVisibility(View.GONE);
			textView.setOnClickListener(null);
		}
	}

	/**
	 * Same rule as setText, but for a drawable resource.
	 */
	private void setImage(ImageView view, int resource, OnClickListener listener) {
		if (resource > 0) {
			view.setImageResource(resource);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(listener);
		} else {
			view.setVisibility(View.GONE);
			view.setOnClickListener(null);
		}
	}

	public Header setTitle(String title) {
		setVisibility(View.GONE, mLeftIv, mLeftTv, mTitleTv, mRightIv, mExtraRightIv, mRightTv, mSearchEt);
		// app_name is passed only to make the view visible with a null listener; the given string
		// then replaces it.
		setText(mTitleTv, R.string.app_name, null);
		mTitleTv.setText(title);
		return this;
	}

	public Header setTitle(int title, OnClickListener listener) {
		// Unlike the String variant, this leaves the left text view as it is, so a left text set
		// earlier survives.
		setVisibility(View.GONE, mLeftIv, mTitleTv, mRightIv, mExtraRightIv, mRightTv, mSearchEt);
		setText(mTitleTv, title, listener);
		return this;
	}

	public Header setLeft(int resource, OnClickListener listener) {
		setImage(mLeftIv, resource, listener);
		return this;
	}

	public Header setLeftText(int text, OnClickListener listener) {
		setText(mLeftTv, text, listener);
		return this;
	}

	public Header setRight(int resource, OnClickListener listener) {
		setImage(mRightIv, resource, listener);
		return this;
	}

	public Header setExtraRight(int resource, OnClickListener listener) {
		setImage(mExtraRightIv, resource, listener);
		return this;
	}

	public Header setRightText(String title, OnClickListener listener) {
		// As in setTitle(String), app_name only makes the view visible before the given string
		// replaces it.
		setText(mRightTv, R.string.app_name, listener);
		mRightTv.setText(title);
		return this;

	}

	public Header setRightText(int title, OnClickListener listener) {
		setText(mRightTv, title, listener);
		return this;
	}

	/**
	 * Shows the search box and hooks up search and cancel handling
	 */
	public Header showSearchViews(int hint, final SearchListener listener, final int cancel, final OnClickListener cancelListener) {

		// A positive hint also focuses the box and opens the keyboard. This is posted to the
		// view's queue so it runs after the current layout pass.
		if (hint > 0) {
			mSearchEt.setHint(hint);
			mSearchEt.post(new Runnable() {
				@Override
				public void run() {
					mSearchEt.requestFocus();
					Config.showKeyboard(mSearchEt.getContext());
				}
			});
		}

		if (listener != null) {
			mSearchEt.setVisibility(View.VISIBLE);
			hideNonSearchItems();
			if (mHandler == null) {
				mHandler = new Handler();
			}
			if (mRunnable == null) {
				mRunnable = new Runnable() {
					@Override
					public void run() {
						listener.onSearch(mSearchEt.getText().toString().trim(), false);
					}
				};
			}
			if (mTextWatcher == null) {
				mTextWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Each change cancels the pending search and schedules a new one, so
						// typing "abc" quickly produces one search 400 ms after the last key.
						if (mSearchEt.getVisibility() == View.VISIBLE) {
							mHandler.removeCallbacks(mRunnable);
							mHandler.postDelayed(mRunnable, 400);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				};
			}
			if (mOnClickListener == null) {
				mOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Config.hideKeyboard(v.getContext(), v);
						mSearchEt.setText(null);
						mSearchEt.setVisibility(View.GONE);
						// Hides the right text view that was showing the cancel label.
						setRightText(0, null);
						showNonSearchItems();
						if (cancelListener != null) {
							cancelListener.onClick(v);
						}
					}
				};
			}
			if (mOnEditorActionListener == null) {
				mOnEditorActionListener = new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// Drops any pending debounced search, so the search key yields a
							// single call with isFinal set to true.
							mHandler.removeCallbacks(mRunnable);
							listener.onSearch(mSearchEt.getText().toString().trim(), true);
							Config.hideKeyboard(mSearchEt.getContext(), mSearchEt);
							handled = true;
						}
						return handled;
					}
				};
			}
			mSearchEt.setOnEditorActionListener(mOnEditorActionListener);
			mSearchEt.addTextChangedListener(mTextWatcher);
			setRightText(cancel, mOnClickListener);
		} else {
			mSearchEt.setVisibility(View.GONE);
			// Hiding the box here does not restore the items hidden by an earlier search.
			mSearchEt.removeTextChangedListener(mTextWatcher);
		}
		return this;
	}

	public EditText getSearchEt() {
		return mSearchEt;
	}

	/**
	 * Returns the visibility the view had before it was hidden, so it can be restored exactly,
	 * including INVISIBLE.
	 */
	private int getVisibilityAndHide(View v) {
		int visibility = v.getVisibility();
		v.setVisibility(View.GONE);
		return visibility;
	}

	private void hideNonSearchItems() {
		mLeft = getVisibilityAndHide(mLeftIv);
		mTitle = getVisibilityAndHide(mTitleTv);
		mRight = getVisibilityAndHide(mRightIv);
		mExtraRight = getVisibilityAndHide(mExtraRightIv);
	}

	private void showNonSearchItems() {
		mLeftIv.setVisibility(mLeft);
		mTitleTv.setVisibility(mTitle);
		mRightIv.setVisibility(mRight);
		mExtraRightIv.setVisibility(mExtraRight);
	}

	/**
	 * isFinal is false for the debounced search while typing and true when the keyboard's search
	 * action is pressed.
	 */
	public static interface SearchListener {
		void onSearch(String text, boolean isFinal);
	}
}

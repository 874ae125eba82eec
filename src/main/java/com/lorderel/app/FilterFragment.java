/*
 * Collects search filter choices from five spinners and a date picker, then opens the browse
 * detail screen with them. onCreateView copies the caller's arguments into fields and fills each
 * spinner, choosing the sort list by whether the free list type is "public". onItemSelected turns
 * each spinner position into a query token held in the string fields. The apply button reads month
 * and year from the picker, and doFilter packs the caller's arguments plus these tokens into a new
 * Bundle. The Reset action sends the same Bundle with every filter token blank.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.Genres;
import com.lorderel.app.util.Constants;

public class FilterFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    public static final String TAG = "FilterFragment";
    private Spinner sortBySpn;
    private Spinner abriadgedSpn;
    private Spinner ratingSpn;
    private Spinner publishedSpn;
    private Spinner fictionNonFictionSpn;
    private DatePicker datePicker;
    private Context context;
    private Button filterBtn;
    /**
     * These strings hold the tokens passed on to the detail screen; an empty string means that
     * filter is off, which is what position 0 maps to for every spinner except sort in the
     * "public" list.
     */
    String sortBy = "";
    String abrUnabr = "";
    String rating = "";
    String publishedBy = "";
    String fictionNonFiction = "";
    private String gid;
    private String gname;
    private Genres genres;
    private String author, key;
    private BrowseMain browseMain;
    /**
     * Month and year stay 0 until the apply button is pressed, so resetFilter sends 0 for both
     * unless apply ran earlier in this instance.
     */
    private int month;
    private int year;
    private boolean isFromSearch = false;
    /**
     * Replaced from the arguments in onCreateView, where a missing key leaves it null; null and ""
     * both fail the "public" checks and are left out of the outgoing Bundle.
     */
    String freeListType = "";

    public static FilterFragment newInstance() {
        FilterFragment fragment = new FilterFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        context = view.getContext();

        sortBySpn = (Spinner) view.findViewById(R.id.sort_by_spn);
        abriadgedSpn = (Spinner) view.findViewById(R.id.abridged_unabridged_spn);
        ratingSpn = (Spinner) view.findViewById(R.id.rating_spn);
        publishedSpn = (Spinner) view.findViewById(R.id.published_spn);
        fictionNonFictionSpn = (Spinner) view.findViewById(R.id.fiction_nonfiction_spn);
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        filterBtn = (Button) view.findViewById(R.id.apply_filter_btn);

        filterBtn.setOnClickListener(this);

        // If getArguments returns null, the first getString throws a NullPointerException that is
        // caught and printed. Fields assigned before the failure keep their values, the rest keep
        // their defaults, and the spinners are still set up below.
        try {
            Bundle myBundle = getArguments();
            author = myBundle.getString("author");
            key = myBundle.getString("key");
            isFromSearch = myBundle.getBoolean("isFromSearch", false);
            browseMain = (BrowseMain) myBundle.getSerializable("browseMain");
            gid = myBundle.getString("gid");
            gname = myBundle.getString("gname");
            genres = (Genres) myBundle.getSerializable("genres");
            freeListType = myBundle.getString("freeListType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> sortByAdapter = null;

        // The positions in each sort array must line up with the matching branch of the sort
        // switch in onItemSelected, because only the position, not the label, is turned into a
        // token.
        if ("public".equalsIgnoreCase(freeListType)) {
            sortByAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.sortByArrForFreeBooks);
        } else {
            sortByAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.sortByArr);
        }
        sortByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortBySpn.setAdapter(sortByAdapter);
        sortBySpn.setOnItemSelectedListener(this);

        ArrayAdapter<String> abriadgedAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.abridgedUnabridgedArr);
        abriadgedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        abriadgedSpn.setAdapter(abriadgedAdapter);
        abriadgedSpn.setOnItemSelectedListener(this);

        ArrayAdapter<String> ratingadAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.ratingArr);
        ratingadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ratingSpn.setAdapter(ratingadAdapter);
        ratingSpn.setOnItemSelectedListener(this);

        ArrayAdapter<String> fictionNonFictionAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.fictionNonFictionArr);
        fictionNonFictionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fictionNonFictionSpn.setAdapter(fictionNonFictionAdapter);
        fictionNonFictionSpn.setOnItemSelectedListener(this);

        ArrayAdapter<String> publishedAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, Constants.publishedArr);
        publishedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        publishedSpn.setAdapter(publishedAdapter);
        publishedSpn.setOnItemSelectedListener(this);

        // Cancel leaves without applying anything. Reset does not clear the spinners; it navigates
        // straight away with blank filters.
        getABNActionBar(view).setTitle(R.string.search_options, null).setLeftText(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popFragment();
            }
        }).setRightText(R.string.reset, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFilter();
            }
        });

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Dispatches on the spinner's view id. A position with no case leaves that field at its
        // previous value.
        switch (parent.getId()) {
            case R.id.sort_by_spn:
                // Example: position 2 gives "rating_average asc" for the "public" list and "price
                // desc" otherwise. Positions 4 to 6 set the same token whatever the list type.
                switch (parent.getSelectedItemPosition()) {
                    case 0:
                        if ("public".equalsIgnoreCase(freeListType)) {
                            sortBy = "title";
                        } else {
                            sortBy = "";
                        }
                        break;
                    case 1:
                        if ("public".equalsIgnoreCase(freeListType)) {
                            sortBy = "author";
                        } else {
                            sortBy = "price asc";
                        }
                        break;
                    case 2:
                        if ("public".equalsIgnoreCase(freeListType)) {
                            sortBy = "rating_average asc";
                        } else {
                            sortBy = "price desc";
                        }
                        break;
                    case 3:
                        if ("public".equalsIgnoreCase(freeListType)) {
                            sortBy = "rating_average desc";
                        } else {
                            sortBy = "pubdate desc";
                        }
                        break;
                    case 4:
                        sortBy = "pubdate asc";
                        break;
                    case 5:
                        sortBy = "rating_average asc";
                        break;
                    case 6:
                        sortBy = "rating_average desc";
                        break;
                }
                break;
            case R.id.abridged_unabridged_spn:
                // The order here has to match Constants.abridgedUnabridgedArr: 1 sends "UBR" and 2
                // sends "ABR".
                switch (parent.getSelectedItemPosition()) {
                    case 0:
                        abrUnabr = "";
                        break;
                    case 1:
                        abrUnabr = "UBR";
                        break;
                    case 2:
                        abrUnabr = "ABR";
                        break;
                }
                break;

            case R.id.rating_spn:
                // Later positions send smaller numbers: 1 gives "4", 2 gives "3", 3 gives "2".
                switch (parent.getSelectedItemPosition()) {
                    case 0:
                        rating = "";
                        break;
                    case 1:
                        rating = "4";
                        break;
                    case 2:
                        rating = "3";
                        break;
                    case 3:
                        rating = "2";
                        break;
                }
                break;

            case R.id.fiction_nonfiction_spn:
                switch (parent.getSelectedItemPosition()) {
                    case 0:
                        fictionNonFiction = "";
                        break;
                    case 1:
                        fictionNonFiction = "fiction";
                        break;
                    case 2:
                        fictionNonFiction = "nonfiction";
                        break;
                }
                break;

            case R.id.published_spn:
                // The chosen word travels with the picker's month and year in doFilter; position 0
                // clears it but still sends the date.
                switch (parent.getSelectedItemPosition()) {
                    case 0:
                        publishedBy = "";
                        break;
                    case 1:
                        publishedBy = "before";
                        break;
                    case 2:
                        publishedBy = "after";
                        break;
                }
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply_filter_btn:
                // Focus is cleared so that a value still being edited in the picker is committed
                // before it is read.
                datePicker.clearFocus();
                // DatePicker months are zero-based, so March reads 2 and is sent as "3".
                month = datePicker.getMonth() + 1;
                year = datePicker.getYear();
                doFilter();
                break;
        }
    }

    /**
     * Repeats every caller argument so the detail screen can rebuild its original query, then adds
     * the filter tokens. Month and year go as strings, and isFromFilter marks where the navigation
     * came from.
     */
    private void doFilter() {
        Bundle argument = new Bundle();
        argument.putBoolean("isFromSearch", isFromSearch);
        argument.putSerializable("browseMain", browseMain);
        argument.putString("gid", gid);
        argument.putString("gname", gname);
        argument.putSerializable("genres", genres);
        argument.putString("author", author);
        argument.putString("key", key);
        argument.putString("sort", sortBy);
        argument.putString("abr", abrUnabr);
        argument.putString("rating", rating);
        argument.putString("fictionNonFiction", fictionNonFiction);
        argument.putString("publishedBy", publishedBy);
        argument.putString("month", String.valueOf(month));
        argument.putString("year", String.valueOf(year));
        argument.putBoolean("isFromFilter", true);
        if (freeListType != null && !freeListType.isEmpty()) {
            argument.putString("freeListType", freeListType);
        }
        showFragment("BrowseDetailFragment", argument);

    }

    /**
     * Uses the same keys as doFilter but blank filter tokens, so the detail screen falls back to
     * its unfiltered query.
     */
    private void resetFilter() {

        Bundle argument = new Bundle();
        argument.putBoolean("isFromSearch", isFromSearch);
        argument.putSerializable("browseMain", browseMain);
        argument.putString("gid", gid);
        argument.putString("gname", gname);
        argument.putSerializable("genres", genres);
        argument.putString("author", author);
        argument.putString("key", key);
        argument.putString("sort", "");
        argument.putString("abr", "");
        argument.putString("rating", "");
        argument.putString("fictionNonFiction", "");
        argument.putString("publishedBy", "");
        argument.putString("month", String.valueOf(month));
        argument.putString("year", String.valueOf(year));
        argument.putBoolean("isFromFilter", true);
        if (freeListType != null && !freeListType.isEmpty()) {
            argument.putString("freeListType", freeListType);
        }
        showFragment("BrowseDetailFragment", argument);
    }
}

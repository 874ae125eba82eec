/*
 * Exercises the Browse tab under Robolectric against the catalog of the service that Host.call
 * reaches: section rows, See All choosers and book lists, search suggestions and results, the
 * filter screen, paging, and the book page with its sample player. Expected lists come either from
 * fixed titles or from calling the service with the request the app should make, so a test fails
 * when the app builds a different request. texts and row lay a list out tall enough to read every
 * row, and swipe sends real touch events while it holds the app's AsyncTasks.
 */
package com.lorderel.app;

import static com.lorderel.app.Host.click;
import static com.lorderel.app.Host.shown;
import static com.lorderel.app.Host.text;
import static com.lorderel.app.Host.view;
import static com.lorderel.app.Host.waitForShown;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorderel.app.model.BrowseBookModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Browse tab against the stand-in's catalog, and the paging, search and filter rules. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /**
     * The spinner ids in the order that filter takes its positions: sort, abridged, rating,
     * fiction and published.
     */
    private static final int[] FILTER_SPINNERS = {R.id.sort_by_spn, R.id.abridged_unabridged_spn, R.id.rating_spn,
            R.id.fiction_nonfiction_spn, R.id.published_spn};

    /**
     * Set by Host.start at the start of each test, and used by browseTab and by the string
     * lookups.
     */
    private HomeActivity home;

    @Test
    public void homeSectionsShowRowsOfBooksAndABookOpensItsPage() {
        home = Host.start();
        RecyclerView sections = sections();
        // Staff Picks has two books, so it is left out.
        assertEquals(Arrays.asList("New Releases", "Fiction", "Non-Fiction", "Free Audiobooks", "Children"),
                texts(sections, R.id.title_browse_tv));
        // The book at index 1 is opened each time. sections() is called again on each pass, which
        // also waits for the Browse screen to show after back.
        for (String section : new String[] {"Non-Fiction", "Children"}) {
            RecyclerView row = (RecyclerView) row(sections(), R.id.title_browse_tv, section).findViewById(R.id.row_recycler_view);
            View book = row.getChildAt(1);
            String title = ((TextView) book.findViewById(R.id.title_tv)).getText().toString();
            book.performClick();
            waitForShown(BrowseBookDescFragment.class);
            // The page fills from a request, so the wait ends when its title equals the title of
            // the tapped row.
            Host.waitFor(() -> text(R.id.browse_desc_title_tv).equals(title));
            back();
        }
    }

    @Test
    public void seeAllOpensTheChooserTheSubGenresAndTheirBooks() {
        home = Host.start();
        seeAll("New Releases");
        waitForShown(FictionNonFictionFragment.class);
        RecyclerView genres = (RecyclerView) view(R.id.generic_rv);
        // hdr_right_iv opens the chooser's search, and the typed text narrows the genres.
        click(R.id.hdr_right_iv);
        type("myst");
        // With "myst", only Mystery matches under Fiction; the Non Fiction section has no match,
        // so it gets the no-match row.
        assertEquals(Arrays.asList("Show All", "Fiction", "Mystery", "Non Fiction", "No matching genres found!"),
                texts(genres, R.id.title_tv));
        // hdr_right_tv closes the search, and the full list of 12 rows comes back.
        click(R.id.hdr_right_tv);
        assertEquals(12, genres.getAdapter().getItemCount());
        row(genres, R.id.title_tv, "Mystery").performClick();
        waitForShown(BrowseDetailFragment.class);
        // New releases leave out the book that is not out yet.
        assertEquals(Arrays.asList("A Tide of Small Lies", "The Lantern Room Affair", "The Clockmaker's Witness",
                "The Hound of the Baskervilles"), texts(books(), R.id.title_mylib_tv));
        back();
        back();

        // For Fiction, See All skips the chooser and lists the sub-genres in BrowseDetailFragment
        // itself.
        seeAll("Fiction");
        waitForShown(BrowseDetailFragment.class);
        assertEquals(Arrays.asList("Show All", "Mystery", "Science Fiction", "Romance", "Historical Fiction"),
                texts(books(), R.id.fiction_title_tv));
        row(books(), R.id.fiction_title_tv, "Science Fiction").performClick();
        // Picking a sub-genre replaces the list on the same screen; the wait holds until the
        // header title and the book rows have both arrived.
        Host.waitFor(() -> title().equals("Science Fiction") && books().getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Orbit of Quiet Stars", "The Salt Engine", "Meridian Drift", "The Time Machine"),
                texts(books(), R.id.title_mylib_tv));
        back();
        row(books(), R.id.fiction_title_tv, "Show All").performClick();
        // An instanceof check on the first item tells the book list apart from the genre list
        // shown before it.
        Host.waitFor(() -> title().equals("Fiction") && books().getAdapter().getItem(0) instanceof BrowseBookModel);
        // A first page holds 10 books.
        assertEquals(10, books().getAdapter().getCount());
    }

    @Test
    public void theNoMatchRowOfAChooserSearchOpensNothing() {
        home = Host.start();
        seeAll("New Releases");
        waitForShown(FictionNonFictionFragment.class);
        click(R.id.hdr_right_iv);
        type("myst");
        View noMatch = row((ViewGroup) view(R.id.generic_rv), R.id.title_tv, "No matching genres found!");
        // The no-match row shows no arrow, and a tap on it leaves the chooser shown.
        assertEquals(View.GONE, noMatch.findViewById(R.id.arrow_iv).getVisibility());
        noMatch.performClick();
        Host.idle();
        assertTrue(shown() instanceof FictionNonFictionFragment);
    }

    @Test
    public void theBookListPagesAtItsEndAndStopsAfterAShortPage() throws Exception {
        home = Host.start();
        seeAll("Fiction");
        waitForShown(BrowseDetailFragment.class);
        row(books(), R.id.fiction_title_tv, "Show All").performClick();
        Host.waitFor(() -> title().equals("Fiction") && books().getAdapter().getCount() == 10);
        ListView list = books();
        // A slow drag of 30 px does not reach the end of the list, so no next page is asked for.
        assertFalse("a short drag does not reach the end", swipe(list, false));
        assertTrue("the end of a full page asks for the next", flingToTheEnd(list));
        // The fling asked for page 2. Its request ran when swipe returned, so the count grows.
        Host.waitFor(() -> list.getAdapter().getCount() > 10);
        // One request for 30 rows fetches the whole genre, 16 books. The app's two pages are
        // therefore 10 and 6, and the list must show the same titles in the same order, with none
        // doubled.
        JSONArray all = Host.call("genres", "genreId", "fiction", "action", "showbooks", "rows", "30", "start", "0")
                .getJSONObject("response").getJSONArray("booksList");
        assertEquals(16, all.length());
        assertEquals(titles(all), texts(list, R.id.title_mylib_tv));
        // A new layout pass, with 50 ms for it to run, lets the list take in its new rows before
        // the last fling.
        list.requestLayout();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        // 6 is below the page size of 10, so the list treats the page as the last and shows no
        // loader.
        assertFalse("a page of six was the last", flingToTheEnd(list));
    }

    @Test
    public void freeListsOpenTheirBooksAndASinglePublicListOpensStraightAway() {
        home = Host.start();
        seeAll("Free Audiobooks");
        waitForShown(BrowseDetailFragment.class);
        // See All on Free Audiobooks lists the free lists themselves.
        assertEquals(Arrays.asList("Public Domain Classics", "Free for Kids"), texts(books(), R.id.fiction_title_tv));
        row(books(), R.id.fiction_title_tv, "Free for Kids").performClick();
        waitForShown(FictionNonFictionFragment.class);
        // A chooser of one section says so when its search finds nothing.
        click(R.id.hdr_right_iv);
        type("zzz");
        // Even a chooser with a single section shows the no-match row under it.
        assertEquals(Arrays.asList("Show All", "Fiction", "No matching genres found!"),
                texts((ViewGroup) view(R.id.generic_rv), R.id.title_tv));
        click(R.id.hdr_right_tv);
        row((ViewGroup) view(R.id.generic_rv), R.id.title_tv, "Show All").performClick();
        waitForShown(BrowseDetailFragment.class);
        assertEquals(Arrays.asList("Pip and the Paper Boat", "The Velveteen Rabbit"), texts(books(), R.id.title_mylib_tv));
        // A free list offers books the app rents free.
        for (int i = 0; i < books().getAdapter().getCount(); i++) {
            // isFree on each model shows that every book of this list rents free.
            assertTrue(((BrowseBookModel) books().getAdapter().getItem(i)).isFree());
        }
        back();
        back();
        back();
        // The section's "See All" lists the free lists again.
        seeAll("Free Audiobooks");
        waitForShown(BrowseDetailFragment.class);
        row(books(), R.id.fiction_title_tv, "Public Domain Classics").performClick();
        waitForShown(FictionNonFictionFragment.class);
        row((ViewGroup) view(R.id.generic_rv), R.id.title_tv, "Self-Help").performClick();
        waitForShown(BrowseDetailFragment.class);
        assertEquals(Collections.singletonList("Walden"), texts(books(), R.id.title_mylib_tv));
        // Public-domain rows leave out the narrator and the date.
        assertEquals(View.GONE, books().getChildAt(0).findViewById(R.id.narrator_tr).getVisibility());
        back();
        back();
        back();
        waitForShown(BrowseFragment.class);

        // With one list, and that the public-domain one, the free section opens it straight away.
        Host.call("standin_set_free_lists", "lists", "public");
        try {
            seeAll("Free Audiobooks");
            waitForShown(FictionNonFictionFragment.class);
            // With the free-lists screen skipped, the back stack holds 2 entries when the chooser
            // shows; the assertion's message says what a different count means.
            assertEquals("the free lists screen opened the chooser", 2,
                    home.getSupportFragmentManager().getBackStackEntryCount());
            row((ViewGroup) view(R.id.generic_rv), R.id.title_tv, "Show All").performClick();
            waitForShown(BrowseDetailFragment.class);
            // The public list's Show All has 5 books, all on one page.
            assertEquals(5, books().getAdapter().getCount());
            back();
            waitForShown(FictionNonFictionFragment.class);
            back();
            waitForShown(BrowseFragment.class);
        } finally {
            Host.call("standin_set_free_lists", "lists", "");
        }
    }

    @Test
    public void searchSuggestsAuthorsAndTitlesAndOpensTheirResults() {
        home = Host.start();
        sections();
        click(R.id.hdr_right_iv);
        waitForShown(BrowseSearchFragment.class);
        ListView suggestions = (ListView) view(R.id.browse_search_lv);
        type("mo");
        // Suggestions come from a request, so the test waits for them.
        Host.waitFor(() -> suggestions.getAdapter().getCount() > 0);
        List<String> shown = texts(suggestions, R.id.fiction_title_tv);
        // Only the set of suggestions is checked, not their order, so the list is sorted first.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Author: Molly Brandt", "Moon Soup", "Ten Minute Mornings"), shown);

        row(suggestions, R.id.fiction_title_tv, "Author: Molly Brandt").performClick();
        Host.waitFor(() -> title().equals("Results"));
        assertEquals(Arrays.asList("Pip and the Paper Boat", "The Dragon Who Hated Naps"), texts(books(), R.id.title_mylib_tv));
        back();
        waitForShown(BrowseSearchFragment.class);
        // The search box gets its text back and suggests again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        ListView again = (ListView) view(R.id.browse_search_lv);
        // After back, the search page puts its text back in the box and asks for suggestions
        // again. The 400 ms idle above gives delayed work the same time that type() does, and the
        // same three suggestions must come back.
        Host.waitFor(() -> again.getAdapter().getCount() == 3);
        row(again, R.id.fiction_title_tv, "Ten Minute Mornings").performClick();
        Host.waitFor(() -> title().equals("Results"));
        assertEquals(Collections.singletonList("Ten Minute Mornings"), texts(books(), R.id.title_mylib_tv));
        back();

        waitForShown(BrowseSearchFragment.class);
        type("harbor");
        ((EditText) view(R.id.hdr_search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor(() -> title().equals("Results"));
        assertEquals(Arrays.asList("The Lantern Room Affair", "A Tide of Small Lies", "Beneath the Lighthouse"),
                texts(books(), R.id.title_mylib_tv));

        back();
        waitForShown(BrowseSearchFragment.class);
        type("ma");
        ((EditText) view(R.id.hdr_search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "ma" finds more than one page, so a fling must load a second page.
        Host.waitFor(() -> title().equals("Results") && books().getAdapter().getCount() == 10);
        assertTrue(flingToTheEnd(books()));
        Host.waitFor(() -> books().getAdapter().getCount() > 10);
        // Returning from a book must keep both pages and load neither again.
        openABookAndBack();
    }

    @Test
    public void aSearchThatFindsNothingShowsTheEmptyViews() {
        home = Host.start();
        sections();
        click(R.id.hdr_right_iv);
        waitForShown(BrowseSearchFragment.class);
        type("zyx");
        TextView empty = (TextView) view(R.id.search_empty_tv);
        // Text that finds nothing shows "No Results Available" in the empty view.
        Host.waitFor(() -> empty.getText().toString().equals("No Results Available"));
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Clearing the box puts back the screen's default empty text.
        type("");
        assertEquals(home.getString(R.string.search_empty_view), empty.getText().toString());

        type("zyx");
        ((EditText) view(R.id.hdr_search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor(() -> title().equals("Results"));
        // Results for a search with no hits show the list's empty view.
        assertEquals(View.VISIBLE, view(R.id.empty_list_tv).getVisibility());
    }

    @Test
    public void filterAppliesResetsAndCancels() {
        home = Host.start();
        seeAll("Fiction");
        waitForShown(BrowseDetailFragment.class);
        row(books(), R.id.fiction_title_tv, "Mystery").performClick();
        Host.waitFor(() -> title().equals("Mystery") && books().getAdapter().getCount() > 0);
        List<String> mysteries = texts(books(), R.id.title_mylib_tv);
        // The Mystery sub-genre has 5 books, the list that the reset below must give back.
        assertEquals(5, mysteries.size());

        // Sort position 6 with rating position 1, which the next test maps to "rating_average
        // desc" and r 4, leaves three of the five books.
        filter(6, 0, 1, 0, 0);
        assertEquals("Filtered Results", title());
        assertEquals(Arrays.asList("The Hound of the Baskervilles", "The Lantern Room Affair", "A Tide of Small Lies"),
                texts(books(), R.id.title_mylib_tv));
        click(R.id.hdr_extra_right_iv);
        waitForShown(FilterFragment.class);
        // hdr_right_tv on the filter screen resets it. The result keeps the "Filtered Results"
        // title but shows all five books again, in the order of the unfiltered list.
        click(R.id.hdr_right_tv);
        Host.waitFor(() -> title().equals("Filtered Results") && books().getAdapter().getCount() == 5);
        assertEquals(mysteries, texts(books(), R.id.title_mylib_tv));
        click(R.id.hdr_extra_right_iv);
        waitForShown(FilterFragment.class);
        // hdr_left_tv cancels, and the app returns to the list, which still holds 5 books.
        click(R.id.hdr_left_tv);
        waitForShown(BrowseDetailFragment.class);
        assertEquals(5, books().getAdapter().getCount());

        // A public-domain list sorts by title, author or rating.
        browseTab();
        seeAll("Free Audiobooks");
        row(books(), R.id.fiction_title_tv, "Public Domain Classics").performClick();
        waitForShown(FictionNonFictionFragment.class);
        row((ViewGroup) view(R.id.generic_rv), R.id.title_tv, "Show All").performClick();
        waitForShown(BrowseDetailFragment.class);
        // Here books() only waits for the list to fill before the filter is opened.
        books();
        filter(1, 0, 0, 0, 0);
        assertEquals(Arrays.asList("The Hound of the Baskervilles", "The Time Machine", "Walden", "Pride and Prejudice",
                "The Velveteen Rabbit"), texts(books(), R.id.title_mylib_tv));

        browseTab();
        seeAll("New Releases");
        waitForShown(FictionNonFictionFragment.class);
        row((ViewGroup) view(R.id.generic_rv), R.id.title_tv, "Show All").performClick();
        waitForShown(BrowseDetailFragment.class);
        books();
        // A filtered New Releases list must still page, and must keep its pages after a book is
        // opened.
        filter(1, 0, 0, 0, 0);
        assertTrue(flingToTheEnd(books()));
        Host.waitFor(() -> books().getAdapter().getCount() > 10);
        openABookAndBack();
    }

    @Test
    public void filterChoicesBecomeTheRequestsFilterAndSort() throws Exception {
        // Row i of choices holds the spinner positions, and row i of params the request parameters
        // they must produce. Read together, sort positions 1 to 6 give price asc, price desc,
        // pubdate desc, pubdate asc, rating_average asc and rating_average desc, and rating
        // positions 1, 2 and 3 give r 4, 3 and 2.
        int[][] choices = {{1, 0, 1, 0, 0}, {2, 2, 0, 0, 0}, {3, 0, 0, 2, 0}, {4, 1, 3, 0, 0}, {5, 0, 0, 1, 1}, {6, 0, 2, 0, 2}};
        // Abridged position 1 gives UBR and 2 gives ABR; published position 1 gives before and 2
        // gives after. py and pm come from the date that filter sets with updateDate, whose month
        // 5 is counted from zero and so appears as 6.
        String[][] params = {{"sort", "price asc", "r", "4"}, {"sort", "price desc", "abr", "ABR"},
                {"sort", "pubdate desc", "fg", "nonfiction"}, {"sort", "pubdate asc", "abr", "UBR", "r", "2"},
                {"sort", "rating_average asc", "fg", "fiction", "pt", "before", "py", "2024", "pm", "6"},
                {"sort", "rating_average desc", "r", "3", "pt", "after", "py", "2024", "pm", "6"}};
        home = Host.start();
        seeAll("New Releases");
        waitForShown(FictionNonFictionFragment.class);
        row((ViewGroup) view(R.id.generic_rv), R.id.title_tv, "Show All").performClick();
        waitForShown(BrowseDetailFragment.class);
        books();
        for (int i = 0; i < choices.length; i++) {
            // The base of the request the app should send for the first page of New Releases. The
            // test sends it to the service itself and compares those titles with the ones the app
            // shows.
            List<String> request = new ArrayList<>(Arrays.asList("genreId", "new", "rows", "10", "start", "0"));
            request.addAll(Arrays.asList(params[i]));
            List<String> expected = titles(Host.call("genres", request.toArray(new String[0]))
                    .getJSONObject("response").getJSONArray("booksList"));
            // Each round opens the filter again from the list the last round left, and the
            // assertion's message names the parameters being checked.
            filter(choices[i]);
            assertEquals(Arrays.toString(params[i]), expected, texts(books(), R.id.title_mylib_tv));
        }

        // Search results are filtered through the search page, with the searched key.
        click(R.id.hdr_right_iv);
        waitForShown(BrowseSearchFragment.class);
        type("the");
        ((EditText) view(R.id.hdr_search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor(() -> title().equals("Results"));
        books();
        filter(3, 0, 0, 2, 0);
        // The expected titles come from a search call with key k and the sort and fg that sort
        // position 3 and fiction position 2 give in the table above.
        assertEquals(titles(Host.call("search", "k", "the", "rows", "10", "start", "0", "sort", "pubdate desc",
                "fg", "nonfiction").getJSONObject("response").getJSONArray("booksList")), texts(books(), R.id.title_mylib_tv));
    }

    @Test
    public void bookPageShowsTheBookAndPlaysAndStopsItsSample() {
        home = Host.start();
        RecyclerView row = (RecyclerView) row(sections(), R.id.title_browse_tv, "Fiction").findViewById(R.id.row_recycler_view);
        row(row, R.id.title_tv, "A Tide of Small Lies").performClick();
        waitForShown(BrowseBookDescFragment.class);
        Host.waitFor(() -> text(R.id.browse_desc_title_tv).length() > 0);
        // The fields in screen order; the unabridged and abridged lines both show the loan length.
        assertEquals(Arrays.asList("A Tide of Small Lies", "Maud Ellery", "Simon Hale", "January 20, 2025", "Quayside Audio",
                "Mystery", "Harbor Town Mysteries #2", "21 days", "21 days", "Rent: $4.99"),
                Arrays.asList(text(R.id.browse_desc_title_tv), text(R.id.browse_desc_author_tv),
                        text(R.id.browse_desc_narrator_tv), text(R.id.browse_desc_pub_date_tv),
                        text(R.id.browse_desc_publisher_tv), text(R.id.browse_desc_genre_tv),
                        text(R.id.browse_desc_series_tv), text(R.id.browse_desc_unabridged_tv),
                        text(R.id.browse_desc_abridged_tv), text(R.id.browse_desc_buy_unabr_tv)));
        assertTrue(text(R.id.browse_desc_synopsis_tv).startsWith("Three witnesses, three boats"));
        // getCreatedFromResId tells which drawable resource the rating image came from: four stars
        // for this book.
        assertEquals(R.drawable.rating_four_star,
                shadowOf(((ImageView) view(R.id.browse_desc_rating_iv)).getDrawable()).getCreatedFromResId());
        Host.waitFor(() -> ((ImageView) view(R.id.browse_desc_book_iv)).getDrawable() != null);
        // The jacket is loaded through Universal Image Loader, so its URL must now have a bitmap
        // in the loader's memory cache.
        assertFalse(MemoryCacheUtils.findCachedBitmapsForImageUri(
                "https://cdn.app-service.example/jackets/jackets/large/0/2/8/9781500000028.jpg",
                ImageLoader.getInstance().getMemoryCache()).isEmpty());

        Button sample = (Button) view(R.id.play_sample_btn);
        assertEquals("Play Sample", sample.getText().toString());
        // The button text toggles on each tap, and after 500 ms of play a tap stops the sample.
        sample.performClick();
        assertEquals("Stop Sample", sample.getText().toString());
        Host.pass(500);
        sample.performClick();
        assertEquals("Play Sample", sample.getText().toString());
        sample.performClick();
        assertEquals("Stop Sample", sample.getText().toString());
        // Idling past the sample's length, MEDIA_DURATION_MS plus a second, lets the sample finish
        // and the button turn back by itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION_MS + 1000));
        assertEquals("the sample ended", "Play Sample", sample.getText().toString());
        // A sample that has ended can be started again.
        sample.performClick();
        assertEquals("Stop Sample", sample.getText().toString());

        // A free book from a list: no narrator, date or publisher.
        back();
        seeAll("Free Audiobooks");
        row(books(), R.id.fiction_title_tv, "Public Domain Classics").performClick();
        waitForShown(FictionNonFictionFragment.class);
        row((ViewGroup) view(R.id.generic_rv), R.id.title_tv, "Show All").performClick();
        waitForShown(BrowseDetailFragment.class);
        row(books(), R.id.title_mylib_tv, "Walden").performClick();
        waitForShown(BrowseBookDescFragment.class);
        assertEquals("Walden", text(R.id.browse_desc_title_tv));
        assertEquals(View.GONE, view(R.id.browse_desc_narrator_tv).getVisibility());
        // A free book is priced at zero.
        assertEquals("Rent: $0.00", text(R.id.browse_desc_buy_unabr_tv));
        Button freeSample = (Button) view(R.id.play_sample_btn);
        freeSample.performClick();
        Host.pass(500);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION_MS + 1000));
        assertEquals("Play Sample", freeSample.getText().toString());
    }

    @Test
    public void theSamplePlaysAgainAfterTheRentScreen() {
        // Signed in, so the rent button opens billing instead of the sign-in page.
        Host.signedIn();
        home = Host.start();
        RecyclerView row = (RecyclerView) row(sections(), R.id.title_browse_tv, "Fiction").findViewById(R.id.row_recycler_view);
        row(row, R.id.title_tv, "A Tide of Small Lies").performClick();
        waitForShown(BrowseBookDescFragment.class);
        Host.waitFor(() -> text(R.id.browse_desc_title_tv).length() > 0);
        click(R.id.play_sample_btn);
        Host.pass(500);
        click(R.id.browse_desc_buy_unabr_btn);
        waitForShown(BillingInfoFragment.class);
        back();
        waitForShown(BrowseBookDescFragment.class);
        Button sample = (Button) view(R.id.play_sample_btn);
        // Back from billing, the button reads Play Sample, and a tap must start the sample again
        // and let it run to its end.
        assertEquals("Play Sample", sample.getText().toString());
        sample.performClick();
        assertEquals("Stop Sample", sample.getText().toString());
        Host.pass(500);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION_MS + 1000));
        assertEquals("the sample ended", "Play Sample", sample.getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    private String title() {
        return text(R.id.hdr_title_tv);
    }

    private void back() {
        // On these screens the header's left image is the back action.
        click(R.id.hdr_left_iv);
    }

    /** Opens the list's first book and goes back: the list keeps the pages it had, none twice. */
    private void openABookAndBack() {
        // The row count before opening the book; after back and a second of Host time, the count
        // must be the same.
        int rows = books().getAdapter().getCount();
        books().getChildAt(0).performClick();
        waitForShown(BrowseBookDescFragment.class);
        back();
        waitForShown(BrowseDetailFragment.class);
        Host.pass(1000);
        assertEquals(rows, books().getAdapter().getCount());
    }

    private void browseTab() {
        home.findViewById(R.id.browse_tab).performClick();
        // Host.idle lets the tab switch run.
        Host.idle();
    }

    private RecyclerView sections() {
        waitForShown(BrowseFragment.class);
        RecyclerView sections = (RecyclerView) view(R.id.browse_rv);
        // Sections come from a request; this waits for them and also serves as the wait for the
        // Browse screen.
        Host.waitFor(() -> sections.getAdapter() != null && sections.getAdapter().getItemCount() > 0);
        return sections;
    }

    private void seeAll(String section) {
        row(sections(), R.id.title_browse_tv, section).findViewById(R.id.see_all_tv).performClick();
        // idle lets the new screen's transaction run.
        Host.idle();
    }

    private ListView books() {
        ListView list = (ListView) view(R.id.browse_detail_lv);
        // Calling books() is also a wait until the list has rows.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Lays the list out tall enough for every row, then reads the text view of each. */
    private List<String> texts(ViewGroup list, int textId) {
        // An exact 1080 by 20000 px measure and layout make the list create child views for rows
        // beyond the screen, so reading child i reads the row laid out at that place.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    private View row(ViewGroup list, int textId, String text) {
        // The same layout as in texts is used, so the index found is the index of the child to
        // return.
        int i = texts(list, textId).indexOf(text);
        assertTrue("no row " + text, i >= 0);
        return list.getChildAt(i);
    }

    private static List<String> titles(JSONArray books) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < books.length(); i++) {
            // The service's book objects carry their title under "title".
            out.add(books.getJSONObject(i).getString("title"));
        }
        return out;
    }

    private void type(String text) {
        ((EditText) view(R.id.hdr_search_et)).setText(text);
        // 400 ms on the main looper lets delayed work started by the text change run, and
        // Host.idle then finishes whatever that work started.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        Host.idle();
    }

    /** Opens the filter, picks each spinner's position (the date June 2024), applies it and waits for the results. */
    private void filter(int... positions) {
        click(R.id.hdr_extra_right_iv);
        waitForShown(FilterFragment.class);
        for (int i = 0; i < positions.length; i++) {
            ((Spinner) view(FILTER_SPINNERS[i])).setSelection(positions[i]);
            Host.idle();
        }
        ((DatePicker) view(R.id.date_picker)).updateDate(2024, 5, 15);
        click(R.id.apply_filter_btn);
        // Waits until the list screen is back under the "Filtered Results" title with an adapter,
        // and books() then waits for rows.
        Host.waitFor(() -> shown() instanceof BrowseDetailFragment && title().equals("Filtered Results")
                && ((ListView) view(R.id.browse_detail_lv)).getAdapter() != null);
        books();
    }

    /** Flings the list up until its last row shows; returns whether it asked for a next page. */
    private boolean flingToTheEnd(ListView list) {
        // At most 10 flings. Each one either triggers a load, or ends the loop once the last row
        // shows without one.
        for (int i = 0; i < 10; i++) {
            if (swipe(list, true)) {
                return true;
            }
            // The last adapter row showing without a loader means the list had nothing more to ask
            // for.
            if (list.getLastVisiblePosition() == list.getAdapter().getCount() - 1) {
                return false;
            }
        }
        return false;
    }

    /**
     * A finger's swipe up the list, fast (a fling) or slow, until the list is at rest again, while
     * the app's requests wait. Returns whether the list asked for a next page (its loader shows).
     */
    private boolean swipe(View list, boolean fling) {
        // The paused executor holds the app's AsyncTasks, so a next-page request can't finish and
        // hide the loader before it is checked below.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        try {
            long down = SystemClock.uptimeMillis();
            int x = list.getWidth() / 2;
            // The touch starts 10 px above the bottom of the list and moves up in six steps.
            int y = list.getHeight() - 10;
            // A fling moves y/6 every 10 ms and reaches the top with the sixth event: on a 1000 px
            // list, y is 990 and each step 165. A slow drag moves 5 px every 200 ms, 30 px in all.
            int step = fling ? y / 6 : 5;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 6; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(fling ? 10 : 200));
                list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                        i < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y - i * step, 0));
            }
            // Forty idles of 100 ms give the list 4 s of looper time to come to rest.
            for (int k = 0; k < 40; k++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // The loader row shows only while a next page is awaited.
            return view(R.id.bottom_loader_ll).getVisibility() == View.VISIBLE;
        } finally {
            // The executor is reset even when an assertion fails, and the held requests run
            // afterwards, so the awaited page still arrives.
            ShadowPausedAsyncTask.overrideExecutor(null);
            requests.runAll();
        }
    }
}

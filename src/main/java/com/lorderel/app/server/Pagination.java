/*
 * Tracks the start offset, page size and search text for paged library requests, returning them as
 * strings for the post body. A change of search text resets the offset to 0, and nextPage advances
 * it by 10. setPage records how many items came back, so hasNextPage can tell whether the last
 * page was full.
 */
package com.lorderel.app.server;

import java.util.List;

public class Pagination {
  private final int DEFAULT_PAGE = 0;
  private final int PAGE_SIZE = 10;
  private int start;
  private int rows;
  private int receivedItems = 0;
  private String search = "";
  private boolean searchTextChanged = false;

  public Pagination() {
    resetPaginationData();
  }

  /**
   * Setting the same text again keeps the current offset and only clears the changed flag.
   */
  public void setSearch(String searchText) {
    if (!this.search.equals(searchText)) {
      this.search = searchText;
      this.searchTextChanged = true;
      resetPaginationData();
    } else {
      this.searchTextChanged = false;
    }
  }

  public boolean isSearchTextChanged() {
    return searchTextChanged;
  }

  private void resetPaginationData() {
    this.start = DEFAULT_PAGE;
    this.rows = PAGE_SIZE;
    this.receivedItems = 0;
  }

  public void nextPage() {
    start = start + PAGE_SIZE;
  }

  public String getSearch() {
    return search;
  }

  public String getStart() {
    return Integer.toString(start);
  }

  public String getRows() {
    return Integer.toString(rows);
  }

  public void setPage(List list) {
    receivedItems = list == null ? 0 : list.size();
  }

  /**
   * A full page of 10 suggests more may follow. A reply of 7 items returns false, while exactly 10
   * returns true even if nothing is left.
   */
  public boolean hasNextPage() {
    return receivedItems >= PAGE_SIZE;
  }

  public boolean isFirstPage() {
    return true;
  }

  @Override
  public String toString() {
    return "Pagination{" +
        "search='" + search + '\'' +
        ", start=" + start +
        ", rows=" + rows +
        '}';
  }
}

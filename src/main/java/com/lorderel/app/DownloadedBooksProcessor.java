/*
 * Sets each book's downloaded and downloading flags from local status data, then prunes expired
 * books. updateDownloadStatus chains two asynchronous lookups, downloaded first and then
 * downloading, and only inside the second callback does it hold both maps needed to set the flags.
 * It then runs deleteExpiredBooks, which deletes the stored status rows of expired entries and
 * removes those books from the same list. The caller's list is changed in place and handed back
 * through ProcessorListener.
 */
package com.lorderel.app;

import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadedBooksProcessor {
    public interface DeleteListener{
        public void onDelete(String[] ids, List<LibraryModel> expiredLibraryModels, long result);
    }

    public interface ProcessorListener{
        public void onProcess(List<LibraryModel> libraryModels);
    }

    /**
     * If libraryModels is null, neither the flag pass nor the listener runs.
     */
    public static void updateDownloadStatus(final User user, final List<LibraryModel> libraryModels,
                                            final ProcessorListener listener){

        UserBookStatusData userBookStatusData = new UserBookStatusData(
                new UserBookStatusData.UserBookDownloadedListener() {
                    @Override
                    public void onUserBookDownloaded(final Map<LibraryModel, Boolean> userBookDownloaded) {
                        UserBookStatusData userBookStatusData = new UserBookStatusData(
                                new UserBookStatusData.UserBookDownloadingListener() {
                                    @Override
                                    public void onUserBookDownloading(Map<LibraryModel, Boolean> userBookDownloading) {
                                        if (libraryModels != null) {
                                            for (LibraryModel libraryModel : libraryModels) {
                                                // Downloaded takes precedence over downloading: a
                                                // book marked true in both maps ends up downloaded
                                                // only. A book absent from both maps, or mapped to
                                                // false, gets both flags cleared.
                                                if (userBookDownloaded.containsKey(libraryModel) && userBookDownloaded.get(libraryModel)) {
                                                    libraryModel.isBookDownloaded = true;
                                                    libraryModel.isDownloading = false;
                                                } else if (userBookDownloading.containsKey(libraryModel) && userBookDownloading.get(libraryModel)) {
                                                    libraryModel.isBookDownloaded = false;
                                                    libraryModel.isDownloading = true;
                                                } else {
                                                    libraryModel.isBookDownloaded = false;
                                                    libraryModel.isDownloading = false;
                                                }
                                            }

                                            // isLenderApp returns true, so this branch runs and
                                            // the listener fires only after the expiry pass has
                                            // finished.
                                            if (Config.isLenderApp()) {
                                                deleteExpiredBooks(libraryModels, new DeleteListener() {
                                                    @Override
                                                    public void onDelete(String[] ids, List<LibraryModel> expiredLibraryModels,
                                                                         long result) {
                                                        if (listener != null)
                                                            listener.onProcess(libraryModels);
                                                    }
                                                });
                                            } else {
                                                if (listener != null)
                                                    listener.onProcess(libraryModels);
                                            }
                                        }
                                    }
                                });
                        userBookStatusData.isBookDownloading(user.id, libraryModels);
                    }
                });

        userBookStatusData.isBookDownloaded(user.id, libraryModels);
    }

    /**
     * Collects every expired book and the distinct positive database ids among them. For expired
     * books with dbIds 7, 7, 0 and 12, the ids are "7" and "12". Books with no stored row still
     * count as expired.
     */
    public static void deleteExpiredBooks(final List<LibraryModel> libraryModels,
                                          final DeleteListener listener){
        final List<Integer> expiredIds = new ArrayList<>();
        final List<LibraryModel> expiredLibraryModels = new ArrayList<>();

        for (LibraryModel libraryModel : libraryModels) {
            if (libraryModel.isExpired()) {
                expiredLibraryModels.add(libraryModel);
                if (libraryModel.dbId > 0 && !expiredIds.contains(libraryModel.dbId))
                    expiredIds.add(libraryModel.dbId);
            }
        }

        if (expiredIds.size() > 0){
            final String[] ids = new String[expiredIds.size()];
            for (int i=0; i<ids.length; i++)
                ids[i] = Integer.toString(expiredIds.get(i));

            UserBookStatusData userBookStatusData = new UserBookStatusData(new UserBookStatusData.UserBookStatusDeleteListener() {
                @Override
                public void onUserBookStatusDelete(long result) {
                    // The list is pruned only when the delete reports a positive result; otherwise
                    // the expired books stay, and the listener still receives the result.
                    if(result > 0){
                        libraryModels.removeAll(expiredLibraryModels);
                    }

                    if(listener != null){
                        listener.onDelete(ids, expiredLibraryModels, result);
                    }
                }
            });

            userBookStatusData.deleteBookStatus(ids, expiredLibraryModels);
        }else{
            // With no stored ids there is nothing to delete, so the expired books are removed
            // straight away and 0 is reported. This removal happens only when a listener is given.
            if(listener != null){
                libraryModels.removeAll(expiredLibraryModels);
                listener.onDelete(new String[0], expiredLibraryModels, 0);
            }
        }
    }
}

/*
 * Gives the gallery pager one new GalleryDetailFragment per list entry, and the page count is the
 * list size. The list constructor uses BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the current
 * page reaches the resumed state.
 */
package de.welrilin.dpamobil.gallery;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class GalleryDetailPagerAdapter extends FragmentPagerAdapter {

    private List<ParcelableImageModel> data = Collections.emptyList();

    public GalleryDetailPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    public GalleryDetailPagerAdapter(FragmentManager fragmentManager, List<ParcelableImageModel> data) {
        this(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.data = data;
    }

    public List<ParcelableImageModel> getData() {
        return data;
    }

    public void setData(List<ParcelableImageModel> data) {
        this.data = data;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for positions with no existing fragment, and the
        // index becomes the fragment's position.
        return GalleryDetailFragment.newInstance(position, getData().get(position));
    }

    @Override
    public int getCount() {
        return getData().size();
    }

}

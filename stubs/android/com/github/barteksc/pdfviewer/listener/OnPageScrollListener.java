// Stand-in for android-pdf-viewer's OnPageScrollListener (its renderer needs device-only native pdfium).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageScrollListener {
    /** positionOffset runs from 0 at the first page to 1 at the last. */
    void onPageScrolled(int page, float positionOffset);
}

// Stand-in for android-pdf-viewer's OnLoadCompleteListener (its renderer needs device-only native pdfium).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}

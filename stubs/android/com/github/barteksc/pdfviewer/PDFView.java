// Stand-in for android-pdf-viewer's PDFView (its renderer needs device-only native pdfium): counts the file's pages and reports loading and scrolling; it renders nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.exception.FileNotFoundException;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pages are the "/Type /Page" objects of the file (not "/Pages"), so a PDF whose page objects
 * sit in compressed object streams counts none. {@link #jumpTo(int)} scrolls to a page.
 */
public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private int pageCount;
    private int currentPage;
    private OnPageScrollListener onPageScrollListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Scrolls to the page (kept within the document) and tells the scroll listener. */
    public void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        if (onPageScrollListener != null) {
            onPageScrollListener.onPageScrolled(currentPage, pageCount == 1 ? 0f : currentPage / (float) (pageCount - 1));
        }
    }

    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageScrollListener onPageScrollListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            onPageScrollListener = listener;
            return this;
        }

        public void load() {
            if (!file.exists()) {
                throw new FileNotFoundException(file.getAbsolutePath() + " does not exist", null);
            }
            PDFView.this.onPageScrollListener = onPageScrollListener;
            pageCount = 0;
            currentPage = 0;
            String text;
            try {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                Log.e("PDFView", "load pdf error", e);
                return;
            }
            Matcher m = PAGE.matcher(text);
            while (m.find()) {
                pageCount++;
            }
            // Showing the first page reports the scroll position, as the library's first layout does.
            jumpTo(0);
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
        }
    }
}

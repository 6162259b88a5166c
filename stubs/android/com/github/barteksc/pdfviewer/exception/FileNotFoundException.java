// Stand-in for android-pdf-viewer's FileNotFoundException (its renderer needs device-only native pdfium): thrown when the PDF file is missing.
package com.github.barteksc.pdfviewer.exception;

public class FileNotFoundException extends RuntimeException {
    public FileNotFoundException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}

/*
 * Stand-in for the PDF viewer library's error listener (the real library is not served).
 */
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when a document cannot be opened or drawn.
 */
public interface OnErrorListener {
    void onError(Throwable t);
}

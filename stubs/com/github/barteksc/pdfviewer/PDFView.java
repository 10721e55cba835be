/*
 * Stand-in for the PDF viewer library's view (the real library is not served). It hands the
 * reading and drawing of the page on to Apache PDFBox and shows the result as a bitmap.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Shows one page of a PDF from the app's assets, scaled to fit the view.
 */
public class PDFView extends View {
    private Bitmap page;
    private final Rect dst = new Rect();

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    /** The page drawn, or null before a load has finished. */
    public Bitmap getPage() {
        return page;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (page == null) {
            return;
        }
        float scale = Math.min((float) getWidth() / page.getWidth(), (float) getHeight() / page.getHeight());
        int w = (int) (page.getWidth() * scale);
        int h = (int) (page.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        dst.set(left, 0, left + w, h);
        canvas.drawBitmap(page, null, dst, null);
    }

    /**
     * Options for one load. Only the default page, the password and the error listener change
     * what is shown; the others are kept for the callers' sake.
     */
    public class Configurator {
        private final String assetName;
        private int defaultPage = 0;
        private String password;
        private OnErrorListener onErrorListener;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator scrollHandle(Object scrollHandle) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        /**
         * Reads and renders the page on a worker thread; the bitmap, or the error, reaches the
         * main thread afterwards.
         */
        public void load() {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap bitmap = render();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                page = bitmap;
                                invalidate();
                            }
                        });
                    } catch (final Throwable t) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onErrorListener != null) {
                                    onErrorListener.onError(t);
                                }
                            }
                        });
                    }
                }
            }, "PDFView-load").start();
        }

        private Bitmap render() throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = getContext().getAssets().open(assetName);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            PDDocument doc = Loader.loadPDF(out.toByteArray(), password);
            try {
                BufferedImage image = new PDFRenderer(doc).renderImage(defaultPage);
                int w = image.getWidth();
                int h = image.getHeight();
                int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
                return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            } finally {
                doc.close();
            }
        }
    }
}

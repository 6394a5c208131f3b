/*
 * STAND-IN, NOT THE REAL LIBRARY: com.github.barteksc:android-pdf-viewer is not served by any
 * registry, so this plain view replaces its PDFView. It renders nothing; load() shows the name of
 * the file it would render and keeps the File so tests can read it.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;

/**
 * The library's PDFView extends RelativeLayout, not TextView.
 */
public class PDFView extends TextView {
    private File file;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The file given to the last load(), or null before any load. */
    public File getFile() {
        return file;
    }

    public class Configurator {
        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        public void load() {
            PDFView.this.file = file;
            setText(file.getName());
        }
    }
}

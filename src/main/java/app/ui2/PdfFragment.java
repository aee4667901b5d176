/*
 * Content fragment that opens a named PDF in the bundled pdf.js viewer. newInstance stores the
 * name under "pdf-filename". reloadContent looks that name up among the app's PDFs, and if it is
 * found, points the viewer at the document's path.
 */
package app.ui2;

import android.os.Bundle;

import app.pdf.PdfDocument;

public class PdfFragment extends ContentFragment {

    public static PdfFragment newInstance(String name) {
        PdfFragment fragment = new PdfFragment();
        Bundle args = new Bundle();
        args.putString("pdf-filename", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getDefaultTab() {
        return 8;
    }

    @Override
    protected void reloadContent() {
        Bundle args = getArguments();
        if (args != null) {
            String name = args.getString("pdf-filename");
            PdfDocument pdf = getAppComponent().getPdfs().find(name);
            if (pdf != null) {
                String path = pdf.getPath(true);
                // Only spaces are encoded, as %20, so the path stays one query value; other
                // characters are left as they are.
                path = path.replaceAll(" ", "%20");
                getWebView().stopLoading();
                // The path is relative to the viewer page, which is why it is prefixed with ../../
                // to climb out of pdfjs/web.
                getWebView().loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=../../" + path);
            }
        }
    }
}

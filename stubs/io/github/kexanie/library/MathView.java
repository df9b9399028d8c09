// Stand-in for the MathView library (io.github.kexanie.library), which no registry serves and whose
// TeX typesetting is a renderer: a WebView that loads a plain page holding the TeX it is given.
package io.github.kexanie.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MathView extends WebView {
    private String text = "";

    public MathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        this.text = text;
        loadDataWithBaseURL(null, "<html><body>" + text.replace("&", "&amp;").replace("<", "&lt;")
                + "</body></html>", "text/html", "utf-8", null);
    }

    public String getText() {
        return text;
    }

    /**
     * Ignored; the library chooses KaTeX or MathJax.
     */
    public void setEngine(int engine) {
    }
}

/*
 * Turns a dialog button press into a non-cancelable progress dialog and a background download. The
 * version, url and size captured at construction go to a DownloadTask on a new thread. That task
 * also receives the progress bar, the status text, the dialog and a cancel flag that the dialog's
 * Cancel button listener shares.
 */
package app.menu;

public final class DownloadClickListener implements android.content.DialogInterface.OnClickListener {
    public final DownloadContext host;
    public final String version;
    public final String url;
    public final long size;

    public DownloadClickListener(DownloadContext host, String version,
                          String url, long size) {
        this.host = host;
        this.version = version;
        this.url = url;
        this.size = size;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        android.content.Context context = host.context;
        float density = context.getResources().getDisplayMetrics().density;
        android.widget.LinearLayout box = new android.widget.LinearLayout(context);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Padding scales with screen density: at density 2.75 the side padding is 55 px and the
        // top is 27 px (integer halving), with none at the bottom.
        int pad = Math.round(20 * density);
        box.setPadding(pad, pad / 2, pad, 0);
        android.widget.ProgressBar bar = new android.widget.ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        android.widget.TextView text = new android.widget.TextView(context);
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        text.setText("Downloading…");
        box.addView(bar);
        box.addView(text);
        // A one-element array, so the button listener and the download task hold the same mutable
        // flag, which a plain boolean local could not give them.
        final boolean[] cancel = {false};
        android.app.AlertDialog progress = new android.app.AlertDialog.Builder(context)
                .setTitle("Downloading v" + version)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogButtonListener(2, cancel))
                .show();
        new Thread(new DownloadTask(host,
                url, size, cancel, bar, text, progress), "update download").start();
    }
}

/*
 * Shares a dialog's congratulations view as an image with a caption. It renders the view to a PNG
 * in app storage, exposes the file through a FileProvider URI and opens a share chooser. A failure
 * at any step shows a toast instead.
 */
package app.rocket.com.ui.main.handlers;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivityTab;
import app.config.ServerConfig;

import app.util.ParamMap;

import java.io.File;
import java.io.FileOutputStream;

public class ShareScreenshotListener implements View.OnClickListener {
    public final MainActivityTab tab;
    public final Dialog dialog;
    public final String shareText;

    public ShareScreenshotListener(MainActivityTab tab, Dialog dialog, String shareText) {
        this.tab = tab;
        this.dialog = dialog;
        this.shareText = shareText;
    }

    @Override
    public void onClick(View v) {
        MainActivityTab tabInstance = tab;
        View congratsView = dialog.findViewById(R.id.congrats);
        // The caption is a rupee sign, the given text, ". " and a share line chosen by package
        // name; for shareText "1,250" it begins "₹ 1,250. ".
        String combinedText = ParamMap.builder("\u20b9 ")
                .append(shareText)
                .append(". ")
                .append(ServerConfig.getBrokerageShareText(tab.getPackageName()))
                .toString();

        try {
            // render the congrats view into a PNG and share it through the FileProvider
            File screenshotFile = new File(tabInstance.getFilesDir(), "screenshot.png");
            congratsView.setDrawingCacheEnabled(true);
            Bitmap screenshotBitmap = Bitmap.createBitmap(congratsView.getDrawingCache());
            congratsView.setDrawingCacheEnabled(false);

            FileOutputStream fos = new FileOutputStream(screenshotFile);
            screenshotBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The authority must match a FileProvider the app declares; if it does not, this
            // throws and the toast below is shown.
            Uri photoURI = FileProvider.getUriForFile(tabInstance, tabInstance.getPackageName() + ".fileprovider", screenshotFile);

            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, combinedText);
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            // The read grant lets the app picked in the chooser open the content URI without file
            // access of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            tabInstance.startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (Throwable throwable) {
            Toast.makeText(tabInstance, "Could not share the screenshot", Toast.LENGTH_SHORT).show();
        }
        // This runs even when the capture or the share failed, because the catch above handles
        // every Throwable.
        dialog.dismiss();
    }
}

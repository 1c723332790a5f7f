/*
 * A clickable text span for one URL: a click hands the URL to listener when one is set, otherwise
 * it opens the URL with an ACTION_VIEW intent, and the span is drawn underlined in a colour picked
 * by the dark-theme check.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.api.ApiManager;
import app.rocket.com.R;

public class LinkSpan extends ClickableSpan
{

    public LinkListener listener;
    public Context context;
    public String url;

    public LinkSpan(String url, Context context) {
        this.context = context;
        this.url = url;
    }

    public interface LinkListener
    {
        void onLinkClicked(String url);
    }


    @Override
    public void onClick(View view) {
        // The constructor never sets listener, so the browser path is taken unless the field is
        // assigned directly.
        if (listener == null)
        {
           try
           {
                String url = Uri.encode(this.url, "UTF-8");
                String decodedUrl = Uri.decode(url);
                Intent i = new Intent(Intent.CATEGORY_BROWSABLE, Uri.parse(decodedUrl));
                i.setAction(Intent.ACTION_VIEW);
                context.startActivity(i);
           }
           catch (Exception e)
           {
                // If the activity cannot be started, the failure is only logged and the click has
                // no visible effect.
                e.printStackTrace();
           }
        }
        else {
            listener.onLinkClicked(url);
        }
    }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            // Let super sort out the text color (needed for highlighting in TextView)
            super.updateDrawState(ds);
            // The colour is set after super so it replaces the link colour that super applied.
            ds.setColor(context.getResources().getColor(ApiManager.resolveDarkTheme(context) ? R.color.tClr5t  : R.color.tcBlu));
            ds.setUnderlineText(true);
        }


}

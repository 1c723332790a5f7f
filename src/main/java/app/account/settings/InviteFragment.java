/*
 * Invite screen with a back button and a share button, both wired in onCreateView. The share
 * button builds a message from the sent_msg string plus a fixed link. It then opens the system
 * chooser for a plain-text ACTION_SEND intent whose chooser title is the app name. The back button
 * passes the press to the host activity, and MainActivityTab.isTablet decides which activity type
 * it is cast to.
 */
package app.account.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.rocket.com.R;
import app.rocket.com.ui.main.MainActivity;
import app.rocket.com.ui.main.MainActivityTab;

public class InviteFragment extends Fragment {
    public View rootView;
    public Context context;

    public InviteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invite, container, false);
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses getActivity() rather than the stored context. The cast expects
                // MainActivityTab on tablets and MainActivity otherwise.
                if (MainActivityTab.isTablet) {
                    ((MainActivityTab) getActivity()).onBackPressed();
                } else {
                    ((MainActivity) getActivity()).onBackPressed();
                }
            }
        });
        rootView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mesg = "";
                // The lookup falls back from the stored context to the fragment's own resources.
                // If both fail the message is empty and the shared text is only the link.
                try {
                    mesg = context.getResources().getString(R.string.sent_msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        mesg = getResources().getString(R.string.sent_msg);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        mesg = "";
                    }
                }
                String share = mesg + " https://www.broker.example";
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite Friends");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                // createChooser shows the app picker each time instead of a remembered default
                // app. This getResources call has no guard, unlike the lookup above.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.app_name)));
            }
        });
        return rootView;
    }
}

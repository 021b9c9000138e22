/*
 * Shows one of two HTML help texts in a TextView, picking the topic from the "SHOW_HELP_DETAILS"
 * argument. It also supplies the single inline icon that the HTML refers to, through the
 * Html.ImageGetter callback.
 */
package com.melvilin.mapstitch;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

/**
 * Display help text
 */
public class HelpFragment extends Fragment implements Html.ImageGetter {

    private TextView helpView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        helpView = (TextView) view.findViewById(R.id.help_view);

        // get details to be shown
        Bundle bun = getArguments();

        if (bun != null) {
            // getInt returns 0 when the key is absent, so a bundle without it shows the
            // instructions, the same as no bundle.
            int helpitem = bun.getInt("SHOW_HELP_DETAILS");
            showHelpTopic(helpitem);
        }
        else {
            showHelpTopic(0);
        }
        return view;
    }

    public void showHelpTopic (int topic) {
        // Only 1 and 0 are handled; any other topic leaves the text as the layout set it.
        switch (topic) {
            case 1:
                setHelpText(R.string.help_explanation);
                break;
            case 0:
                setHelpText(R.string.help_instructions);
                break;
        }
    }

    /**
     * get the spannable text
     */
    public void setHelpText(int resid) {
        String s = getString(resid);
        // Html.fromHtml calls getDrawable on this fragment for every img tag while parsing, so
        // helpView must already be assigned.
        helpView.setText(Html.fromHtml(s, this, null));
    }

    /**
     * supplies the inline image used in the help text
     */
    @Override
    public Drawable getDrawable(String s) {
        // Only this source name resolves; other img sources get null.
        if (s.equals("ic_content_merge.png")) {
            Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_content_merge, null);
            // The bounds give the image span its size; without them the icon would be laid out at
            // zero size.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight() );
            return icon;
        }
        return null;
    }


}

/*
 * Shows a welcome image and message, caching the host activity and resources in onCreate so the
 * layout setup and the resume-time updates can use them. onCreateView only finds the views and
 * fixes the text's line count. The image and text are filled in onResume, which runs again each
 * time the fragment returns to the foreground.
 */
package com.CalteLin.MoodSentry;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class WelcomeFragment extends Fragment {

    //aliases
    private Activity activity;
    private Resources resources;

    private ImageView welcomeImage;

    private TextView welcomeText;

    private void updateImage()
    {
        //limit the image height to 40% of the screen height
        Point size = new Point();

        activity.getWindowManager().getDefaultDisplay().getSize(size);

        int viewHeight = size.y;

        // Caps the image at 40% of the display height, rounded: on a 1920-pixel-tall display the
        // cap is Math.round(768.0) = 768. The size is read again on every resume, so a rotated
        // display gets a new cap.
        int limit = (int)Math.round(viewHeight * .4);

        welcomeImage.setMaxHeight(limit);

        welcomeImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.mood_sentry_feature));
    }

    private void updateText()
    {
        welcomeText.setText(resources.getString(R.string.welcome_message));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        resources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mlv = inflater.inflate(R.layout.fragment_welcome_view, container, false);

        welcomeImage = (ImageView) mlv.findViewById(R.id.viewWelcomeImage);

        welcomeText = (TextView) mlv.findViewById(R.id.viewWelcomeText);

        // setLines fixes the view at exactly MAX_DESC_LINES lines tall, whatever the message
        // length.
        welcomeText.setLines(resources.getInteger(R.integer.MAX_DESC_LINES));

        return mlv;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs after onCreateView, so welcomeImage and welcomeText have already been found, and
        // activity was set in onCreate.
        updateImage();

        updateText();
    }
}

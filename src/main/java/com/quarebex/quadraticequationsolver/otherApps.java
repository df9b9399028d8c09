/*
 * A fragment that lists other apps: on each start a background thread fetches a list from the
 * server, splits it into "$$"-separated entries, and clears the list container on the UI thread.
 * Each entry is split on "##" into a title, an icon URL and a store id; the row is inflated and
 * its icon downloaded on the worker thread, and only adding the row is posted back to the UI
 * thread. Because both posts come from the same worker thread, the clear runs before any row is
 * added. Tapping a row opens the store page through the market scheme, falling back to a web store
 * URL.
 */
package com.quarebex.quadraticequationsolver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class otherApps extends Fragment {
    /**
     * Base address read from the system property "apps.server", with a built-in default when it is
     * unset.
     */
    static final String APPS_SERVER = System.getProperty("apps.server", "https://www.apps-maker.example");
    View rootView;

    public otherApps() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_other_apps, container, false);
         return rootView;

    }
    @Override
    public void onStart() {
        super.onStart();

        HLib.LogFireBaseEvent("other_apps");

        // Network calls are not allowed on the main thread, so the fetch and the icon downloads
        // run on this thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String str;
                try {
                    str = HLib.makeWebServiceCall(APPS_SERVER + "/php/other-apps?origin=qe&store=android");
                    // Responses of two characters or fewer are ignored and leave the list as it
                    // is.
                    if(str.length()>2) {

                        final String[] apps = str.split("\\$\\$");

                        // The fragment may have been detached while the request was running, in
                        // which case nothing is shown.
                        if (getActivity() == null)
                            return;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LinearLayout appsContainer = getActivity().findViewById(R.id.otherappscontainer);
                                    if (appsContainer != null)
                                        appsContainer.removeAllViews();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Rows are built here on the worker thread, one at a time, each waiting
                        // for its icon download.
                        for (String app : apps)
                            addApp(app);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    private void addApp(String app)
    {
        // Checked again because each icon download can take long enough for the fragment to be
        // detached.
        if(getActivity()==null)
            return;
        String str[] = app.split("##");
        // Example: "Title##iconUrl##id" gives three parts and is shown, while "Title##iconUrl##"
        // gives only two because split drops trailing empty strings, so the entry is skipped.
        if(str.length!=3)
            return;
         final String title = str[0];
         final String iconUrl = str[1];
         final String appId = str[2];

        // Inflating with the container as parent but not attaching lets the row take its layout
        // parameters; it is attached later on the UI thread.
        final View rowView = LayoutInflater.from(getContext()).inflate(R.layout.otherapps, getActivity().findViewById(R.id.otherappscontainer), false);

        ImageView icon = rowView.findViewById(R.id.mImage);
        // If the icon cannot be fetched or decoded, the row is still shown with its title and no
        // image.
        try {
            URL iconLink = new URL(iconUrl);
            URLConnection connection = iconLink.openConnection();
            InputStream iconStream = connection.getInputStream();
            Bitmap iconBitmap = BitmapFactory.decodeStream(iconStream);
            iconStream.close();
            icon.setImageBitmap(iconBitmap);
        }
        catch (Exception e)
        {

        }
        ((TextView) rowView.findViewById(R.id.mText)).setText(title);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse("market://details?id=" + appId);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                //noinspection WrongConstant
                int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                goToMarket.addFlags(flags );
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));

                    } catch (Exception e2) {
                    }
                }
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    LinearLayout appsContainer=getActivity().findViewById(R.id.otherappscontainer);
                    if(appsContainer!=null)
                        appsContainer.addView(rowView);
                }
                catch (Exception e)
                {

                }
            }
        });
    }


}

/*
 * Shows an about screen with an underlined heading taken from a string resource, a recoloured
 * action bar, and a RecyclerView of three license and attribution entries shown as plain
 * single-line text rows. Each row's holder is an AboutListLink that gets this activity so it can
 * open a browser when tapped. The order of the entries in listLic must match the positions that
 * AboutListLink maps to URLs.
 */
package com.ixretra.visionmobile.view.Activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixretra.visionmobile.R;

public class About  extends AppCompatActivity {

    private TextView lib;
    private MainActivity host;
    private TextView version;
    private RecyclerView recyclerView = null;
    private ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_third_party);
        lib = (TextView) findViewById (R.id.third_party_lib);

        SpannableString libString = new SpannableString(getString(R.string.setting_third_party));
        // The span runs from 0 to the full length, so the whole heading is underlined.
        libString.setSpan(new UnderlineSpan(), 0, libString.length(), 0);
        lib.setText(libString);

        actionBar = getSupportActionBar ();

        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#005596"));

        actionBar.setBackgroundDrawable (colorDrawable);

        // Order matters: AboutListLink.onClick picks a URL by adapter position 0, 1 or 2. Adding
        // or reordering entries means changing that mapping as well.
        final String[] listLic = {"Apache License, Version 2.0", "Zxing","FlatIcon"};
        RecyclerView licenseList = (RecyclerView) findViewById (R.id.licenses);
        licenseList.setLayoutManager (new LinearLayoutManager (this));
        licenseList.setAdapter (new RecyclerView.Adapter<AboutListLink> () {
            @Override
            public AboutListLink onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = LayoutInflater.from (parent.getContext ());
                // attachToRoot is false because RecyclerView attaches the row itself. This
                // platform layout's root is a TextView, which onBindViewHolder relies on when it
                // casts itemView.
                View view = layoutInflater.inflate (android.R.layout.simple_list_item_1, parent, false);
                return (new AboutListLink(About.this, view)) ;
            }

            @Override
            public void onBindViewHolder(AboutListLink holder, int listIndex) {

                // The cast holds only because onCreateViewHolder always inflates
                // simple_list_item_1.
                TextView t = (TextView) holder.itemView;
                t.setText (listLic[listIndex]);
                t.setCompoundDrawablePadding (25);
                t.setTextColor (Color.parseColor ("#FF0000FE"));
            }

            @Override
            public int getItemCount() {
                // The row count comes from the array, so the list always shows exactly the three
                // entries.
                return listLic.length;
            }
        });
    }
}

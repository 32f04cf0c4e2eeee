/*
 * Holds one row of the about list, registers itself as that row's click listener, and opens a
 * fixed web page chosen by the row's adapter position, using the owning About activity. Positions
 * 0 to 2 follow the order of About's entries. Any other position leaves the intent null and the
 * tap does nothing. If no app can handle ACTION_VIEW, a toast is shown instead.
 */
package com.ixretra.visionmobile.view.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixretra.visionmobile.R;

class AboutListLink extends RecyclerView.ViewHolder implements View.OnClickListener{

    /**
     * Used both to start the browser intent and as the Toast context.
     */
    final About about;

    public AboutListLink(About about, View itemView) {
        super (itemView);
        this.about = about;
        itemView.setOnClickListener (this);
    }

    @Override
    public void onClick(View v) {
        Intent browserIntent = null;

        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout is
        // changing. In that case no branch matches and the click is ignored.
        if (getAdapterPosition () == 0)
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.apache.org/licenses/LICENSE-2.0"));
        if (getAdapterPosition () == 1)
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/zxing/zxing"));
        if (getAdapterPosition () == 2)
            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.flaticon.com/authors/sample-artist"));

        if (browserIntent != null) {
            try {
                about.startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(about, R.string.errNoBrowser, Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * An expandable section whose body is a single row that either opens the configured web terminal
 * address in a browser or explains that no address is set. The row is inflated once in init, and
 * updateWebAddress sets it up from the stored SystemConfiguration. Each expansion adds that same
 * row to the child area, and the base class removes it again on collapse.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.SystemConfiguration;

public class ExpandableBalance extends ExpandableLayout{

	private RelativeLayout toWebViewRl;

	private TextView toWebViewTxt;

	private Button toWebViewBtn;

	private Context c;

	private static final String TAG = "ExpandableBalance";

	@SuppressWarnings("unused")
	public ExpandableBalance(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public ExpandableBalance(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public ExpandableBalance(Context context) {
		super(context);
		init(context);

	}

	private void init(Context c) {
		this.c = c;
		setExpandEnabled(true);
		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so its own layout params are not applied; expandMe supplies
		// them when attaching.
		toWebViewRl = (RelativeLayout) inflater.inflate(R.layout.row_balance_webview, null);
		toWebViewBtn = (Button)toWebViewRl.findViewById(R.id.row_balance_webView_btn);
		toWebViewTxt = (TextView)toWebViewRl.findViewById(R.id.row_balance_webView_text);

		// Runs once at construction. Callers can call it again later to pick up a changed
		// configuration.
		updateWebAddress();

	}

	public void updateWebAddress(){
		SystemConfiguration sc = SystemConfiguration.loadFromPreferences(c);
		if(!sc.isWebAddressAvailable()){
			toWebViewBtn.setVisibility(View.GONE);
			toWebViewTxt.setText(c.getString(R.string.mypage_webview_text_noAddress));
		}else{
			// Captured as final so the click handler opens the address read at this call, not one
			// read later.
			final String webAddress = sc.addressForWebTerminal;
			toWebViewBtn.setVisibility(View.VISIBLE);
			toWebViewTxt.setText(c.getString(R.string.mypage_webview_text));
			toWebViewBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startWebView(webAddress);
				}
			});
		}
	}

	private void startWebView(String address) {
		if (!address.startsWith("http://") && !address.startsWith("https://")) {
			address = "http://" + address;
		}
		
		try {
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
			c.startActivity(launchBrowser);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(c, R.string.errNoBrowser, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void setFontSetter(FontSetter fs){
		// Besides the header fonts set by the base class, the web row's text and button get the
		// thin font.
		super.setFontSetter(fs);
		fs.setHelveticaNeueThin(toWebViewTxt);
		fs.setHelveticaNeueThin(toWebViewBtn);
	}

	@Override
	public void expandMe() {
		animIn(childarea);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		toWebViewRl.setPadding(10, 25, 10, 15);
		// The same row view is re-added on each expansion. This works only because minimizeMe
		// removes it first, since a view cannot be added while it still has a parent.
		childarea.addView(toWebViewRl,p);

	}

}

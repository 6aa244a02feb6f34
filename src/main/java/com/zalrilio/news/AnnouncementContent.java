/*
 * Shows the headline and content of one announcement, taken from the map that Announcement puts in
 * the launching intent under "announcementMap".
 */
package com.zalrilio.news;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.BindId;

import java.util.HashMap;

public class AnnouncementContent extends BaseActivity {
	@BindId(R.id.tvHeadline)
	private TextView headlineView;
	@BindId(R.id.tvContent)
	private TextView contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement_content);
		bindViews();
		@SuppressWarnings("unchecked")
		HashMap<String, String> announcementMap = (HashMap<String, String>) (getIntent().getSerializableExtra("announcementMap"));
		headlineView.setText(announcementMap.get("sHeadline"));
		contentView.setText(announcementMap.get("sContent"));
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}

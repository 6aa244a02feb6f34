/*
 * Shows a list of announcements fetched from the URL in the launching intent, keeping only those
 * whose language matches the intent's language. onCreate starts LoadAnnouncementsTask, which
 * downloads and parses the XML off the main thread and turns each kept entry into a map of date,
 * headline and content. onPostExecute then binds those maps to the list with alternating row
 * colours. Tapping a row passes its map to AnnouncementContent, which reads the headline and
 * content back by the same keys.
 */
package com.zalrilio.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.zalrilio.ProiTrader.R;
import com.zalrilio.ui.util.BaseActivity2;

import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Announcement extends BaseActivity2 {
	private String language;
	private String announcementHost;
	
	private void openAnnouncement(int position) {
		Intent intent = new Intent(this, AnnouncementContent.class);
		// The item is one of the HashMaps built in doInBackground, which is why it can be cast to
		// Serializable and read back as a HashMap on the detail screen.
		intent.putExtra("announcementMap", (Serializable) getListView().getItemAtPosition(position));
        startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement);
		getActionBar().hide();
		bindViews();
		setEmptyViewId(android.R.id.empty);
		
		// Both extras must be present: a null host makes the URL constructor throw, and a null
		// language throws in the filter; either way the task ends without a list.
		language = getIntent().getStringExtra("language");
		announcementHost = getIntent().getStringExtra("announcementHost");
		// The task reads language and announcementHost from the activity, so both are assigned
		// before it is started.
		new LoadAnnouncementsTask().execute();
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openAnnouncement(position);
			}			
	    });
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
	
	private class LoadAnnouncementsTask extends AsyncTask<Void, Void, List<? extends Map<String, ?>>> {
		@Override
		protected void onPreExecute() {
			setLoading(true);
		}

		@Override
		protected List<? extends Map<String, ?>> doInBackground(Void... params) {
			try {
    			
	 			URL url = new URL(announcementHost);
	 			
	 			/* Get a SAXParser from the SAXParserFactory. */
	 			SAXParserFactory spf = SAXParserFactory.newInstance();
	 			// AnnouncementHandler matches on localName, which needs namespace processing.
	 			spf.setNamespaceAware(true);
	 			SAXParser sp = spf.newSAXParser();

	 			/* Get the XMLReader of the SAXParser we created. */
	 			XMLReader xr = sp.getXMLReader();
	 			
	 			/* External entities resolve to empty input. */
	 			xr.setEntityResolver(new EntityResolver() {
	 				@Override
	 				public InputSource resolveEntity(String publicId, String systemId) {
	 					return new InputSource(new StringReader(""));
	 				}
	 			});
	 			
	 			/* Create a new ContentHandler and apply it to the XML-Reader*/
	 			AnnouncementHandler aHandler = new AnnouncementHandler();
	 			xr.setContentHandler(aHandler);
	 			
	 			/* Parse the xml-data from our URL. */
	 			xr.parse(new InputSource(url.openStream()));
	 			/* Parsing has finished. */
	 			
	 			/* The handler now provides the parsed data. */
	 			AnnouncementData aData = aHandler.getResult();
	 			
	 			// The lists are treated as parallel: index i in each refers to the same
	 			// announcement, and the size of categories sets how many there are.
	 			ArrayList<String> categories = aData.getCategories();
	 			ArrayList<String> languages = aData.getLangs();
	 			ArrayList<String> headlines = aData.getHeadlines();
	 			ArrayList<String> dates = aData.getDates();
	 			aData.getDueDates();
	 			ArrayList<String> langContents = aData.getContents();
	 			
	 			List<Map<String, ?>> filteredAndShapedList = new ArrayList<Map<String,?>>(categories.size());
	 			
	 			for (int i = 0; i < categories.size(); i++) {
	 				// Entries in other languages are dropped, so the result can be shorter than
	 				// the parsed data, or empty.
	 				if (!language.equals(languages.get(i))) continue;
	 				
	 				Map<String, Object> newRow = new HashMap<String, Object>();
		 			newRow.put("dtDate", dates.get(i));	    			    			
	    			newRow.put("sHeadline", headlines.get(i));
	    			newRow.put("sContent", langContents.get(i));
	    			
	    			filteredAndShapedList.add(newRow);
	 			}

				return filteredAndShapedList; 
    		} catch (Throwable e) {
    			Log.e("Announcement", "getAnnouncementList", e);
    			return null;
    		}
		}
		
		@Override
		protected void onPostExecute(List<? extends Map<String, ?>> result) {
			setLoading(false);
			// On failure only the loading state is cleared and no adapter is set, so no rows
			// appear.
			if (result == null) {
				return;
			}
			
			// Each row shows only the date and headline; the content stays in the map for the
			// detail screen.
			SimpleAdapter adapter = new SimpleAdapter(Announcement.this, result, R.layout.announcement_itemrow,
	    			new String[] {"dtDate", "sHeadline"},
	    			new int[] {R.id.tvDate, R.id.tvHeadline}) {
				int rowColor, altRowColor;
				{
					rowColor = Announcement.this.getResources().getColor(R.color.row);
					altRowColor = Announcement.this.getResources().getColor(R.color.altRow);
				}
				
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Odd positions get the row colour and even ones, starting with the first row,
                    // the alternate colour; it is set on every call because a recycled view would
                    // otherwise keep its previous colour.
                    v.setBackgroundColor(position % 2 != 0 ? rowColor : altRowColor);
                    return v;
                }
            };
	    	setListAdapter(adapter);
			
		}
	
	}
}

/*
 * Drives the app under Robolectric against the local HTTP server's files in stubs/data, using
 * AppTestSupport to log in, follow started activities and wait. The first test marks the pop-up as
 * read, checks that a later login starts nothing, and then appends to announcement.html so that
 * the next login shows the pop-up again; the file's saved bytes are written back in finally. The
 * second opens the page from the account tab and checks its content and that the read box is
 * hidden there. The third reads the English items from whatsnew.xml and checks the list, and one
 * opened item, against them.
 */
package com.zalrilio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Announcements (J28) against the HTTP stand-in: the pop-up after login, Account > Announcement and Login's What's New. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {

	@After
	public void tearDown() {
		// Closes every screen and connection after each test so none carries into the next.
		AppTestSupport.closeAll();
	}

	@Test
	public void announcementShowsUntilReadAndAgainWhenItChanges() throws Exception {
		AppTestSupport.loginClient();
		ClientAnnouncement popUp = AppTestSupport.follow(ClientAnnouncement.class);
		// The read box must be visible on the pop-up, unlike on the account menu's page.
		CheckBox read = popUp.findViewById(R.id.ckbRead);
		assertEquals(View.VISIBLE, read.getVisibility());
		read.setChecked(true);
		popUp.findViewById(R.id.btnClose).performClick();
		new Instrumentation().callActivityOnPause(popUp); // the host pauses the closed screen

		AppTestSupport.loginClient(); // closes the pop-up, then logs in again
		// Gives the app time to fetch the announcement and decide; only after that does a null
		// next-started activity mean that no pop-up was shown.
		AppTestSupport.settle(3000);
		assertNull("no pop-up for the read announcement", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		Path page = Paths.get("stubs/data/announcement.html");
		byte[] original = Files.readAllBytes(page);
		try {
			// Appending a paragraph changes the page, so it no longer matches the one marked as
			// read.
			Files.write(page, (new String(original, StandardCharsets.UTF_8) + "<p>New hours.</p>").getBytes(StandardCharsets.UTF_8));
			AppTestSupport.loginClient();
			AppTestSupport.follow(ClientAnnouncement.class);
		} finally {
			// In finally so that later tests see the unchanged file even when follow fails.
			Files.write(page, original);
		}
	}

	@Test
	public void accountMenuAnnouncementFetchesThePage() throws Exception {
		TabMain tabs = AppTestSupport.loginClient();
		ClientAnnouncement popUp = AppTestSupport.follow(ClientAnnouncement.class);
		popUp.findViewById(R.id.btnClose).performClick();
		new Instrumentation().callActivityOnPause(popUp); // the host pauses and stops the closed screen
		new Instrumentation().callActivityOnStop(popUp);

		// Tab 4 is the account screen, and its row is found by the translated title, so the lookup
		// follows the current language.
		AppTestSupport.clickRow((PreferenceActivity) AppTestSupport.openTab(tabs, 4), AppContext.getInstance().translate("Announcement"));
		ClientAnnouncement page = (ClientAnnouncement) AppTestSupport.tabScreen(tabs);
		WebView web = page.findViewById(R.id.wvAnnouncement);
		// The page loads asynchronously, so the test waits until the WebView has been given data.
		AppTestSupport.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>Trading hours</h3>"));
		// Opened from the menu, the page hides the read box.
		assertEquals(View.GONE, page.findViewById(R.id.ckbRead).getVisibility());
	}

	@Test
	public void whatsNewListsTheFeedAndOpensAnItem() throws Exception {
		List<String[]> items = new ArrayList<>(); // the feed's English items: headline, content
		// DOTALL lets the lazy groups span lines, and each match takes the first headline and
		// content after a lang="en" marker.
		Matcher m = Pattern.compile("lang=\"en\">\\s*<headline>(.*?)</headline>.*?<content>(.*?)</content>", Pattern.DOTALL)
				.matcher(new String(Files.readAllBytes(Paths.get("stubs/data/whatsnew.xml")), StandardCharsets.UTF_8));
		while (m.find())
			items.add(new String[] { m.group(1), m.group(2) });

		Login login = AppTestSupport.startApp();
		login.findViewById(R.id.btnAnnouncement).performClick();
		Announcement list = AppTestSupport.follow(Announcement.class);
		AppTestSupport.waitUntil("the feed's items", () -> list.getListAdapter() != null);
		// The list must hold exactly the English items, in file order.
		assertEquals(items.size(), list.getListAdapter().getCount());
		for (int i = 0; i < items.size(); i++)
			assertEquals(items.get(i)[0], ((java.util.Map<?, ?>) list.getListAdapter().getItem(i)).get("sHeadline"));

		// Opens the second item, so the feed needs at least two English items.
		list.getListView().performItemClick(null, 1, 1);
		AnnouncementContent content = AppTestSupport.follow(AnnouncementContent.class);
		assertEquals(items.get(1)[0], ((TextView) content.findViewById(R.id.tvHeadline)).getText().toString());
		// The content view must show the item's content text exactly as it appears in the file.
		assertEquals(items.get(1)[1], ((TextView) content.findViewById(R.id.tvContent)).getText().toString());
	}
}

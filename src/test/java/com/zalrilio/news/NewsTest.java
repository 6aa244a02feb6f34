/*
 * Opens the News tab after login and compares its list with headlines read straight from
 * stubs/data/news.tsv, then switches language, pushes a headline through the market server and
 * opens every story. headlines gives the expected list, shown reads the displayed one, and
 * openStory taps a row, waits for its story screen on top of the tab, reads the text and goes
 * back. The last test passes a null reply through the market control and checks that the list
 * empties.
 */
package com.zalrilio.news;

import static com.zalrilio.chart.ChartNewsSupport.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.AppTestSupport;
import com.zalrilio.ProiTrader.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The News tab (J27) against the market stand-in, logged in as demo. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@After
	public void tearDown() {
		AppTestSupport.closeAll();
	}

	/** The stand-in's headlines of a news tag (stubs/data/news.tsv), newest first. */
	private static List<String> headlines(String tag) throws Exception {
		// Matching on the tag plus a tab keeps the first column an exact match, so "zh_t" does not
		// pick up longer tags.
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs/data/news.tsv"), StandardCharsets.UTF_8))
			if (line.startsWith(tag + "\t"))
				rows.add(line.split("\t"));
		// Rows sort ascending by the number in column 1, and column 2 is the headline; a row with
		// a non-numeric or missing column fails here.
		rows.sort(Comparator.comparingInt(r -> Integer.parseInt(r[1])));
		List<String> out = new ArrayList<>();
		for (String[] r : rows)
			out.add(r[2]);
		return out;
	}

	private static List<String> shown(News news) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < news.getListAdapter().getCount(); i++)
			out.add(((NewsItem) news.getListAdapter().getItem(i)).getHeadline());
		return out;
	}

	@Test
	public void newsListsHeadlinesPerLanguagePushesAndOpensStory() throws Exception {
		// Tab 2 is News.
		News news = (News) AppTestSupport.openTab(AppTestSupport.loginClient(), 2);
		List<String> english = headlines("en");
		AppTestSupport.waitUntil("English headlines", () -> shown(news).equals(english));
		// every seeded headline opens its story
		for (int i = 0; i < english.size(); i++)
			assertTrue(english.get(i), openStory(news, i).length() > 0);

		RadioGroup languages = news.findViewById(R.id.rgrpLang);
		languages.findViewWithTag("zh_TW").performClick();
		// The file tags Chinese rows "zh_t", while the radio button's tag is "zh_TW".
		List<String> chinese = headlines("zh_t");
		AppTestSupport.waitUntil("Chinese headlines", () -> shown(news).equals(chinese));

		AppTestSupport.servers().getMarketServer().addHeadline("zh_TW", "Pushed headline", "Pushed story text");
		AppTestSupport.waitUntil("the pushed headline on top", () -> shown(news).get(0).equals("Pushed headline"));
		// The pushed row goes on top, and the earlier headlines keep their order below it.
		assertEquals(chinese, shown(news).subList(1, shown(news).size()));

		assertEquals("Pushed story text", openStory(news, 0));
		// Indices shift by one because the pushed headline now sits at row 0.
		for (int i = 1; i < chinese.size() + 1; i++)
			assertTrue(chinese.get(i - 1), openStory(news, i).length() > 0);
	}

	/** Taps headline row i; returns the story shown for it, then goes back to the list. */
	private static String openStory(News news, int i) {
		String headline = shown(news).get(i);
		// The row index is passed as both position and id.
		news.getListView().performItemClick(null, i, i);
		AppTestSupport.waitUntil("the story of " + headline, () -> top(news) instanceof NewsStory
				&& headline.equals(((TextView) top(news).findViewById(R.id.tvHeadline)).getText().toString()));
		NewsStory story = (NewsStory) top(news);
		String text = ((TextView) story.findViewById(R.id.tvStory)).getText().toString();
		// The story is finished and the test waits for the list to be on top again before the next
		// tap.
		story.finish();
		AppTestSupport.waitUntil("the headlines again", () -> top(news) == news);
		return text;
	}

	@Test
	public void emptyNewsReplyLeavesAnEmptyList() throws Exception {
		News news = (News) AppTestSupport.openTab(AppTestSupport.loginClient(), 2);
		// Waiting for the first rows makes the null reply below replace a filled list.
		AppTestSupport.waitUntil("English headlines", () -> news.getListAdapter().getCount() > 0);
		// what MarketClient hands on for a news reply without rows
		AppContext.getInstance().getMarketControl().onHistoryData(news.getRequestId(), "en", true, null);
		// Runs the UI work posted by onHistoryData before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(news).isEmpty());
	}
}

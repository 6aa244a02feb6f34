package com.zalrilio.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zalrilio.AppContext;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.client.TradeFacade;
import com.zalrilio.trade.LoginSession;
import com.zalrilio.trade.OptionPosition;
import com.zalrilio.trade.TradeRecord;
import com.zalrilio.trade2.StatusResult;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.ServerConfig;
import com.zalrilio.ui.util.TabActivityGroup;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/**
 * OpenOrder against the stand-ins, logged in as Login leaves the app: a CFD market order reaches
 * the trade stand-in and comes back as an open position; an empty lot size is refused before any
 * request.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenOrderTest {
	private StubServers servers;
	private AppContext app;
	private OpenOrder screen;

	@Before
	public void setUp() throws Exception {
		servers = StubServers.start(Paths.get("stubs/data"), 18080, false);
		app = (AppContext) RuntimeEnvironment.getApplication();
		app.restart();
		ServerConfig cfg = AppContext.getServerConfig();
		TradeFacade session = new TradeFacade(cfg.getAsHosts()[0], cfg.getAsFromPorts()[0], cfg.getAsToPorts()[0],
				cfg.getAsSslEnabled()[0], cfg.getQsHosts()[0], cfg.getQsFromPorts()[0], cfg.getQsToPorts()[0],
				cfg.getAnnouncementHosts()[0]);
		app.setSession(session);
		session.reconnect();
		StatusResult login = session.getQuoteHistory("demo", "demo123", false, cfg.getPlatform() + "-Demo");
		app.setSettings(new OptionPosition((LoginSession) login.getPayload()));

		// the quote tab's group hosts the screen; its data is what Login's init task loads
		TabActivityGroup group = Robolectric.buildActivity(TabActivityGroup.class).setup().get();
		final FEControlManager state = app.getState();
		state.startInitTask(group, null, false, false);
		state.getTradingSettings().startQuoteStream();
		final String symbol = servers.getFeed().product("EUR/USD").qsSymbol;
		waitFor(() -> state.getProducts() != null && state.getTradingSettings().getQuoteMap().get(symbol) != null);

		// as the quote board's row tap launches it
		Intent intent = new Intent(group, OpenOrder.class);
		intent.putExtra("com.zalrilio.ProductQuote", new Quote2((QuoteRecord) state.getTradingSettings().getQuoteMap().get(symbol)));
		ActivityController<OpenOrder> controller = Robolectric.buildActivity(OpenOrder.class, intent);
		shadowOf(controller.get()).setParent(group);
		screen = controller.setup().get();
	}

	@After
	public void tearDown() throws Exception {
		try {
			app.getSession().logout();
		} catch (Throwable ignored) {
		}
		servers.stop();
	}

	@Test
	public void cfdMarketOrderBecomesAnOpenPosition() throws Exception {
		assertEquals(R.id.rbtnCfd, ((RadioGroup) screen.findViewById(R.id.rgrpOrderType)).getCheckedRadioButtonId());
		lotSize().setText("0.3");

		int shown = ShadowDialog.getShownDialogs().size();
		screen.findViewById(R.id.btnSubmit).performClick();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// success closes the screen; the next poll brings the position
		waitFor(() -> screen.isFinishing() && findPosition() != null);
		assertEquals(0, new BigDecimal("0.3").compareTo(findPosition().getOutstandingSize()));
	}

	@Test
	public void emptyLotSizeIsRefused() throws Exception {
		lotSize().setText("");

		int shown = ShadowDialog.getShownDialogs().size();
		screen.findViewById(R.id.btnSubmit).performClick();

		// no confirmation, so no request
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals(app.translate("Val_Invalid_Size"), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	private EditText lotSize() {
		EditText field = (EditText) screen.findViewById(R.id.spnLotSize).findViewById(R.id.etLotSize);
		assertNotNull(field);
		return field;
	}

	private TradeRecord findPosition() {
		for (TradeRecord trade : app.getState().getOpenTrades())
			if (trade.getMarketCode().intValue() == 1)
				return trade;
		return null;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}

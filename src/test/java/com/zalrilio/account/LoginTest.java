/*
 * Checks the start-up and login paths under Robolectric: a failing settings server, a client
 * reaching the five tabs, an agent reaching client login, a wrong password, a one-time code and a
 * forced password change. Each test starts the app through AppTestSupport and follows the screen
 * it expects, and tearDown closes them all. totp computes the current time-based code from a
 * base32 secret so the one-time password screen can be passed.
 */
package com.zalrilio.account;

import static com.zalrilio.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.Main;
import com.zalrilio.ProiTrader.R;
import com.zalrilio.TabMain;
import com.zalrilio.quote.Quote;
import com.zalrilio.ui.util.TradeStatusMessages;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, login and the screens after it (J1-J5) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void tearDown() {
		closeAll();
	}

	@Test
	public void noSettingsShowsRetryDialogThenLogin() throws Exception {
		AppContext app = hostApp();
		// Stopping the settings HTTP server makes Main's start-up fail to load its settings.
		servers().getHttpStandIn().stop();
		try {
			Robolectric.buildActivity(Main.class).setup();
			assertEquals(app.translate("Connection Failure"), shadowOf(dialog()).getMessage().toString());
		} finally {
			// Restarted in finally so later tests get the port back even if the dialog check
			// fails; start is retried until the port can be bound again.
			waitUntil("the settings port back", () -> {
				try {
					servers().getHttpStandIn().start(SETTINGS_PORT);
					return true;
				} catch (java.io.IOException e) {
					return false;
				}
			});
		}
		// Retrying with the server back leads on to Login.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		follow(Login.class);
	}

	@Test
	public void clientLoginReachesTabsWithQuoteScreen() throws Exception {
		TabMain tabs = loginClient();
		// Five tabs, and the Quote tab's screen comes up first.
		assertEquals(5, tabs.getTabWidget().getTabCount());
		waitUntil("the Quote tab's first screen", () -> tabScreen(tabs) instanceof Quote);
	}

	@Test
	public void agentLoginReachesClientLogin() throws Exception {
		login("agent", "agent123", LoginMultipleClient.class);
	}

	@Test
	public void wrongPasswordShowsMessageAndClearsField() throws Exception {
		Login login = startApp();
		((TextView) login.findViewById(R.id.etLoginID)).setText("demo");
		((TextView) login.findViewById(R.id.etPassword)).setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		AlertDialog d = dialog();
		// The expected text is the translated login message for code 10.
		assertEquals(TradeStatusMessages.csLoginMessage(AppContext.getInstance().getTranslator(), 10),
				shadowOf(d).getMessage().toString());
		// The password field is emptied after a failed login.
		assertEquals("", ((TextView) login.findViewById(R.id.etPassword)).getText().toString());
	}

	@Test
	public void twoFactorLoginAcceptsComputedCode() throws Exception {
		OneTimePassword otp = login("otpuser", "otp12345", OneTimePassword.class);
		((TextView) otp.findViewById(R.id.etOneTimePassword)).setText(totp("JBFHX9CSUMMI2IFV"));
		otp.findViewById(R.id.btnSubmit).performClick();
		follow(TabMain.class);
	}

	@Test
	public void securityStatusForcesPasswordChange() throws Exception {
		ChangePassword change = login("newpwd", "temp123", ChangePassword.class);
		// The forced change opens with the password option already ticked.
		assertTrue(((android.widget.CheckBox) change.findViewById(R.id.chbPassword)).isChecked());
	}

	/** RFC 6238 code of a base32 secret for now (SHA1, 30 s, 6 digits). */
	static String totp(String base32) throws Exception {
		// Each base32 character carries 5 bits, so 16 characters give 80 bits, or 10 bytes;
		// leftover bits short of a byte are dropped.
		ByteBuffer key = ByteBuffer.allocate(base32.length() * 5 / 8);
		long bits = 0;
		int n = 0;
		for (char c : base32.toCharArray()) {
			// Shifts the character's 5-bit value, its index in the alphabet, into the pending
			// bits.
			bits = (bits << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
			// Whenever 8 or more bits are pending, the top 8 of them become a byte and n drops by
			// 8; older bits still in the long are cut off by the byte cast.
			if ((n += 5) >= 8)
				key.put((byte) (bits >> (n -= 8)));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
		// The counter is the number of whole 30-second steps since the epoch, written as 8
		// big-endian bytes.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
		// The low 4 bits of the last byte pick an offset from 0 to 15; since offset + 4 is at most
		// 19, the read stays inside the 20-byte HMAC.
		int o = h[h.length - 1] & 15;
		// Masking the sign bit leaves a 31-bit value. Taking it mod 1000000 and formatting with
		// %06d keeps leading zeros, so 42 gives 000042.
		return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
	}
}

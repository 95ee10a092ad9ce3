package waon.app;

import android.content.Intent;

import com.felicanetworks.mfc.NfcCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs App under Robolectric on the stand-ins and prints each screen reached. System
 * properties: card (a card image file, default the registered sample card), nfc (true: the phone
 * has an NFC adapter; off: one that is switched off), orders (CODE:TYPE:VALUE,... the shop's
 * orders on the centre-server stand-in), softver (the centre's latest app version) and taps,
 * separated by "|", done in turn: a button's label; "cell N" (main-menu cell N); "N=text" (type
 * into the N-th input field); "N~text" (choose the item text in the N-th spinner); "BACK";
 * "touch FILE" (another card held to the NFC reader); "restart [FILE]" (the user starts the app
 * again, on the same card or the card in FILE); "pause [FILE]" (the user leaves App and comes
 * back, the card in FILE on the chip meanwhile); "wait N" (N seconds pass); "offline" (the
 * centre server can't be reached from then on); "open URL" (the browser returns to the app with
 * URL); "widget update", "widget text", "widget image" (the launcher's part for the home-screen
 * widget). Run it with
 * mvn -q test -Dtest=Host -Dtaps="cell 1|..."
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.Launcher.class, Device.Jobs.class })
public class Host {
	@Test
	public void run() throws Exception {
		Device.setUp(System.getProperty("card", "stubs/card/sample.card"));
		Device.server.latestSoftVer = System.getProperty("softver", Device.server.latestSoftVer);
		String nfc = System.getProperty("nfc", "");
		if (nfc.equals("true") || nfc.equals("off")) {
			Device.nfc(nfc.equals("true"));
		}
		for (String order : System.getProperty("orders", "").split(",")) {
			if (!order.isEmpty()) {
				String[] o = order.split(":");
				Device.server.addTrade(o[0], o[1], Integer.parseInt(o[2]));
			}
		}
		Device.launch(new Intent(RuntimeEnvironment.getApplication(), App.class));
		System.out.println("== start\n" + Device.screen());
		String taps = System.getProperty("taps", "");
		for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
			System.out.println("== " + tap);
			if (tap.matches("\\d+=.*")) {
				Device.enter(Integer.parseInt(tap.substring(0, tap.indexOf('='))), tap.substring(tap.indexOf('=') + 1));
			} else if (tap.matches("\\d+~.*")) {
				Device.choose(Integer.parseInt(tap.substring(0, tap.indexOf('~'))), tap.substring(tap.indexOf('~') + 1));
			} else if (tap.equals("BACK")) {
				Device.back();
			} else if (tap.startsWith("touch ")) {
				Device.touch(new NfcCard(new String(Files.readAllBytes(Paths.get(tap.substring(6))), StandardCharsets.UTF_8)));
			} else if (tap.matches("restart( .+)?")) {
				Device.relaunch(tap.length() > 8 ? tap.substring(8) : Device.cardFile);
			} else if (tap.matches("pause( .+)?")) {
				Device.pause(tap.length() > 6 ? tap.substring(6) : null);
			} else if (tap.matches("wait \\d+")) {
				Device.pass(Integer.parseInt(tap.substring(5)));
			} else if (tap.equals("offline")) {
				Device.offline();
			} else if (tap.startsWith("open ")) {
				Device.open(tap.substring(5));
			} else if (tap.startsWith("widget ")) {
				System.out.println(Device.widget(tap.substring(7)));
			} else {
				Device.tap(tap);
			}
			for (String s : Device.started()) {
				System.out.println(s);
			}
			System.out.println(Device.screen());
		}
	}
}

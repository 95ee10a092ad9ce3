package waon.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs App under Robolectric on the stand-ins and prints each screen reached. System
 * properties: card (a card image file, default the registered sample card) and taps (button labels
 * separated by "|", tapped in turn; "cell N" taps main-menu cell N, "N=text" types text into the
 * N-th input field). Run it with
 * mvn -q test -Dtest=Host -Dtaps="cell 1|..."
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
	@Test
	public void run() throws Exception {
		Device.start(System.getProperty("card", "stubs/card/sample.card"));
		System.out.println("== start\n" + Device.screen());
		String taps = System.getProperty("taps", "");
		for (String label : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
			if (label.matches("\\d+=.*")) {
				Device.enter(Integer.parseInt(label.substring(0, label.indexOf('='))),
						label.substring(label.indexOf('=') + 1));
			} else {
				Device.tap(label);
			}
			System.out.println("== " + label + "\n" + Device.screen());
		}
	}
}

package com.ixretra.visionmobile;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a phone does, under Robolectric, against the booking service's stand-in
 * started on the port of the typed web address:
 * mvn -q test -Dtest=Start -Daddress=http://127.0.0.1:18080/api/mobile/visionmobile.asmx -Duser=anna -Dpassword=anna123 -Ddata=stubs/visionmobile-data.xml
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String address = System.getProperty("address", "http://127.0.0.1:18080/api/mobile/visionmobile.asmx");
		// The port is read from the typed address, e.g. 18080 for the default, and passed on with
		// the data file; an address without a port gives -1.
		AppRunner app = new AppRunner(System.getProperty("data", AppRunner.DATA), new URL(address).getPort());
		app.address = address;
		try {
			System.out.println(AppRunner.screen(app.login(System.getProperty("user", "anna"), System.getProperty("password", "anna123"))));
		} finally {
			app.stop();
		}
	}
}

// Stands in for the app's outside servers when the app is run by hand: starts the account server
// stand-in (AccountServer, in place of the account cloud) with the camera stand-ins of its seeded
// cameras, the IntelliVision stand-in and the Yoics stand-in (YoicsServer, in place of the
// remote-access service; its yoicsd daemon stand-in finds it through target/yoicsd.properties),
// prints their addresses and the SharedPreferences entries
// that point the app at them (also written to target/standins.properties, which RunApp reads),
// then runs until killed.
// Usage: java -cp ... stubs.StandIns [seed file, default stubs/seed.json]
package stubs;

import com.synevia.izon.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

public class StandIns {
	public static void main(String[] args) throws Exception {
		String seedPath = args.length > 0 ? args[0] : "stubs/seed.json";
		Seed seed = Seed.load(seedPath);
		final AccountServer accountServer = new AccountServer(seed);
		accountServer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(accountServer::stop));
		final IntelliVisionServer intelliVisionServer = new IntelliVisionServer(seed.support);
		intelliVisionServer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(intelliVisionServer::stop));
		final YoicsServer yoicsServer = new YoicsServer(seed, accountServer);
		yoicsServer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(yoicsServer::stop));

		System.out.println("account server: " + accountServer.baseUrl());
		for (Seed.Account account : seed.accounts) {
			for (Map<String, String> device : accountServer.devices(account.email)) {
				System.out.println("camera " + device.get("scDeviceAddress") + " (" + device.get("scName") + ", "
						+ account.email + "): http://" + device.get("scLastAddress") + "/");
			}
		}
		System.out.println("IntelliVision server: " + intelliVisionServer.baseUrl());
		System.out.println("Yoics server: " + yoicsServer.baseUrl());
		Properties settings = new Properties();
		settings.setProperty(Constants.SETTING_STEM_SERVER_URL, accountServer.baseUrl());
		settings.setProperty(Constants.SETTING_INTELLIVISION_SERVER_URL, intelliVisionServer.baseUrl());
		settings.setProperty(Constants.SETTING_YOICS_URL, yoicsServer.proxyUrl());
		settings.setProperty(Constants.SETTING_YOICS_API_SERVER, yoicsServer.apiServer());
		System.out.println("preferences file \"" + Constants.MY_PREFERENCES + "\": " + settings);
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/standins.properties")) {
			settings.store(out, "written by stubs.StandIns");
		}

		Thread.currentThread().join();
	}
}

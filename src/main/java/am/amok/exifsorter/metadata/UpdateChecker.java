package am.amok.exifsorter.metadata;

import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.model.AppProperties;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks asynchronously whether a newer version of this program is available.
 */
public class UpdateChecker extends Thread {
	
	private static final Logger logger = LogManager.getLogger(UpdateChecker.class);

	private ProfileManager settings;
	private double latestVersion = 0;
	private boolean checkSucceeded;
	private Consumer<UpdateChecker> listener;
	
	/**
	 * @param listener notified once the update check has completed
	 */
	public UpdateChecker(Consumer<UpdateChecker> listener) {
		super();
		this.listener = listener;
		this.settings = ProfileManager.getDefaultInstance();
		AppProperties config = settings.getConfig();
		// These are JVM-wide system properties, so the proxy applies to every later plain-HTTP
		// connection in the process, not only to this check.
		if (config.isUseProxy()) {
			// Route HTTP requests through the configured proxy
			Properties props = System.getProperties();
			if (config.getProxyHost() != null) props.setProperty("http.proxyHost", config.getProxyHost());
			if (config.getProxyPort() != null) props.setProperty("http.proxyPort", config.getProxyPort().toString());
		}
	}

	private boolean fetchLatestVersion() {
		boolean checkSuccess = false;
		Properties props = new Properties();
		try (InputStream in = new URL("http://www.updates.example/updatecheck.php?prog_id=9").openStream()) {
			props.load(in);
			// A reply without "latestversion" parses as 0 and still counts as success; unparsable
			// text keeps the previous value and returns false.
			latestVersion = Double.parseDouble(props.getProperty("latestversion", "0"));
			checkSuccess = true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return checkSuccess;
	}
	
	/**
	 * Only returns a valid value after the notification has been received (when the check has completed). 
	 */
	public boolean isUpdateAvailable() {
		return (latestVersion > AppConstants.VERSION);
	}
	
	/**
	 * Only returns a valid value after the notification has been received (when the check has completed). 
	 */
	public double getLatestVersion() {
		return latestVersion;
	}
	
	@Override
	public void run() {
		this.checkSucceeded = fetchLatestVersion();
		// The listener runs on this checker thread and is called even when the check failed, so
		// callers should test isCheckSucceeded first.
		listener.accept(this);
	}

	public boolean isCheckSucceeded() {
		return checkSucceeded;
	}
	
}

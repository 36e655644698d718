package de.velnevio.mpiwg.itgroup.digilib.core.plugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in de.velnevio.mpiwg.itgroup.digilib.core; it holds the plug-in's
 * preference store.
 */
public class Activator extends AbstractUIPlugin {

	/** the running plug-in, null while it is not started. */
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after the super start has run and cleared before the super stop, so getDefault
		// gives a plug-in only while it is started.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the running plug-in, or null without an OSGi host.
	 */
	public static Activator getDefault() {
		return plugin;
	}

}

package net.sf.dorvitia.rhinodin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.sf.dorvitia.util.IContainerLink;
import net.sf.dorvitia.util.RUtil;

/**
 * Application whose UI is built by scripts. The script settings are set from Spring XML, or read
 * from the application properties when there is no container link.
 */
public abstract class AbstractScriptApplication extends RhinodinApplication {

	/**
	 * Runs named scripts after the application has started.
	 */
	public static interface IRhinodinScriptLink {
		/**
		 * Runs the scripts (names as for setScript) and returns the last result, autowired.
		 */
		Object obj(String scripts);

		/**
		 * Runs the scripts (names as for setScript) and returns the last result as it is.
		 */
		Object eval(String scripts);
	}

	private Collection<String> script = Collections.emptyList();
	private String globalScript;
	private Map<String, Object> globalVariables;
	private boolean injectLogger;

	protected abstract IRhinodinScriptLink getLink();

	/**
	 * @param scriptNames	resource names of the scripts, separated by commas or line endings
	 */
	public void setScript(String scriptNames) {
		this.script = RUtil.splitFileNames(scriptNames);
	}
	public Collection<String> getScript() {
		return script;
	}

	public void setGlobalScript(String scriptSource) {
		this.globalScript = scriptSource;
	}
	public String getGlobalScript() {
		return globalScript;
	}

	public void setGlobalVariables(Map<String, Object> variables) {
		this.globalVariables = variables;
	}
	public Map<String, Object> getGlobalVariables() {
		return globalVariables;
	}

	public void setInjectLogger(boolean inject) {
		this.injectLogger = inject;
	}
	public boolean isInjectLogger() {
		return injectLogger;
	}

	@Override
	protected void populateApplicationSettings() {
		super.populateApplicationSettings();
		String s = getProperty("script");
		if (s != null) {
			setScript(s);
		}
		s = getProperty("globalScript");
		if (s != null) {
			setGlobalScript(s);
		}
		s = getProperty("injectLogger");
		if (s != null) {
			setInjectLogger(RUtil.isTrueStr(s));
		}
	}

	/**
	 * The thread's context class loader, else the one that loaded this class.
	 */
	protected ClassLoader getClassLoaderToUse() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : AbstractScriptApplication.class.getClassLoader();
	}

	/**
	 * @return the named script resource as a UTF-8 reader, or null when there is none
	 */
	protected Reader getScriptReader(String scriptName) {
		InputStream in = getClassLoaderToUse().getResourceAsStream(scriptName);
		return in != null ? new InputStreamReader(in, RUtil.CHARSET_UTF8) : null;
	}

	/**
	 * Autowires the object through the container link when there is one.
	 */
	protected Object autowire(Object o) {
		IContainerLink cl = getContainerLink(true);
		if (cl != null && o != null) {
			cl.autowireBean(o);
		}
		return o;
	}
}

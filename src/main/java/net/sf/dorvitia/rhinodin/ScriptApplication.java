/*
 * Builds the application by running JSR 223 scripts. initInternal creates a ScriptEngineManager
 * with the class loader from getClassLoaderToUse, fills fresh bindings with the application,
 * request, session, context objects and configured global variables, then evaluates the global
 * script and each script named by getScript. obj and eval repeat these steps for names given as
 * one string, reusing the manager, so they need initInternal to have run first. Each evaluation
 * gets its own bindings, and obj also passes the result through autowire.
 */
package net.sf.dorvitia.rhinodin;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import net.sf.dorvitia.util.RUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptApplication extends AbstractScriptApplication 
implements AbstractScriptApplication.IRhinodinScriptLink {
	
	private static final Logger log = LoggerFactory.getLogger(ScriptApplication.class);
	/**
	 * Default engine name, replaced by the scriptEngineName property when no container link is
	 * found.
	 */
	private String scriptEngineName = "javascript";
	
	// values kept for efficiency (for subsequent calls) :
	private transient ScriptEngineManager semanager;  
	
	public void setScriptEngineName(String name) {
		this.scriptEngineName = name;
	}
	public String getScriptEngineName() {
		return scriptEngineName;
	}
	
	@Override
	protected void populateApplicationSettings() {
		super.populateApplicationSettings();
		String s = getProperty("scriptEngineName");
		if (s != null) {
			setScriptEngineName(s.trim());
			log.debug("populateApplicationSettings: scriptEngineName={}", s);
		}
	}
	
	protected void populateBindings(final Bindings bindings) {
		bindings.put("javax.script.filename", "globalScript");
		bindings.put("_application", this);
		// _locator is bound only when a container link exists.
		if (getContainerLink(true) != null) {
			bindings.put("_locator", this);
		}
		bindings.put("_request", getRequest());
		bindings.put("_servletContext", RI.getServletContext());
		bindings.put("_path", RI.getPath());
		bindings.put("_session", RI.getSession());
		bindings.put("_vaadinContext", getContext());
		if (isInjectLogger()) {
			bindings.put("_log", LoggerFactory.getLogger("globalScript"));
		}
		if (RUtil.hasLength(getGlobalVariables())) {
			// Global variables are put last, so they replace any built-in binding with the same
			// name.
			for (Map.Entry<String, Object> me : getGlobalVariables().entrySet()) {
				bindings.put(me.getKey(), me.getValue());
			}
		}
	}
	
	protected void evalGlobalScript(final ScriptEngine engine, final Bindings bindings) {
		// Does nothing when there is no global script; a ScriptException is wrapped in
		// IllegalStateException.
		if (!RUtil.hasLength(getGlobalScript())) return;

		try {
			engine.eval(getGlobalScript(), bindings);
		} catch (ScriptException e) {
			throw new IllegalStateException("Execution of globalScript with ScriptEngine failed: "
					+ RI.getRequestDebugInfo(getRequest(), this), e);
		}
	}
	
	protected Object evalScript(final ScriptEngine engine, final Bindings bindings, 
			final Collection<String> script) {
		// Names without a reader are skipped. The result is the value of the last script
		// evaluated, or null when none ran.
		Object result = null;
		for (String sn : script) {
			Reader r = getScriptReader(sn);
			if (r != null) {
				if (isInjectLogger()) {
					// The per-script logger and filename replace earlier values in the shared
					// bindings, so each script sees its own.
					bindings.put("_log", LoggerFactory.getLogger(sn));
				}
				bindings.put("javax.script.filename", sn);
				try {
					result = engine.eval(r, bindings);
				} catch (ScriptException e) {
					throw new IllegalStateException("Execution of '" + sn + "' with ScriptEngine failed: "
							+ RI.getRequestDebugInfo(getRequest(), this), e);
				} finally {
					try {
						// Closed in the finally block, so the reader is released even when
						// evaluation fails.
						r.close();
					} catch (IOException e) {
						// the script has been read by then; a failed close loses nothing
					}
				}
			}
		}
		return result;
	}
	
	@Override
	protected void initInternal() {
		ClassLoader cl = getClassLoaderToUse();
		semanager = new ScriptEngineManager(cl);
		ScriptEngine engine = semanager.getEngineByName(getScriptEngineName());
		Bindings bindings = engine.createBindings();
		populateBindings(bindings);
		evalGlobalScript(engine, bindings);
		evalScript(engine, bindings, getScript());
	}


	@Override
	protected IRhinodinScriptLink getLink() {
		return this;
	}
	
	
	public Object obj(final String scripts) {
		ScriptEngine engine = semanager.getEngineByName(getScriptEngineName());
		Bindings bindings = engine.createBindings();
		populateBindings(bindings);
		evalGlobalScript(engine, bindings);
		Object o = evalScript(engine, bindings, RUtil.splitFileNames(scripts));
		return autowire(o);
	}
	
	public Object eval(final String scripts) {
		ScriptEngine engine = semanager.getEngineByName(getScriptEngineName());
		Bindings bindings = engine.createBindings();
		populateBindings(bindings);
		evalGlobalScript(engine, bindings);
		return evalScript(engine, bindings, RUtil.splitFileNames(scripts));
	}
	
}

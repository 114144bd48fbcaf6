/*
 * Holds the general-section settings: identity strings, feature switches, numeric limits and four
 * maps built from comma-separated lists, all filled by parse from a general element. Boolean and
 * int settings live in atomics that are updated in place, so an absent or malformed element keeps
 * the value from construction or the last parse. Plain string fields are overwritten with null
 * when their element is absent. Getters expose the private values, and getSubmitIntervalSeconds
 * reports a fixed 120 when is_sdk is set.
 */
package com.ixnodor.agent.app.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class MGeneral extends MModel {
	private String applicationName;
	private String agentId;

	private String lanAlertEmail;
	/**
	 * The default endpoint, which parse also restores whenever the element is missing or blank.
	 */
	public String cloudTimer = "http://portal.rumvendor.example/server_clock";
	public String download;
	public AtomicBoolean goJson = new AtomicBoolean(false);
	private AtomicBoolean enableSSL = new AtomicBoolean(false);
	private AtomicBoolean enableAudit = new AtomicBoolean(false);
	private AtomicBoolean enableBrowserMonitoring = new AtomicBoolean(false);
	private AtomicBoolean enableAgent = new AtomicBoolean(false);
	private AtomicInteger logLimitMB = new AtomicInteger(0);
	private AtomicBoolean maxNumInstructionsEnable = new AtomicBoolean(false);
	public AtomicBoolean clearTopPerSnapshot = new AtomicBoolean(false);
	/**
	 * Both limits stay 11 until a parse supplies a valid integer.
	 */
	private AtomicInteger maxNumInstructions = new AtomicInteger(11);
	private AtomicInteger submitIntervalSeconds = new AtomicInteger(11);
	public String sendMethod;
	public Map<String, Integer> contextPaths4JSInjection = new ConcurrentHashMap<String, Integer>();
	public Map<String, Integer> contextPaths4Interception = new ConcurrentHashMap<String, Integer>();
	public Map<String, Integer> userCodePackage = new ConcurrentHashMap<String, Integer>();
	public Map<String, Integer> blackList = new ConcurrentHashMap<String, Integer>();
	public String javaScriptToinject;
	public boolean is_sdk = false;
	
	public String getApplicationName() {
		return applicationName;
	}

	public String getAgentId() {
		return agentId;
	}

	public boolean getEnableSSL() {
		return enableSSL.get();
	}

	@Override
	public void parse(Node node) {

		// These plain strings become null when their element is missing, unlike the atomic
		// settings below.
		applicationName = getContent(node, "applicationName");
		agentId = getContent(node, "agentId");

		lanAlertEmail = getContent(node, "lanAlertEmail");
		cloudTimer = getContent(node, "cloudTimer");
		if (cloudTimer == null || cloudTimer.replaceAll("\\s", "").equals("")) {
			cloudTimer = "http://portal.rumvendor.example/server_clock";
		}
		download = getContent(node, "download");
		// Boolean.valueOf yields true only for "true" in any case, so a present "yes" or "1" sets
		// false, while a missing element keeps the old value.
		setBoolean(goJson, node, "goJson");
		setBoolean(enableSSL, node, "enableSSL");
		setBoolean(enableAudit, node, "enableAudit");
		setBoolean(enableAgent, node, "enableAgent");
		setBoolean(enableBrowserMonitoring, node, "enableBrowserMonitoring");
		setBoolean(maxNumInstructionsEnable, node, "maxNumInstructionsEnable");
		setBoolean(clearTopPerSnapshot, node, "clearTopPerSnapshot");
		// Non-numeric text such as "ten" leaves the current value in place.
		setInt(logLimitMB, node, "logLimitMB");
		setInt(maxNumInstructions, node, "maxNumInstructions");
		setInt(submitIntervalSeconds, node, "submitIntervalSeconds");
		sendMethod = getContent(node, "sendMethod");
		// populateMap and getContent catch their own errors, so this catch sees only XPath
		// evaluation failures, and such a failure skips the remaining maps and javaScriptToinject.
		try {
			Node n1 = (Node) path.evaluate("contextPaths4JSInjection", node,
					XPathConstants.NODE);
			// Each map ends up mirroring its list: after "a,c", a reload listing "a,b" leaves keys
			// a and b.
			populateMap(n1, contextPaths4JSInjection);

			Node n2 = (Node) path.evaluate("contextPaths4Interception", node,
					XPathConstants.NODE);
			populateMap(n2, contextPaths4Interception);

			Node n3 = (Node) path.evaluate("userCodePackage", node,
					XPathConstants.NODE);
			populateMap(n3, userCodePackage);

			Node n4 = (Node) path.evaluate("blackList", node,
					XPathConstants.NODE);
			populateMap(n4, blackList);

			javaScriptToinject = getContent(node, "javaScriptToinject");
		} catch (Exception e) {
			// do nothing currently
		}
	}

	public String getLanAlertEmail() {
		return lanAlertEmail;
	}

	public boolean getEnableAudit() {
		return enableAudit.get();
	}

	public boolean getEnableBrowserMonitoring() {
		return enableBrowserMonitoring.get();
	}

	public boolean getEnableAgent() {
		return enableAgent.get();
	}

	public int getLogLimitMB() {
		return logLimitMB.get();
	}

	public boolean getMaxNumInstructionsEnable() {
		return maxNumInstructionsEnable.get();
	}

	public int getMaxNumInstructions() {
		return maxNumInstructions.get();
	}

	public int getSubmitIntervalSeconds() {
		// When is_sdk is set, the configured interval is ignored.
		if (is_sdk) {
			return 120;
		}
		return submitIntervalSeconds.get();
	}
}

/*
 * Holds process-wide agent settings in static atomic fields and fills them from an XML document
 * that comes from a file path, an Android asset or a built-in string. Each load parses the
 * document once and hands the appInfo, general and recordInfo subtrees to the three model objects.
 * It then copies the root-level and task-level values into the atomics, and an element that is
 * absent leaves the earlier value in place. A load that completes clears forceReload and
 * increments refreshCounter. excludedClass tests a class name against four queues of exclusion
 * rules.
 */
package com.ixnodor.agent.app.conf;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ConfManager extends Thread {

	public static String ixnodorFolder;

	public static MAppInfo mappInfo = new MAppInfo();
	public static MGeneral mgeneral = new MGeneral();
	public static MRecordInfo mrecord = new MRecordInfo();

	/**
	 * Cleared at the end of each readConf_ that gets past parsing and every XPath step.
	 */
	public static AtomicBoolean forceReload = new AtomicBoolean(false);
	private static ConfManager conf;
	private static String confFile;

	private static XPath path = XPathFactory.newInstance().newXPath();

	/**
	 * The four exclusion queues read by excludedClass; the concurrent queues let it iterate while
	 * other threads change them without a ConcurrentModificationException.
	 */
	public static ConcurrentLinkedQueue<String> excludeFullClassNameByStartWith = new ConcurrentLinkedQueue<String>();
	public static ConcurrentLinkedQueue<String> excludeFullClassNameByEndWith = new ConcurrentLinkedQueue<String>();
	public static ConcurrentLinkedQueue<String> excludeFullClassNameByContain = new ConcurrentLinkedQueue<String>();
	public static ConcurrentLinkedQueue<String> excludeFullClassNameByRegex = new ConcurrentLinkedQueue<String>();
	public static AtomicBoolean debug = new AtomicBoolean(true);
	public static AtomicBoolean recordThrownError = new AtomicBoolean(false);
	public static AtomicBoolean recordUncaughtError = new AtomicBoolean(true);
	/**
	 * The task defaults below stay in force whenever the task element or one of its children is
	 * missing, because MModel.setInt leaves the atomic untouched on any failure.
	 */
	public static AtomicInteger task_number_of_writers_per_topic = new AtomicInteger(
			3);
	public static AtomicInteger task_buffer_size_MB_per_writer = new AtomicInteger(
			20);
	public static AtomicInteger task_bookers_check_interval_MS = new AtomicInteger(
			1);
	public static AtomicInteger task_pool_drain_size = new AtomicInteger(36);
	public static AtomicInteger task_pool_sleep_nano = new AtomicInteger(1);
	public static AtomicInteger task_pool_sleep_milli = new AtomicInteger(5);
	public static AtomicInteger task_work_thread_priority = new AtomicInteger(
			-1);
	public static AtomicInteger task_dump_interval_minute = new AtomicInteger(1);

	public static String injectJs; // the JS to be inserted to the browser
	/**
	 * Incremented once per completed readConf_, so a changed value means a load has finished since
	 * it was last read.
	 */
	public static AtomicInteger refreshCounter = new AtomicInteger(0);
	public static AtomicInteger thresholdMaxCPUUsage = new AtomicInteger(85);
	public static AtomicInteger thresholdLeasFreeHeapMB = new AtomicInteger(
			1200);

	/**
	 * Filled from userClassNames.txt with one trimmed line per entry, so a blank line adds an
	 * empty string; the list is appended to and never cleared.
	 */
	public static List<String> userClassNames = new ArrayList<String>();

	/**
	 * Errors are printed and swallowed, and lines read before a failure stay in the list.
	 */
	private static void readUserClassNames(AssetManager am, String file) {
		try {
			InputStream is = am.open(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				userClassNames.add(line.trim());
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ConfManager() {
	};

	/**
	 * conf is set before readConf runs, so after the first call a later call does nothing, even if
	 * the first one threw.
	 */
	public static void init(String confFile) throws Exception {
		if (conf == null) {
			conf = new ConfManager();
			ConfManager.confFile = confFile;
			readConf();
		}
	}

	/**
	 * Parses a built-in document that has only debug, enable, injectJs and appInfo/appKey. It
	 * shares the inited flag with init(AssetManager), so whichever of the two succeeds first
	 * blocks the other; on failure inited stays false and a later call retries.
	 */
	public static void initPaySDK() {
		if (!inited) {
			String text = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><agent-app> <debug>true</debug> <enable>true</enable> <injectJs>http://portal.rumvendor.example/rum/Event4Android.js</injectJs> <appInfo> <appKey>YOUR_APP_KEY</appKey> </appInfo> </agent-app>";
			try {
				InputStream is = new ByteArrayInputStream(text.getBytes());
				ConfManager.readConf_(is);
				inited = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set only after a successful asset or built-in load.
	 */
	private static boolean inited = false;

	public static void init(AssetManager am) {
		if (!inited) {
			try {
				InputStream is = am.open("ixnodor-mobile.xml");
				readConf_(is);
				// readUserClassNames catches its own errors, so a missing userClassNames.txt still
				// lets inited become true.
				readUserClassNames(am, "userClassNames.txt");
				inited = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any open or parse error goes up to init(String).
	 */
	private static void readConf() throws Exception {
		File file = new File(confFile);
		FileInputStream fileInputStream = new FileInputStream(confFile);
		readConf_(fileInputStream);
	}

	private static void readConf_(InputStream fileInputStream)
			throws ParserConfigurationException, SAXException, IOException,
			XPathExpressionException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations where the parser supports it
		try {
			// DOCTYPE declarations are rejected where the parser supports this feature; otherwise
			// parsing goes on without it, and entity references are left unexpanded either way.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		factory.setExpandEntityReferences(false);
		DocumentBuilder dbd = factory.newDocumentBuilder();
		org.w3c.dom.Document doc = dbd.parse(fileInputStream);
		// The stream is closed here after a successful parse, so callers don't close it.
		fileInputStream.close();
		// evaluate returns null when the element is absent, and that null is passed on to the
		// parse method.
		Node nodeAppInfo = (Node) path.evaluate("agent-app/appInfo", doc,
				XPathConstants.NODE);
		mappInfo.parse(nodeAppInfo);
		Node nodeGeneral = (Node) path.evaluate("agent-app/general", doc,
				XPathConstants.NODE);
		mgeneral.parse(nodeGeneral);
		Node nodeRecordInfo = (Node) path.evaluate("agent-app/recordInfo", doc,
				XPathConstants.NODE);
		mrecord.parse(nodeRecordInfo);
		Node root = (Node) path.evaluate("agent-app", doc, XPathConstants.NODE);
		MModel.setInt(ConfManager.thresholdMaxCPUUsage, root,
				"thresholdMaxCPUUsage");
		MModel.setInt(ConfManager.thresholdLeasFreeHeapMB, root,
				"thresholdLeasFreeHeapMB");

		// Unlike values read through getContent, injectJs keeps its raw text, whitespace included,
		// and is replaced only when the element holds something other than whitespace.
		Node nodeInjectJs = (Node) path.evaluate("injectJs", root,
				XPathConstants.NODE);
		if (nodeInjectJs != null) {
			String tmp = nodeInjectJs.getTextContent();
			if (tmp != null && !tmp.replaceAll("\\s", "").equals("")) {
				injectJs = tmp;
			}
		}
		MModel.setBoolean(ConfManager.debug, root, "debug");
		MModel.setBoolean(ConfManager.recordThrownError, root,
				"recordThrownError");
		MModel.setBoolean(ConfManager.recordUncaughtError, root,
				"recordUncaughtError");
		// get 'task' node from the configuration
		Node nodeTask = (Node) path.evaluate("task", root, XPathConstants.NODE);
		// nodeTask may be null, in which case every setInt below fails silently and the defaults
		// remain.
		MModel.setInt(ConfManager.task_number_of_writers_per_topic, nodeTask,
				"task_number_of_writers_per_topic");
		MModel.setInt(ConfManager.task_buffer_size_MB_per_writer, nodeTask,
				"task_buffer_size_MB_per_writer");
		MModel.setInt(ConfManager.task_bookers_check_interval_MS, nodeTask,
				"task_bookers_check_interval_MS");
		MModel.setInt(ConfManager.task_pool_drain_size, nodeTask,
				"task_pool_drain_size");
		MModel.setInt(ConfManager.task_pool_sleep_nano, nodeTask,
				"task_pool_sleep_nano");
		MModel.setInt(ConfManager.task_pool_sleep_milli, nodeTask,
				"task_pool_sleep_milli");
		MModel.setInt(ConfManager.task_work_thread_priority, nodeTask,
				"task_work_thread_priority");
		MModel.setInt(ConfManager.task_dump_interval_minute, nodeTask,
				"task_dump_interval_minute");
		// Reached only when parsing and every XPath evaluation above succeeded, because their
		// exceptions go up to the caller.
		ConfManager.forceReload.set(false);
		ConfManager.refreshCounter.incrementAndGet();
	}

	/**
	 * Each loop stops at its first hit, but the later loops still run, so the result is the OR of
	 * all four tests. With all queues empty it returns false. For example, "com.x.FooTest" with
	 * "Test" in the ends-with queue gives true.
	 */
	public static boolean excludedClass(String className) {
		boolean excluded = false;
		for (String s : ConfManager.excludeFullClassNameByStartWith) {
			if (className.startsWith(s)) {
				excluded = true;
				break;
			}
		}
		for (String s : ConfManager.excludeFullClassNameByEndWith) {
			if (className.endsWith(s)) {
				excluded = true;
				break;
			}
		}
		for (String s : ConfManager.excludeFullClassNameByContain) {
			if (className.indexOf(s) >= 0) {
				excluded = true;
				break;
			}
		}
		for (String s : ConfManager.excludeFullClassNameByRegex) {
			// The pattern is compiled on every call, and an invalid expression throws
			// PatternSyntaxException to the caller.
			Pattern pat = Pattern.compile(s);
			Matcher mat = pat.matcher(className);
			// find accepts a match anywhere in the name, so the regex "Test" matches
			// "com.a.MyTest" unless it is anchored.
			if (mat.find()) {
				excluded = true;
				break;
			}
		}
		return excluded;
	}
}

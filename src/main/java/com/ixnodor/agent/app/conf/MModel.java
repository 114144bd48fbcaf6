/*
 * Base type for the configuration models, with static helpers that read a child element by XPath
 * relative to a node and store its text with all whitespace removed. setInt, setBoolean,
 * populateMap and getContent swallow every exception, so a null node, a missing element or a bad
 * value leaves the target unchanged or yields null. populateList instead lets XPath errors reach
 * its caller. Subclasses implement parse using these helpers.
 */
package com.ixnodor.agent.app.conf;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class MModel {
	public static XPath path = XPathFactory.newInstance().newXPath();

	public static void setInt(AtomicInteger boo, Node node, String attriName) {
		try {
			Node topicNameNode = (Node) path.evaluate(attriName, node,
					XPathConstants.NODE);
			;
			// Whitespace is stripped first, so " 4 2 " becomes 42, while "4.5" throws and the
			// value is kept.
			int b = Integer.valueOf(norm(topicNameNode.getTextContent()));
			boo.set(b);
		} catch (Exception e) {
			// do nothing currently
		}
	}

	public static void populateMap(Node node, Map<String, Integer> stats) {

		try {
			String tmp = MModel.norm(node.getTextContent());
			if (tmp != null) {

				// split the comma-separated entries of the node
				String[] sa = tmp.replaceAll("\\s", "").split(",");

				// add entries not yet in the map
				for (String s : sa) {
					// New keys get 1, and existing keys keep their current value.
					if (stats.get(s) == null) {
						stats.put(s, 1);
					}
				}

				// remove map entries that are no longer listed
				Set<String> dels = new HashSet<String>();
				for (Iterator<String> it = stats.keySet().iterator(); it
						.hasNext();) {
					String name = it.next();
					boolean find = false;
					for (String s : sa) {
						if (s.equals(name)) {
							find = true;
							break;
						}
					}
					if (!find) {
						dels.add(name);
					}
				}
				for (String key : dels) {
					stats.remove(key);
				}
			}
		} catch (Exception e) {
			// do nothing currently
		}
	}

	public static void setBoolean(AtomicBoolean boo, Node node,
			String attriName) {
		try {
			Node topicNameNode = (Node) path.evaluate(attriName, node,
					XPathConstants.NODE);
			;
			boolean b = Boolean.valueOf(norm(topicNameNode.getTextContent()));
			boo.set(b);
		} catch (Exception e) {
			// do nothing currently
		}
	}

	public static String getContent(Node node, String name) {
		String s = null;
		try {
			Node topicNameNode = (Node) path.evaluate(name, node,
					XPathConstants.NODE);
			;
			// A null node or a missing child makes getTextContent throw, which is caught, so the
			// result is null.
			s = norm(topicNameNode.getTextContent());
		} catch (Exception e) {
			// do nothing currently
		}
		return s;
	}

	/**
	 * Removes all whitespace, inner whitespace included, so "my app" becomes "myapp".
	 */
	public static String norm(String ori) {
		return ori == null ? null : ori.replaceAll("\\s+", "");
	}

	public abstract void parse(Node node);

	public static void populateList(Node nodeParent,
			ConcurrentLinkedQueue<String> targetList, String eleName)
			throws Exception {
		NodeList list = (NodeList) path.evaluate(eleName, nodeParent,
				XPathConstants.NODESET);
		// The clear happens only after evaluate succeeds, so an XPath error leaves the queue as it
		// was; empty texts are skipped.
		targetList.clear();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			String t = norm(node.getTextContent());
			if (!"".equals(t)) {
				targetList.add(t);
			}
		}
	}

	/**
	 * Needs an accessible no-argument constructor and returns null on any failure after printing
	 * the stack trace.
	 */
	protected Object getInstance(String className) {
		Object rtn = null;
		try {
			rtn = Class.forName(className).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}
}

/*
 * Holds the application identity read from an appInfo element, fills in defaults for the user-info
 * endpoint and the collectors, and joins three of the identifiers into appInfo.
 */
package com.ixnodor.agent.app.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class MAppInfo extends MModel {
	public String accountId;
	public String appId;
    public String appInfo; //appKey_domainId_appId
	public String appKey;
	public String domainId;
    public String hostId;
	public String sendMethod;
    public String userInfo;

	/**
	 * Keys are the endpoints from the comma-separated collectors element, each mapped to 1 by
	 * populateMap.
	 */
	public Map<String, Integer> collectors = new ConcurrentHashMap<String, Integer>();

	@Override
	public void parse(Node node) {
		try {
			accountId = getContent(node, "accountId");
			appKey = getContent(node, "appKey");
			domainId = getContent(node, "domainId");
			appId = getContent(node, "appId");
            hostId = getContent(node, "hostId");
            sendMethod = getContent(node, "sendMethod");
            userInfo = getContent(node, "userInfo");
            if (userInfo == null) {
                userInfo = "http://portal.rumvendor.example/sdk/agent/modify_user_info";
            }

            // When the element is absent populateMap fails silently and keeps the earlier entries;
            // the default endpoint is added only if the map is still empty after that.
            Node nodeCollectors = (Node) path.evaluate("collectors", node, XPathConstants.NODE);
			populateMap(nodeCollectors, collectors);
            if (collectors.size() == 0) {
                collectors.put("http://data.rumvendor.example/mobile_rum/agentApi?version=v2", 1);
            }
            // For example, appKey "k", domainId "d" and appId "7" give "k_d_7"; a missing part
            // appears as "null".
            appInfo = appKey+"_"+domainId+"_"+appId;
		} catch (Exception e) {
			// do nothing currently
		}
	}
}

package com.galdavik.userinfo;

import javax.servlet.http.HttpSession;

/**
 * Keeps the user name of a session, so that any server-side code can read it.
 */
public class MWUserInfo {

	static final String USERNAME = "__MWUSERINFO_userName";

	/**
	 * @return The user name stored in the session, or null
	 */
	public static String getUserName(HttpSession session) {
		return (String)session.getAttribute(USERNAME);
	}

	public static void setUserName(HttpSession session, String userName) {
		session.setAttribute(USERNAME, userName);
	}
}

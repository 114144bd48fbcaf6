package com.me.renvidex.utility;

/**
 * The message list's database helper. MessageFragment only declares a field of this type and
 * never creates or calls one, so the type has no members.
 */
public class MessegeDBHelper {
}

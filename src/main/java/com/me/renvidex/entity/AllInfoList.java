/*
 * Declares an empty class with no fields or methods; the fragment's list uses it as its element
 * type.
 */
package com.me.renvidex.entity;

public class AllInfoList {
}

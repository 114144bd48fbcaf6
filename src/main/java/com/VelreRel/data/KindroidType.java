package com.VelreRel.data;

/**
 * Tag Interface, Android server atom response
 * 
 */
public interface KindroidType {

}

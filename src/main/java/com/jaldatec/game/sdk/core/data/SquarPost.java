/*
 * Serializable post type that holds no fields; neither constructor stores anything.
 */
package com.jaldatec.game.sdk.core.data;

import java.io.Serializable;

public class SquarPost implements Serializable {

	public SquarPost(){}
	
	public SquarPost(String caption){}
	
}

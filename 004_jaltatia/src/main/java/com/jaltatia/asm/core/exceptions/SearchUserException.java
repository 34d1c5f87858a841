/*
 * Checked exception classed as either a regular-expression error or a database error; setType can
 * change the class after construction.
 */
package com.jaltatia.asm.core.exceptions;

public class SearchUserException extends Exception{
	
	private static final long serialVersionUID = 210432018301418301L;
	
	public static enum Type {REGEXP_ERROR, DB_ERROR};
	
	Type type;
	
	public SearchUserException(Type t, String msg){
		super(msg);
		type = t;
	}
	
	public Type getType(){
		return type;
	}
	
	public void setType(Type t){
		type = t;
	}

}

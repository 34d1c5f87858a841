package com.jaltatia.asm.datamgr.helpers;

/**
 * The category and type with which System Manager labels a contact's address.
 */
public class SmgrContactEnums
{
	private final String category;
	private final String type;

	public SmgrContactEnums(String category, String type)
	{
		this.category = category;
		this.type = type;
	}

	public String getCategory()
	{
		return category;
	}

	public String getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return "SmgrContactEnums [category=" + category + ", type=" + type + "]";
	}
}

package com.jaltatia.collaboration.data.api.model;

import java.io.Serializable;

/**
 * UserHandleSubType holds one handle sub type (cshandlesubtypeenum): its id, name and the id of
 * the handle type it belongs to.
 */
public class UserHandleSubType implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private long typeId;

	public Long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}
}

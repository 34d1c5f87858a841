/*
 * Mutable record for one event catalog entry: an id plus version, family, event type, style,
 * schema type, schema and two display names. Each field has a getter and a setter.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class EventCatalog {
	
	/**
	 * Id is a boxed Long, so it can be null, for example before it is assigned.
	 */
	private Long   id;
	private String version;
	private String family;
	private String eventType;
	private String style;
	private String eventSchemaType;
	private String schema;
	private String familyDisplay;
	private String eventTypeDisplay;

	/**
	 * Takes all nine values in field order and stores them without checks, so null arguments are
	 * kept as given.
	 */
	public EventCatalog(Long id, String version, String family,	String eventType, String style,
							String eventSchemaType, String schema, String familyDisplay, String eventTypeDisplay) {
		super();
		this.id = id;
		this.version = version;
		this.family = family;
		this.eventType = eventType;
		this.style = style;
		this.eventSchemaType = eventSchemaType;
		this.schema = schema;
		this.familyDisplay = familyDisplay;
		this.eventTypeDisplay = eventTypeDisplay;
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getFamily() {
		return family;
	}
	
	public void setFamily(String family) {
		this.family = family;
	}
	
	public String getEventType() {
		return eventType;
	}
	
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getEventSchemaType() {
		return eventSchemaType;
	}

	public void setEventSchemaType(String eventSchemaType) {
		this.eventSchemaType = eventSchemaType;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getFamilyDisplay() {
		return familyDisplay;
	}

	public void setFamilyDisplay(String familyDisplay) {
		this.familyDisplay = familyDisplay;
	}

	public String getEventTypeDisplay() {
		return eventTypeDisplay;
	}

	public void setEventTypeDisplay(String eventTypeDisplay) {
		this.eventTypeDisplay = eventTypeDisplay;
	}
	
	/**
	 * The labels do not follow the field names: family prints as "Family", eventType as "Type" and
	 * eventSchemaType as "Schema Type".
	 */
	@Override
	public String toString() {
		return "Event Catalog [id=" + id + ", version=" + version + ", Family=" + family + ", Type=" + eventType + ", Style=" + style
				+ ", Schema Type=" + eventSchemaType + ", Schema=" + schema + ", Family Display=" + familyDisplay + ", Event Type Display=" + eventTypeDisplay + "]";
	}
	
}

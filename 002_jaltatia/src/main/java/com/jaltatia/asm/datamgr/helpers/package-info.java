/**
 * Places this package's JAXB-bound types in one namespace with qualified elements.
 */
@XmlSchema(namespace = "http://xml.jaltatia.com/endpointAPI", elementFormDefault = XmlNsForm.QUALIFIED)
package com.jaltatia.asm.datamgr.helpers;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

/*
 * Validates the child elements of one XML element against per-name occurrence limits and a
 * nillable flag. Callers first register each expected name with addRequiredElement,
 * addOptionalElement or addUnboundedElement. They then call openDescriptor, pass each child to
 * foundElement, and finish with noMoreElements. Limits live in this checker and counts live only
 * in the descriptor, so one checker can serve many elements if each gets its own descriptor. All
 * names must be registered before openDescriptor, because the descriptor's size is fixed from the
 * map size at that moment.
 */
package com.jaltatia.asm.jdom;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.jdom.exceptions.ElementCheckerException;
import com.jaltatia.asm.jdom.exceptions.MissingElementCheckerException;
import com.jaltatia.asm.jdom.exceptions.NotNillableElementCheckerException;
import com.jaltatia.asm.jdom.exceptions.UnexpectedElementCheckerException;
import com.jaltatia.common.logging.client.Logger;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

public class ElementChecker {
    /**
     * Maps each element name to its limits; a limit's index is the map size at registration, so
     * distinct names get slots 0, 1, 2 and so on.
     */
    private HashMap<String, ElementLimits> elemLimitsMap = new HashMap<String, ElementLimits>();

    private static Logger log = AsmLogger.getLogger(ElementChecker.class);

    public ElementCheckerDescriptor openDescriptor() {
        return new ElementCheckerDescriptor(elemLimitsMap.size());
    }

    /**
     * Gives false for unregistered names and for names registered as optional or unbounded (min
     * 0).
     */
    public boolean isRequired(String elemName) {
        ElementLimits limits = elemLimitsMap.get (elemName);
        return ((limits != null) && (limits.getMin() > 0));
    }

	public void addRequiredElement (String name) {
		elemLimitsMap.put (name, new ElementLimits (1, 1, elemLimitsMap.size()));
	}

	// convenience overloaded method
	public void addRequiredElement (String name, boolean nillable) {
		elemLimitsMap.put (name,
				           new ElementLimits (1, 1, elemLimitsMap.size(), nillable));
	}

	public void addOptionalElement (String elemName) {
		elemLimitsMap.put (elemName, new ElementLimits (0, 1, elemLimitsMap.size()));
	}

	// convenience overloaded method
	public void addOptionalElement (String elemName, boolean nillable) {
		elemLimitsMap.put (elemName,
				           new ElementLimits (0, 1, elemLimitsMap.size(), nillable));
	}

	public void addUnboundedElement (String elemName) {
		// Unbounded means min 0 and max -1, which both count checks treat as having no upper
		// limit.
		elemLimitsMap.put (elemName, new ElementLimits (elemLimitsMap.size()));
	}

	// convenience overloaded method
	public void addUnboundedElement (String elemName, boolean nillable) {
		elemLimitsMap.put (elemName, new ElementLimits (elemLimitsMap.size(), nillable));
	}

	public boolean foundElement (ElementCheckerDescriptor desc, Element elem, Class<?> cls,
					             final boolean ignoreUnknownElement) throws UnexpectedElementCheckerException, NotNillableElementCheckerException {
		String elemName = elem.getName();
        final boolean isInfo = log.isInfoEnabled();
        final String fcn_name = "foundElement";

        ElementLimits limits = elemLimitsMap.get (elemName);

		// An unknown name either returns false after an info log, leaving every counter untouched,
		// or throws with a null message when ignoreUnknownElement is false.
		if (limits == null) {
			if (ignoreUnknownElement) {
				if (isInfo) {
					log.info(fcn_name + ": unexpected element <" + elemName + "> in request will be ignored");
				}
			    return false;	// element was not 'found'
			}
			else {
				throw new UnexpectedElementCheckerException(elemName, cls, null);
			}
		}

		// check if element contains nil
		Boolean isNil = JDomUtils.isNilAttribute (elem);
		// A nil attribute in the schema-instance namespace is rejected for a name not registered
		// as nillable, whether its value is "true" or not.
		if ((isNil != null) && (!(limits.getNillable()))) {
			throw new NotNillableElementCheckerException (elemName, cls,
					                                      "element contains nil attribute but is not nillable " + elem.getAttributeValue ("nil", Namespace.getNamespace (JDomConstants.XMLSchema_Instance)));
		}

		// The count is raised before the max check so the current element is included: for an
		// optional element (max 1), the first occurrence gives count 1 and passes, and the second
		// gives 2 and throws.
		int index = limits.getIndex();
		int count = desc.getCount (index);
		desc.setCount (index, ++count);

		int max = limits.getMax();

		// With max -1 this test is skipped, so foundElement never fails on count for unbounded
		// names.
		if ((max > 0) && (count > max)) {
			throw new UnexpectedElementCheckerException (elemName, cls,
						                                 "min allowed " + limits.getMin() + ", max allowed " + max + ", current count " + count);
		}
		return true;	// element was 'found'
	}

	public void noMoreElements (ElementCheckerDescriptor desc, Class<?> cls)
	                                   throws ElementCheckerException {
        final boolean isFiner = log.isFinerEnabled();
        final String fcn_name = "noMoreElements";

        if (isFiner) {
            log.finer(fcn_name + " enter" + ", class " + cls.getName());
        }

        // Every registered name is checked, including names never seen; when several fail, HashMap
        // order decides which one is reported.
        for (Map.Entry<String, ElementLimits> entry : elemLimitsMap.entrySet()) {
			checkElemCounter (desc, entry.getKey(), entry.getValue(), cls);
		}

        if (isFiner) {
            log.finer(fcn_name + " leave");
        }
	}

	private void checkElemCounter (ElementCheckerDescriptor desc,
                                   String elemName, ElementLimits limits, Class<?> cls)
			                              throws ElementCheckerException {
        final boolean isFiner = log.isFinerEnabled();
        final int count = desc.getCount(limits.getIndex());
        final int min = limits.getMin();
        final int max = limits.getMax();
        final String fcn_name = "checkElemCounter";

        if (isFiner) {
            log.finer(fcn_name + " enter" + ", elemName " + elemName + ", count " + count + ", min " + min + ", max " + max + ", cls " + cls.getName());
        }

        // A required element that was never found has count 0, below min 1, so the message reads
        // "actual 0".
        if (count < min) {
			throw new MissingElementCheckerException (elemName, cls,
										              " min allowed " + min + ", max allowed " + max + ", actual " + count);
		}
		if ((max >= 0) && (count > max)) {
			throw new UnexpectedElementCheckerException (elemName, cls,
										                 "min allowed " + min + ", max allowed " + max + ", actual " + count);
		}

        if (isFiner) {
            log.finer(fcn_name + " leave");
        }
	}
}

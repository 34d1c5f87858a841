/*
 * Checks how ElementChecker counts child elements. The checker declares one required, one optional
 * and one unbounded element name. Each test opens a descriptor, reports the children one by one
 * with foundElement and closes with noMoreElements, which rejects a required element that was
 * never found.
 */
package com.jaltatia.asm.jdom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.asm.jdom.exceptions.MissingElementCheckerException;
import com.jaltatia.asm.jdom.exceptions.UnexpectedElementCheckerException;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

/** The JDOM element checker counts children against their limits. */
class ElementCheckerTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts from a freshly
     * configured checker.
     */
    private final ElementChecker checker = new ElementChecker();
    {
        checker.addRequiredElement("name");
        checker.addOptionalElement("description");
        checker.addUnboundedElement("handle");
    }

    @Test
    void requestWithinLimitsPasses() throws Exception {
        ElementCheckerDescriptor desc = checker.openDescriptor();
        // One required name and two unbounded handles stay within every limit.
        for (String n : new String[] {"name", "handle", "handle"}) {
            checker.foundElement(desc, new Element(n), getClass(), false);
        }
        // With the last argument true, an unknown element is answered with false instead of an
        // exception.
        assertFalse(checker.foundElement(desc, new Element("extra"), getClass(), true));
        checker.noMoreElements(desc, getClass());
    }

    @Test
    void missingRepeatedAndUnknownElementsAreRejected() throws Exception {
        ElementCheckerDescriptor desc = checker.openDescriptor();
        checker.foundElement(desc, new Element("description"), getClass(), false);
        assertThrows(UnexpectedElementCheckerException.class,
                () -> checker.foundElement(desc, new Element("description"), getClass(), false));
        // Unknown names are rejected when the last argument is false.
        assertThrows(UnexpectedElementCheckerException.class,
                () -> checker.foundElement(desc, new Element("extra"), getClass(), false));
        // name was never found, so closing the descriptor fails.
        assertThrows(MissingElementCheckerException.class, () -> checker.noMoreElements(desc, getClass()));
    }
}

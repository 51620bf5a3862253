/*
 * Checks how RelayBean turns METHOD_<n>_* properties into MethodDesc entries, how updates to those
 * properties are logged, and how a call to an unknown method is refused.
 */
package com.alvotro.skm.om.service.SKM;

import static org.junit.Assert.*;

import com.alvotro.skm.om.api.Method;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class RelayBeanTest {

    /**
     * Maps parameter names to preset values, sorted by name, after asserting that every parameter
     * is Hidden and optional.
     */
    private static Map<String, String> params(MethodDesc desc) {
        Map<String, String> m = new TreeMap<String, String>();
        for (MethodDesc.ParameterDesc p : desc.getParameters()) {
            assertEquals("Hidden", p.getType());
            assertFalse(p.isRequired());
            m.put(p.getName(), p.getValue());
        }
        return m;
    }

    @Test
    public void methodsAreBuiltFromMethodProperties() throws Exception {
        RelayBean relay = new RelayBean();
        relay.setObjid(2200);
        // Properties sharing an index n form one method: NAME, DISPLAYNAME and DESC fill its
        // fields and the rest, here CMD and PORT, become parameters. Index 2 has no NAME and
        // yields no method.
        relay.create(Arrays.asList(new Property("TYPE", "D"), new Property("METHOD_1_NAME", "open"),
                new Property("METHOD_1_DISPLAYNAME", "Open"), new Property("METHOD_1_DESC", "Opens the door"),
                new Property("METHOD_1_CMD", "raise"), new Property("METHOD_1_PORT", "3"),
                new Property("METHOD_2_DESC", "no name, no method")), null);
        assertEquals(1, relay.getMethods().size());
        MethodDesc open = relay.getMethods().iterator().next();
        assertEquals("open", open.getName());
        assertEquals("Open", open.getDisplayName());
        assertEquals("Opens the door", open.getDescription());
        assertEquals("{CMD=raise, PORT=3}", params(open).toString());
        relay.getChangeLog().clear();

        // Naming index 2 creates close from its earlier DESC, and deleting METHOD_1_CMD leaves
        // open with only PORT=4; both methods are logged.
        relay.update(Arrays.asList(new Property("METHOD_2_NAME", "close"), new Property("METHOD_1_PORT", "4")),
                null, new String[] {"METHOD_1_CMD"}, null);
        assertEquals(2, relay.getChangeLog().getMethods().size());
        for (MethodDesc m : relay.getMethods()) {
            if (m.getName().equals("open"))
                assertEquals("{PORT=4}", params(m).toString());
            else {
                assertEquals("close", m.getName());
                assertEquals("no name, no method", m.getDescription());
                // A method with no parameter properties has a null parameter array, not an empty
                // one.
                assertNull(m.getParameters());
            }
        }
        relay.getChangeLog().clear();
        // A change to a property outside the METHOD_ pattern logs no method.
        relay.update(Arrays.asList(new Property("X", "1")), null, null, null);
        assertTrue(relay.getChangeLog().getMethods().isEmpty());

        try {
            relay.invokeMethod(new Method("stop", null), 1);
            fail();
        } catch (ServiceException e) {
            assertEquals("Unknow method stop", e.getMessage());
        }
    }
}

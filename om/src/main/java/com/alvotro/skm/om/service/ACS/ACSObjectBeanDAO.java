/*
 * Maps each ACS property name to where it is persisted. Six fixed names are stored under
 * STORE_IN_OBJS with a named field. Every other name listed in an edit.cfg configuration file is
 * stored as an attribute. The mapping is built once, in the static initialiser, when the class
 * loads. getPersistenceData then looks names up, treating any CAM_GEO_ prefix as an attribute and
 * falling back to the inherited generic mapping.
 */
package com.alvotro.skm.om.service.ACS;

import com.alvotro.skm.om.service.ObjectBeanDAO;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACSObjectBeanDAO extends ObjectBeanDAO {

    private static final Map<String, PPersistenceInfo> propertyPersistanceData = new HashMap<>();
    
    /**
     * One shared instance with no field name serves every attribute-stored property.
     */
    private static final PPersistenceInfo dbObjAttribute = 
    		new PPersistenceInfo(STORE_AS_ATTR, null);

    
    static {
    	
        Logger log = LoggerFactory.getLogger(ACSObjectBeanDAO.class);

    	Charset charset = Charset.forName("UTF8");
    	Path path = Paths.get("/opt/sarch/conf/etc/device/gateway/default/etc/edit.cfg");
    	
    	Set<String> fullSet = new HashSet<>();
    	
    	// Read once at class load; if opening or reading fails, fullSet keeps whatever names were
    	// collected before the failure.
    	try(BufferedReader reader = Files.newBufferedReader(path, charset)) {
    	    String line = null;
    	    while ((line = reader.readLine()) != null) {
    	    	
    	    	// Skip comment and empty lines; the property name is the second '~'-separated field
    	    	if( !line.startsWith("#") && !line.isEmpty() ) {
    	        	try {
    	        		log.info("FOUND: " + line);
    	        		// For a line such as "a~SPEED~b" the name is SPEED; a line without "~"
    	        		// makes pieces[1] throw, which the inner catch logs before the next line
    	        		// is read.
    	        		String[] pieces = line.split("~");
    	        		log.info("ADDING: " + pieces[1]);
            	        fullSet.add(pieces[1]);
    	        	}
    	        	catch(Exception x) {
    	        		log.error(x.getMessage(), x);
    	        	}
    	    	}
    	    }
    	} 
    	catch (Exception e) {
    	    // Unreadable config: continue with the fixed mappings only
    	}
    
    	propertyPersistanceData.put("NAME", new PPersistenceInfo(STORE_IN_OBJS, "name"));
    	propertyPersistanceData.put("NODE_ID", new PPersistenceInfo(STORE_IN_OBJS, "node_id"));
    	propertyPersistanceData.put("TYPE", new PPersistenceInfo(STORE_IN_OBJS, "otype"));
    	propertyPersistanceData.put("SUBTYPE", new PPersistenceInfo(STORE_IN_OBJS, "subtype"));
    	propertyPersistanceData.put("DESC", new PPersistenceInfo(STORE_IN_OBJS, "description"));
    	propertyPersistanceData.put("LOCATION", new PPersistenceInfo(STORE_IN_OBJS, "location"));

    	// The fixed names are removed so the attribute loop below cannot overwrite their field
    	// mappings in the HashMap.
    	fullSet.remove("NAME");
    	fullSet.remove("NODE_ID");
    	fullSet.remove("TYPE");
    	fullSet.remove("SUBTYPE");
    	fullSet.remove("DESC");
    	fullSet.remove("LOCATION");

    	fullSet.stream().forEach(p -> {
    		propertyPersistanceData.put(p,  dbObjAttribute);
    	});
    }
    
	@Override
	protected PPersistenceInfo getPersistenceData(String propertyName) {
		// The prefix check comes first, so CAM_GEO_ names are treated as attributes even if they
		// are listed elsewhere.
		if( propertyName.startsWith("CAM_GEO_") ) {
			return dbObjAttribute;
		}
		PPersistenceInfo pi = propertyPersistanceData.get(propertyName);
		if(pi == null) {
			// Names in neither map fall back to the inherited GenericPersistanceData lookup.
			pi = GenericPersistanceData.get(propertyName);
		}
		return pi;
	}
}

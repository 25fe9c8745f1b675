/*
 * Jackson serializer that ignores the value it receives and writes an empty string as a field
 * name, so whatever key it is given comes out as "".
 */
package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class CustomNullKeyConverter extends StdSerializer<Object> { 
	  
    public CustomNullKeyConverter() { 
        // Passes null as the handled type; the type only matters to Jackson's own bookkeeping.
        this(null); 
    } 
  
    public CustomNullKeyConverter(Class<Object> t) { 
        super(t); 
    } 
  
    @Override
    public void serialize( 
        Object nullKey, JsonGenerator jsonGenerator, SerializerProvider unused) 
          throws IOException, JsonProcessingException { 
        // Writing a field name is valid only where the generator expects an object key; elsewhere
        // Jackson throws a generation exception.
        jsonGenerator.writeFieldName("");
    } 
}

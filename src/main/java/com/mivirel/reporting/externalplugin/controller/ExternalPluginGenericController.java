/*
 * Runs a public method of a named class by reflection for an Ext Direct call that gives a class
 * name, a method name, optional arguments with declared types and an optional plugin id. With a
 * plugin id it loads the plugin record, prepares its folder and resolves classes through a
 * PluginClassLoader; without one it uses this controller's own loader. Arguments are converted in
 * place to their declared types. The target class must pass a loader check, and a new instance
 * gets the Spring context if it extends the plugin base controller. The first overload that
 * accepts the arguments is invoked and its result is returned.
 */
package com.mivirel.reporting.externalplugin.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.externalplugin.entity.ExternalPlugin;
import com.mivirel.reporting.externalplugin.executor.PluginClassLoader;
import com.mivirel.reporting.externalplugin.repository.ExternalPluginRepository;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller("ExternalPluginGenericController")
public class ExternalPluginGenericController extends AbstractExternalPluginBaseController {
	
	private static final Logger logger = LoggerFactory.getLogger(ExternalPluginGenericController.class);
	
	/**
	 * Handed to each invoked instance that extends AbstractExternalPluginBaseController.
	 */
	@Autowired
	private ApplicationContext appContext;
	
	@Autowired 
	private ExternalPluginRepository externalPluginRepository;

	@Autowired
	private ObjectMapper mapper;
	
	/**
	 * Root for each plugin's folder, built as home + "/plugins/" + defaultLocaleName + "_" +
	 * lastModifiedDate formatted as yyyyMMddHHmmss.
	 */
	@Value("${orbit.reporting.home.path}")
	private String orbitHomeDir;


	/**
	 * Returns null without doing anything when classname or method is absent. Map values are cast
	 * unchecked, so a non-String classname or a non-List arguments entry fails with
	 * ClassCastException.
	 */
	@ExtDirectMethod
	@SuppressWarnings("unchecked")
	public Object getExternalData(Map<String,Object> params) throws Exception,IOException, UnAuthorizedOrbitActionException{
		Object result = null;
		
		if(params.containsKey("classname") && params.containsKey("method")){
			String classname = (String)params.get("classname");
			String methodname  = (String)params.get("method");
			String plugin_id = (String)params.get("plugin_id");
			logger.info("------------------ external plugin direct method call");
			logger.info(" classname : " + classname);
			logger.info(" method    : " + methodname);
			logger.info(" plugin_id : " + plugin_id);
			
			// Stays null when absent, which sends _invoke down its no-argument path.
			List<Object> arguments = null;
			if(params.containsKey("arguments")){
				arguments = (List<Object>)params.get("arguments");
			}
			List<String> arguments_type = null;
			if(params.containsKey("arguments_type")){
				arguments_type = (List<String>)params.get("arguments_type");
			}			
			ClassLoader classloader = null;
			ExternalPlugin plugin = null;
			// A missing or empty plugin_id means no plugin; a non-numeric one makes parseLong
			// throw NumberFormatException.
			if(plugin_id!=null && plugin_id.length()>0){
				long l_plugin_id = Long.parseLong(plugin_id);
				plugin = externalPluginRepository.getOne(l_plugin_id);
				// Runs before the plugin loader is created and before any class is looked up in
				// the plugin folder.
				ExternalPluginController.extractPluginFolder(orbitHomeDir, plugin);
				classloader = new PluginClassLoader(this.getClass().getClassLoader());
			}else{
				classloader = this.getClass().getClassLoader();	
			}
			
			// convert each argument to its declared type
			if(arguments != null && arguments_type!=null){
				// Walks the type list: arguments past its end stay as given, while null arguments
				// and type entries past the argument list are skipped. A null or empty type leaves
				// its argument unchanged, and the caller's list is modified in place.
				for(int i=0;i<arguments_type.size();i++ ){
					String atype =  arguments_type.get(i);
					if((arguments.size()>i && arguments.get(i)!=null)){
						if(atype!=null && atype.length()>0){
							// Type names match case-insensitively. A JSON number is truncated,
							// e.g. 3.9 becomes 3L; a non-number throws ClassCastException.
							if(atype.toUpperCase().equals("LONG")){
								long v = ((Number) arguments.get(i)).longValue();
								arguments.set(i, v);	
							}
							else if(atype.toUpperCase().equals("STRING")){
								Object av = arguments.get(i);
								// Strings pass through unchanged; any other value becomes its JSON
								// text, e.g. a map {a=1} becomes the string {"a":1}.
								String tvalue = (av instanceof String) ? (String) av : mapper.writeValueAsString(av);
								arguments.set(i, tvalue);
							}else{
								try{
									Class c = null;
									if(classloader instanceof PluginClassLoader){
										// Splits at the last dot, e.g. a.b.Report into a.b and
										// Report. A name without a dot makes substring throw.
										String packagename= atype.substring(0,atype.lastIndexOf("."));
										String cname = atype.substring(atype.lastIndexOf(".")+1);
										DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
										String folder = orbitHomeDir+ "/plugins/" + plugin.getDefaultLocaleName()+"_"+dateFormat.format(plugin.getLastModifiedDate());
										PluginClassLoader ploader = (PluginClassLoader)classloader;
										c = ploader.loadClass(folder,packagename, cname);
									}
									else
										c = classloader.loadClass(atype);	

									if(c!=null){

										// Round-trips the value through JSON so Jackson can bind
										// request maps and lists into the loaded class. A null
										// result keeps the original value.
										Object v = arguments.get(i);
										String tvalue = mapper.writeValueAsString(v);
										logger.debug(tvalue);
										JsonNode jnode = mapper.readTree(tvalue);

										Object nvalue = mapper.treeToValue(jnode, c);
										if(nvalue!=null){
											arguments.set(i, nvalue);
										}
									}
								}catch(Exception ex){
									logger.error("error on type check",ex);
									throw ex;
								}
							}
						}
						
					}
				}
			}

			
			
			try{
				Class c = null;
				if(classloader instanceof PluginClassLoader){
					String packagename= classname.substring(0,classname.lastIndexOf("."));
					String cname = classname.substring(classname.lastIndexOf(".")+1);
					DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					String folder = orbitHomeDir+ "/plugins/" + plugin.getDefaultLocaleName()+"_"+dateFormat.format(plugin.getLastModifiedDate());
					PluginClassLoader ploader = (PluginClassLoader)classloader;
					c = ploader.loadClass(folder,packagename, cname);
				}
				else
					c = classloader.loadClass(classname);	

				// only a class of the plugin itself, found by the plugin loader in the plugin's jars
				if(c==null || c.getClassLoader()==null || c.getClassLoader().getParent()!=PluginClassLoader.class.getClassLoader()){
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
				// Needs an accessible no-argument constructor.
				Object jprog = c.newInstance();
				List<Method> m =_get_methods(c,methodname);

				// Runs before the invoke so the plugin method can already use its application
				// context.
				_initialize_abstract_controller(jprog);
				result = _invoke(jprog,m,arguments);
					
				
			}catch(Exception ex){
				logger.error("error while processing orbit process exec",ex);
				
				throw ex;
			}



		}else{
			logger.debug("classname and method parameter is missing");
		}
		return result;
	}
	
	/**
	 * Failures are logged and swallowed, so the target method is still invoked even when the
	 * context was not set. The bean-name loop only logs names.
	 */
	private void _initialize_abstract_controller(Object instance){
		try{
			
			if(instance instanceof AbstractExternalPluginBaseController){
				
				logger.info("initializing abstract controller");
				
				String[] beans = appContext.getBeanDefinitionNames();
				for(String beanname : beans){
					
					if(beanname.equals("cloudDataSouceRepository")){
						logger.debug("found cloudDataSouceRepository");
						
					}
					
					logger.info("bean: {}",beanname);
				}
				
				
				
				AbstractExternalPluginBaseController controller = (AbstractExternalPluginBaseController)instance;
				controller.setContext(appContext);				
				
			}
			
		}
		catch(Exception ex)
		{
			logger.error("error on abstract controller",ex);
		}
	}
	
	/**
	 * Keeps only the public methods declared on the class itself with the given name, not
	 * inherited ones, so every overload is returned. On error the list may be empty, which _invoke
	 * rejects.
	 */
	private List<Method> _get_methods(Class c, String methodname){
		List<Method> r = new ArrayList<Method>();
		try{
			Method[] methods = c.getDeclaredMethods();
			for(int i=0;i<methods.length;i++){
				
				String mname = methods[i].getName();
				logger.info("method name : " + mname);
				if(mname.equals(methodname) && Modifier.isPublic(methods[i].getModifiers())){
					r.add(methods[i]);	
				}
			}
		}catch(Exception e){
			logger.error("error on method collection",e);
		}
		return r;
	}
	
	/**
	 * With an argument list it tries each overload whose parameter count equals the list size, in
	 * getDeclaredMethods order, which is not fixed. An IllegalArgumentException from invoke, as on
	 * a type mismatch, moves on to the next overload, and the first call that succeeds wins. With
	 * a null list it calls the first collected method with no arguments.
	 */
	private Object _invoke(Object instance,List<Method> methods,List<Object> arguments) throws Exception{
		Object result = null;
		
		if(methods.size()==0){
			throw new Exception("methods not defined!");
		}
		try{
			if(arguments!=null){
				Object[] args = new Object[arguments.size()];
				for(int i=0;i<arguments.size();i++){
					args[i] = arguments.get(i); 
				}
				
				boolean invoked = false;
				for(int i=0;i<methods.size();i++){
					
					Method m = methods.get(i);
					if(m.getParameterTypes().length != args.length){
						continue;
					}
					m.setAccessible(true);
					
					Type[] pType = m.getGenericParameterTypes();
					// Logs the whole parameter type array once for each parameter.
					for (int j = 0; j < pType.length; j++) {
		                logger.debug("method parameter type : {} -> {}", j , Arrays.toString(pType));
					}
					
					
					try{
						// An exception thrown inside the target method arrives wrapped in
						// InvocationTargetException and is not caught here, so it ends the search
						// and is rethrown below.
						result = m.invoke(instance, args);
					}catch(IllegalArgumentException iae){
						continue;
					}
					invoked = true;
					break;
					
					
				}
				if(!invoked){
					throw new Exception("no method matches the given arguments");
				}
			}else{
				// If this method takes parameters, invoke throws IllegalArgumentException, which
				// is logged and rethrown.
				Method m = methods.get(0);
				m.setAccessible(true);	
				
				result = m.invoke(instance);
			}
			
		}catch(Exception ex){
			logger.error("error on invoke method",ex);
			throw ex;
		}
		return result;
		
	}

	private void getAllController(){
		
	}
}

/*
 * Reads a migration mappings XML stream, validated against a DTD loaded from the classpath, and
 * turns it into lookup maps keyed by configuration name and by file name. The constructor parses
 * the whole document at once, then walks each configuration element under the root and each file
 * element inside a configuration, filling the maps as it goes. The getters only hand back the
 * filled maps. Configuration names are kept in document order, and a repeated name aborts the
 * parse. Per-file action and preference words are turned into integer codes, with defaults when
 * they are absent or unrecognised.
 */
package com.adventnet.persistence;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MigrationConfigParser
{
	Logger logger =  Logger.getLogger(MigrationConfigParser.class.getName());
	
	//File Types
	public static final int DD = 1;
	public static final int DO_XML = 2;
	public static final int NON_DO_XML = 3;
	/**
	 * Configuration name to one of the type strings dd, do-xml, non-do-xml, move or pers-xml,
	 * chosen from the element's tag.
	 */
	HashMap confNameVsType = null;
	
	//Configuration Name vs Timestamp Class
	HashMap confNameVsClass = null;
	//Configuration Name vs xml files' Names
	HashMap confNameVsList = null;
	/**
	 * File name to an Integer action code: 3 added, 4 modified, 5 removed.
	 */
	HashMap fileVsAction = null;
	/**
	 * File name to an Integer preference code: 1 overwrite, 2 ignore.
	 */
	HashMap fileVsPreference = null;
	/**
	 * File name to its modulename attribute; filled for any file element that has one, whatever
	 * the configuration's type.
	 */
	HashMap ddFileVsModuleName=null;
	//To hold the populator-class (if any) specified for any (non-do) xmls
	HashMap fileVsPopulator=null;
	/**
	 * Configuration names in the order their elements appear; serves both as the ordered result
	 * and as the set checked for duplicates.
	 */
	List confNames = null;
	HashMap confNameVsListener=null;
	
	
	/**
	 * Parsing runs first, so a malformed or DTD-invalid stream throws before any map exists; all
	 * maps must be created before parseDocument, because the walk writes into them.
	 */
	public MigrationConfigParser(InputStream stream) throws Exception
	{	
		Document document = getDocumentBuilder().parse(new InputSource(stream));
		confNameVsType = new HashMap();
		confNameVsClass = new HashMap();
		confNameVsList = new HashMap();
		confNames = new ArrayList();
		fileVsAction = new HashMap();
		fileVsPreference = new HashMap();
		ddFileVsModuleName = new HashMap();
		fileVsPopulator=new HashMap();
		confNameVsListener = new HashMap();
		parseDocument(document);
	}
	
	/**
	 * Get the configuration names in an order in which they appeared in 
	 * mappings.xml to obtain the real metadata 
	 * @return
	 */
	public List getConfigurationNames()
	{
		// Returns the internal list itself, as the other getters do with their maps, so changes
		// made by a caller are seen by every later call.
		return confNames;
	}
	
	/**
	 * Get the String Configuration names vs their types (String)
	 * @return
	 */
	public HashMap getConfNameVsType()
	{
		return confNameVsType;
	}
	
	/**
	 * Get the String Configuration names vs their changeListener classes
	 * @return
	 */
	
	public HashMap getConfNameVsListener()
	{
		return confNameVsListener;
	}
	
	
	/**
	 * Get the String Configuration names vs their TimestampClass (if it exists)
	 * @return
	 */
	public HashMap getConfNameVsClass()
	{
		return confNameVsClass;
	}
	
	/**
	 * Get the ArrayList of xmlfiles' Names for a given migration-configuration name
	 * @return
	 */
	public HashMap getConfNameVsList()
	{
		return confNameVsList;
	}
	
	/**
	 * Get the HashMap of XmlFile Name vs it's Action Type
	 * @return HashMap
	 */
	public HashMap getFileVsAction()
	{
		return fileVsAction;
	}
	
	/**
	 * Get the HashMap of XMLFileName vs it's preference
	 * @return HashMap
	 */
	public HashMap getFileVsPreference()
	{
		return fileVsPreference;
	}
	/**
	 * for finding the DD File and it's modulename
	 * @return ddFileVsModuleName
	 */
	
	public HashMap getDDFileVsModuleName()
	{
		return ddFileVsModuleName;
	}

	/**
	 * Get the HashMap of XmlFile Name vs it's populator
	 * @return HashMap
	 */
	public HashMap getFileVsPopulator()
	{
		return fileVsPopulator;
	}
	/**
	 * Does the actual parsing of mappings.xml
	 * @param document
	 */
	private void parseDocument(Document document) 
	{
		Element element =  document.getDocumentElement();
		// The root tag is matched ignoring case; any other root leaves every map empty without
		// raising an error.
		if (element != null && element.getTagName().equalsIgnoreCase("migration-configurations")) 
		{
			updateConfigurationsInCache(element);
		} 
	}
	
	private void updateConfigurationsInCache(Element docElement) 
	{
		Node node = null;
		Element element =  null;
		NodeList list = docElement.getChildNodes();
		int length = list.getLength();
		if (length > 0) 
		{
			for (int i = 0; i < length; i++) 
			{
				node = list.item(i);
				// Whitespace and comments between elements are skipped; every other child is
				// treated as a configuration element.
				if(node.getNodeType() != Node.TEXT_NODE && node.getNodeType() != Node.COMMENT_NODE)
				{
					element = (Element) node;
					processConfigurationNode(element);
					
				}
			}
		} 	
	}

	private void processConfigurationNode(Element element) 
	{
		NamedNodeMap map = element.getAttributes();
		Attr classattr = null;
		// Every configuration element must carry a name attribute.
		Attr nameattr = (Attr) map.getNamedItem("name");
		String confName = nameattr.getValue();
		

		// move configurations need no class or changelistener attribute; every other tag must
		// carry both, and their values are stored even for the dd type.
		if (!element.getTagName().equals("move"))
		{
			Attr cname = (Attr) map.getNamedItem("class");
			classattr = (Attr) map.getNamedItem("changelistener");
			String className = cname.getValue();
			String changeListenerClass = classattr.getValue();
			
			confNameVsClass.put(confName,className);
			confNameVsListener.put(confName, changeListenerClass);
		}
				
		// A second element with the same name throws IllegalArgumentException, which propagates
		// out of the constructor.
		if(confNames.contains(confName))
		{
			throw new IllegalArgumentException("Configuration cannot be duplicated in mappings.xml  Current Name :: {"+confName+"}  Previous Names :: "+confNames);
		}
		if(element.getTagName().equals("dd"))
		{
			confNameVsType.put(confName,"dd");
		}
		//Any tag not recognised below is taken as pers-xml
		else 
		{
			if(element.getTagName().equals("do-xml"))
			{	
				confNameVsType.put(confName,"do-xml");
			}
			else if(element.getTagName().equals("non-do-xml"))
			{	
				confNameVsType.put(confName,"non-do-xml");
			}
			else if(element.getTagName().equals("move"))
			{
				confNameVsType.put(confName,"move");
			}
			else
			{
				confNameVsType.put(confName,"pers-xml");
			}
		}

		/*
		* list is the list containing names of xmls; one configuration name may have
		* several xml files
		*/
		List list = new ArrayList();
		
		// Each non-text, non-comment child is a file entry whose name is appended to this
		// configuration's list in document order, so a configuration with no children maps to an
		// empty list.
		NodeList childList = element.getChildNodes();
		Node node = null;
		Element childElement = null;
		int length = childList.getLength();
		for(int i=0;i<length; i++) 
		{
			node = childList.item(i);
			if(node.getNodeType() != Node.TEXT_NODE && node.getNodeType() != Node.COMMENT_NODE)
			{
				childElement = (Element) node;
				processXmlNodes(childElement,list);
			}
		}		
		confNameVsList.put(confName,list);
		confNames.add(confName);
		
	}

	private void processXmlNodes(Element element, List list) 
	{
		NamedNodeMap map          = element.getAttributes();
		Attr nameattr             = (Attr) map.getNamedItem("name");
		String xmlName            = null;
		String action             = null;
		xmlName                   = nameattr.getValue();
		// move-file entries contribute only their name; no action, preference, module or populator
		// is recorded for them.
		if(!element.getTagName().equals("move-file"))
		{
			Attr actionattr           = (Attr) map.getNamedItem("action");
			Attr moduleattr           = (Attr) map.getNamedItem("modulename");
			String moduleName = null;
			if(moduleattr!=null)
			{
				moduleName = moduleattr.getValue();
				ddFileVsModuleName.put(xmlName,moduleName);
			}
			
			
			
			// An absent action counts as modified. Matching ignores case, so Added gives 3; an
			// unknown word such as deleted keeps the default 4 and logs a warning.
			if(actionattr!=null)
			{
				action = actionattr.getValue();
			}
			else 
				action = "modified";
			
			// 4 = modified, 3 = added, 5 = removed
			int act = 4;
			if(action.equalsIgnoreCase("added"))
			{
				act=3;
			}
			else if(action.equalsIgnoreCase("removed"))
			{
				act=5;
			}
			else if(action.equalsIgnoreCase("modified"))
			{
			}
			else 
			{
				logger.log(Level.WARNING,"Unknown action specified for the File :: {0}, hence it is taken as {1}",new Object[]{xmlName,new Integer(act)});
			}
			fileVsAction.put(xmlName,new Integer(act));
					
			Attr prefattr = (Attr) map.getNamedItem("preference");
			String preference = null;
			// An absent preference counts as ignore (2); OVERWRITE gives 1, and any other word
			// keeps 2 and logs a warning.
			if(prefattr==null)
			{
			preference = "ignore";
			}
			else
				preference = prefattr.getValue();
			// 2 = ignore, 1 = overwrite
			int pref = 2;
			if(preference.equalsIgnoreCase("overwrite"))
			{
				pref = 1;
			}
			else if(preference.equalsIgnoreCase("ignore"))
			{
			}
			else 
			{
				logger.log(Level.WARNING,"Unknown preference specified for the File :: {0}, hence it is taken as {1}",new Object[]{xmlName,new Integer(pref)});
			}
	
			fileVsPreference.put(xmlName,new Integer(pref));
			Attr popattr = (Attr) map.getNamedItem("populator");
			String populator=null;
			// A populator is recorded only when the attribute is present and non-empty, so
			// populator="" leaves the file out of fileVsPopulator.
			if(popattr!=null && (!popattr.getValue().equals("")))
			{
				populator=popattr.getValue();
				fileVsPopulator.put(xmlName,populator);
			}
		}
		
		// A repeated file name is appended again here, while the per-file maps keep only the
		// values of its last entry.
		list.add(xmlName);
	}
	
	private DocumentBuilder getDocumentBuilder() throws Exception
	{
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
	
		factory = DocumentBuilderFactory.newInstance();
		// Validation makes the parser read the DTD through the entity resolver below and report
		// violations to the error handler, which turns errors into exceptions.
		factory.setValidating(true);
		builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new MigrationMappingEntityResolver());
		builder.setErrorHandler(new MigrationMappingErrorHandler());	
	
		return builder;
	}
	
	/**
	 * Shows only the type, class and file-list maps.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<MigrationConfigParser>").append("\n\t")
		.append("confNameVsType :: ").append(confNameVsType).append("\n\t")
		.append("confNameVsClass :: ").append(confNameVsClass).append("\n\t")
		.append("confNameVsList :: ").append(confNameVsList);
		sb.append("\n</MigrationConfigParser>");
		return sb.toString();
	}
	
	class MigrationMappingEntityResolver implements EntityResolver
	{
		public MigrationMappingEntityResolver()
		{
		}
		
		/**
		 * publicId and systemId are not consulted, and a fresh stream on the classpath resource is
		 * opened on each call.
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
		{
		        // every entity is resolved to the bundled mappings DTD
		        BufferedInputStream bis = new BufferedInputStream(this.getClass().getClassLoader().getResourceAsStream("conf/mappings.dtd"));
		        InputSource inputSource = new InputSource(bis);
		        return inputSource;
		}
	}
	
	class MigrationMappingErrorHandler implements ErrorHandler
	{
		public MigrationMappingErrorHandler()
		{}
	    
		/**
		 * Recoverable errors, which include DTD validation failures, print their location to
		 * standard error and are rethrown, so parse fails inside the constructor.
		 */
		public void error( SAXParseException exception ) throws SAXException
		{
			String id = exception.getSystemId() == null ? "SystemId Unknown" : exception.getSystemId();
			String message = id + "; Line " + exception.getLineNumber()  + "; Column " + exception.getColumnNumber() + "; ";
			System.err.print(message);
			throw new SAXException(message + System.getProperty("line.separator") + exception.getMessage() );
		}
		
		public void fatalError( SAXParseException exception ) throws SAXException
		{
			String id = exception.getSystemId() == null ? "SystemId Unknown" : exception.getSystemId();
			String message = id + "; Line " + exception.getLineNumber()  + "; Column " + exception.getColumnNumber() + "; ";
			System.err.print(message);
			throw new SAXException(message + System.getProperty("line.separator") + exception.getMessage() );
		}
		
		/**
		 * Warnings are only printed to standard output, and parsing continues.
		 */
		public void warning( SAXParseException exception ) throws SAXException
		{
			String id = exception.getSystemId() == null ? "SystemId Unknown" : exception.getSystemId();
			String message = id + "; Line " + exception.getLineNumber()  + "; Column " + exception.getColumnNumber() + "; ";
			System.out.println("WARNING ::: " + message);
			System.out.println("Parser warning : " + exception.getMessage());
		}
	}	
}
